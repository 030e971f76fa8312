/*
 * Shows a two-tab screen: a ViewPager of HistoryFragment pages, the first for bookmarked articles
 * and the second for history, with a TabLayout bound to it for titled tabs. onCreate applies the
 * ViewSettings theme, inflates the layout, wires the adapter and tabs, then installs the toolbar
 * as an action bar whose up arrow closes the screen.
 */
package com.mirero.articlereader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Diplays History/bookmarks of the articles
 */

public class HistoryActivity extends AppCompatActivity {

    TabLayout mTabs;
    ViewPager mViewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it; any theme other
        // than NIGHT or DAY keeps the activity's existing one.
        ViewSettings.Theme theme = ViewSettings.getInstance().getTheme();
        switch (theme){
            case NIGHT:
                setTheme(R.style.AppThemeDark);
                break;
            case DAY:
                setTheme(R.style.AppTheme);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_history);
        FragmentManager fm = getSupportFragmentManager();
        mTabs = (TabLayout)findViewById(R.id.activity_history_tabs);
        mViewPager = (ViewPager)findViewById(R.id.history_view_pager);
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fm) {
            public static final int PAGE_COUNT = 2;

            // Titles are looked up by page position, so their order must match getItem: index 0 is
            // the reading list and index 1 is the history.
            String[] mPageTitles = new String[]{
                    HistoryActivity.this.getString(R.string.reading_list),
                    HistoryActivity.this.getString(R.string.history)
            };

            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the history page; with PAGE_COUNT of 2, only
                // positions 0 and 1 are requested.
                return position == 0? HistoryFragment.getInstance(History.DataType.BOOKMARKED, null) : HistoryFragment.getInstance(History.DataType.HISTORY, null);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mPageTitles[position];
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        // Binding after setAdapter lets the tabs take their labels from getPageTitle.
        mTabs.setupWithViewPager(mViewPager);

        setSupportActionBar((Toolbar)findViewById(R.id.activity_preferences_actionbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeActionContentDescription(R.string.back);
        actionBar.setTitle(R.string.app_name);


        Utils.setBrightness(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Returning false leaves other menu items to the default handling.
                result = false;
                break;
        }
        return result;
    }
}
