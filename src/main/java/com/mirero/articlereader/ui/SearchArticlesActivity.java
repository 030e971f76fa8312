/*
 * Screen that filters either history or saved articles by the text typed into a toolbar
 * SearchView. The data type comes from the launching intent built by newIntent, and a
 * HistoryFragment in the container shows the results. Each text change is stored in mQuery and
 * passed to the fragment's applyQuery, while a StateView with a hint covers the list whenever the
 * query is empty. mQuery is saved in instance state, read back in onCreate, and replayed into the
 * SearchView once onCreateOptionsMenu has attached its listener. Collapsing the search field
 * finishes the activity.
 */
package com.mirero.articlereader.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.history.HistoryFragment;
import com.mirero.articlereader.ui.widgets.StateView;

/**
 * used to search in saved and in history
 */
public class SearchArticlesActivity extends BaseThemedActivity {
    public static final String EXTRA_DATA_TYPE = "extra_data_type";

    public static final String STATE_QUERY = "state_query";

    StateView mStateView;
    History.DataType mDataType;
    HistoryFragment mResultFragment;
    private String mQuery;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Without the extra this is null, and getStateViewTitle then treats it like any
        // non-HISTORY type and shows the saved-articles title.
        mDataType = (History.DataType) getIntent().getSerializableExtra(EXTRA_DATA_TYPE);

        Toolbar toolbar = findViewById(R.id.activity_search_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mStateView = findViewById(R.id.activity_search_state_view);

        // On a fresh launch mQuery stays null, so the next line shows the empty state until the
        // menu replays or the user types.
        if(savedInstanceState != null){
            mQuery = savedInstanceState.getString(STATE_QUERY);
        }

        // TextUtils.isEmpty is true for both null and "", so a fresh launch and a cleared query
        // both show the hint.
        showStateView(TextUtils.isEmpty(mQuery));
        setResultFragment();
    }

    /**
     * After recreation the FragmentManager has already restored the fragment into the container,
     * so it is looked up first; adding a new one would stack a second result list.
     */
    private void setResultFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        mResultFragment = (HistoryFragment) fragmentManager
                .findFragmentById(R.id.activity_search_fragment_container);
        if(mResultFragment == null){
            // The fragment starts with an empty query; the restored query reaches it later through
            // onQueryTextChange when the menu calls setQuery.
            mResultFragment = HistoryFragment
                    .getInstance(mDataType, "", null);
            fragmentManager.beginTransaction()
                    .add(R.id.activity_search_fragment_container, mResultFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.menu_activity_search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView;
        if (searchViewItem != null) {
            // The listener makes the search field the whole purpose of the screen: expanding is
            // allowed, and collapsing it closes the activity.
            MenuItemCompat.setOnActionExpandListener(searchViewItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Returning false keeps the action view from collapsing, and finish()
                            // leaves the screen instead, so the user never sees a collapsed
                            // toolbar here.
                            finish();
                            return false;
                        }
                    });
            // Expanded at once so the screen opens with the search field ready for typing.
            MenuItemCompat.expandActionView(searchViewItem);
            searchView = (SearchView) searchViewItem.getActionView();
        }else {
            searchView = null;
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconified(false);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit is consumed without extra work, because filtering already happens on
                    // every text change.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Kept so onSaveInstanceState can store it; applyQuery relies on
                    // mResultFragment having been set in onCreate, before the menu is built.
                    mQuery = newText;
                    mResultFragment.applyQuery(newText);
                    showStateView(TextUtils.isEmpty(newText));
                    return true;
                }
            });
            // Set once the listener is in place, so the restored query filters the results and its
            // submit is consumed.
            if(mQuery != null){
                searchView.setQuery(mQuery, true);
            }
        }

        return true;
    }

    /**
     * isEmpty true shows the hint with a title chosen by data type; false hides the StateView so
     * the fragment's results are visible.
     */
    private void showStateView(boolean isEmpty){
        if(isEmpty){
            mStateView.showState(getStateViewTitle(), getString(R.string.search_hint));
        }else{
            mStateView.hide();
        }
    }

    private String getStateViewTitle() {
        return mDataType == History.DataType.HISTORY
                ? getString(R.string.history_search)
                : getString(R.string.search_in_saved);
    }

    /**
     * Builds the only supported way in: the DataType extra chooses which data the results fragment
     * searches and which title the empty state uses.
     */
    public static Intent newIntent(Context context, History.DataType dataType){
        Intent intent = new Intent(context, SearchArticlesActivity.class);
        intent.putExtra(EXTRA_DATA_TYPE, dataType);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing has been typed; onCreate then reads null and shows the empty
        // state again.
        outState.putString(STATE_QUERY, mQuery);
    }
}
