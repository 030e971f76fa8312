/*
 * Search screen for either the history or the reading list, chosen by the data type passed through
 * newIntent. Each change of the query text goes to a HistoryFragment through applyQuery. A
 * StateView with a hint covers the results whenever the query is empty. The query is saved in
 * onSaveInstanceState and restored in onCreate, and collapsing the search field finishes the
 * activity.
 */
package com.mirero.articlereader;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

public class SearchArticlesActivity extends AppCompatActivity {

    public static final String EXTRA_DATA_TYPE = "extra_data_type";
    public static final String STATE_QUERY = "state_query";

    StateView mStateView;
    HistoryFragment mResultFragment;
    /**
     * The list being searched; it is read from EXTRA_DATA_TYPE, so the activity expects to be
     * started through newIntent.
     */
    History.DataType mDataType;
    /**
     * Last text typed into the search field; it stays null until the first change or a restore.
     */
    private String mQuery;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DAY and SEPIA use the light style, GREY and NIGHT the dark one.
        switch (ViewSettings.getInstance().getTheme()) {
            case DAY:
            case SEPIA:
                setTheme(R.style.AppTheme);
                break;
            case GREY:
            case NIGHT:
                setTheme(R.style.AppThemeDark);
                break;
            default:
                break;
        }

        setContentView(R.layout.activity_search);

        mDataType = (History.DataType) getIntent().getSerializableExtra(EXTRA_DATA_TYPE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_search_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        mStateView = (StateView) findViewById(R.id.activity_search_state_view);
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(STATE_QUERY);
        }
        // The hint is shown while no query has been restored.
        showStateView(TextUtils.isEmpty(mQuery));
        setResultFragment();
    }

    private void setResultFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the result fragment, so it is
        // reused; a new one starts with an empty query.
        mResultFragment = (HistoryFragment) fragmentManager.findFragmentById(R.id.activity_search_fragment_container);
        if (mResultFragment == null) {
            mResultFragment = HistoryFragment.getInstance(mDataType, "");
            fragmentManager.beginTransaction().add(R.id.activity_search_fragment_container, mResultFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_activity_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null) {

            // The search field takes the whole screen: it is expanded at once, and collapsing it,
            // for example with the back arrow, finishes the activity.
            MenuItemCompat.setOnActionExpandListener(searchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Return true to allow the action view to expand
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // When the action view is collapsed, finish the activity
                            SearchArticlesActivity.this.finish();
                            return false;
                        }
                    });
            MenuItemCompat.expandActionView(searchItem);
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconified(false);

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));


            // Puts a restored query back into the field.
            if (mQuery != null) {
                searchView.setQuery(mQuery, true);
            }

            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning true marks the submission as handled, so SearchView
                            // launches no search intent; results already follow each text change.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Stores the text for state saving, filters the results and toggles
                            // the hint, which comes back when the text is empty.
                            mQuery = newText;
                            mResultFragment.applyQuery(newText);
                            showStateView(TextUtils.isEmpty(newText));
                            return true;
                        }
                    });
        }

        return true;
    }

    private void showStateView(boolean isNeedShow) {
        if (isNeedShow) {
            mStateView.showState(getStateViewTitle(), getString(R.string.search_hint));
        } else {
            mStateView.hide();
        }
    }

    private String getStateViewTitle() {
        String stateViewSearchTitle;
        // HISTORY gets the history title; any other data type gets the reading-list title.
        if (mDataType == History.DataType.HISTORY) {
            stateViewSearchTitle = getString(R.string.history_search);
        } else {
            stateViewSearchTitle = getString(R.string.reading_list_search);
        }
        return stateViewSearchTitle;
    }

    public static Intent newIntent(Context context, History.DataType dataType) {
        Intent intent = new Intent(context, SearchArticlesActivity.class);
        intent.putExtra(EXTRA_DATA_TYPE, dataType);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the query after recreation.
        outState.putString(STATE_QUERY, mQuery);
    }
}
