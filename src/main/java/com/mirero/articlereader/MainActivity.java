package com.mirero.articlereader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mirero.articlereader.Events.HistoryChangedEvent;
import com.mirero.articlereader.Events.OpenClippedUrlEvent;
import com.mirero.articlereader.History.DataType;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity {

    public static final String PREF_DRAW_PERMISION_ASKED = "drawPermissionAsked";
    public static final String PREF_TOUR_SEEN = "tourSeen";
    public static final String PREF_LAST_URL = "lastUrl";

    SharedPreferences mPreferences;
    TabLayout mTabs;
    ViewPager mViewPager;
    ViewSettings.Theme mTheme;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or it will not apply to the inflated views.
        mTheme = ViewSettings.getInstance().getTheme();
        switch (mTheme) {
            case DAY:
            case SEPIA:
                this.setTheme(R.style.AppTheme);
                break;
            case NIGHT:
            case GREY:
                this.setTheme(R.style.AppThemeDark);
                break;
        }
        setContentView(R.layout.activity_main);
        mPreferences = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());

        FragmentManager fragmentManager = getSupportFragmentManager();
        mTabs = (TabLayout) findViewById(R.id.activity_history_tabs);
        mViewPager = (ViewPager) findViewById(R.id.history_view_pager);
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fragmentManager) {

            public static final int PAGE_COUNT = 2;
            String mPageTitles[] =
                    {getString(R.string.reading_list), getString(R.string.history)};

            @Override
            public Fragment getItem(int pos) {
                // Position 0 is the reading list and 1 is history. This must match mPageTitles and
                // the search mapping in onOptionsItemSelected.
                return pos == 0 ? HistoryFragment.getInstance(DataType.BOOKMARKED, null) :
                        HistoryFragment.getInstance(DataType.HISTORY, null);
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

        mTabs.setupWithViewPager(mViewPager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        Utils.setBrightness(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ViewSettings.Theme currentTheme = ViewSettings.getInstance().getTheme();
        // The theme changed while the activity was stopped, so it is restarted with the same
        // intent. The rest of onStart still runs on this instance.
        if (currentTheme != mTheme) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        if (Utils.isDrawOverlaysPermissionGranted()) {
            Utils.startClipboardService(MainActivity.this);
        } else {
            // Until the flag is set, clipboard link detection is turned off and the overlay
            // explanation is shown on every start. commit() writes synchronously.
            if (!mPreferences.getBoolean(PREF_DRAW_PERMISION_ASKED, false)) {
                PreferenceManager.getDefaultSharedPreferences(this).
                        edit().putBoolean("clipboard_link_detection", false).commit();
                Intent overlayExplanationActivityIntent = new Intent(this, OverlayExplanationActivity.class);
                startActivity(overlayExplanationActivityIntent);
            }
        }
        // The tour comes first. The welcome article opens only after the tour has been seen and no
        // last URL is stored.
        if (!mPreferences.getBoolean(PREF_TOUR_SEEN, false)) {
            Intent tourActivityIntent = new Intent(this, TourActivity.class);
            startActivity(tourActivityIntent);
        } else {
            String lastUrl = PreferenceManager.getDefaultSharedPreferences(this).
                    getString(PREF_LAST_URL, null);
            if (lastUrl == null) {
                OfflineArticleHandler.getInstance(this).processWelcomeArticle();
                Utils.openArticle(this, "welcome_article",
                        getString(R.string.welcome_to_article_reader));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivity(i);
                break;
            case R.id.activity_main_search_articles:
                // Relies on the page order in getItem: page 0 is bookmarks, and anything else is
                // history.
                int mainActivityCurrentFragment = mViewPager.getCurrentItem();
                DataType type = mainActivityCurrentFragment == 0 ?
                        DataType.BOOKMARKED : DataType.HISTORY;
                startActivity(SearchArticlesActivity.newIntent(this, type));
                break;
            case R.id.open_clipped:
                EventBus.getDefault().post(new OpenClippedUrlEvent());
                break;
            case R.id.clear_history:
                History.getInstance().clearHistory();
                // History is already cleared. The event tells the history tab to empty its
                // displayed list.
                EventBus.getDefault().post(new HistoryChangedEvent());
                break;
            case R.id.how_to_use:
                Utils.openArticle(this, "welcome_article",
                        getString(R.string.welcome_to_ar_file_name));
                break;
            case R.id.feedback:
                Utils.sendFeedback();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_main_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of using the default back handling.
        finish();
    }

}
