/*
 * Runs the main screen: a toolbar over two tabs, the bookmarked reading list and the folder list,
 * paged by an inline FragmentPagerAdapter. onCreate picks a light or dark style from the stored
 * view theme before inflating the layout, then wires the pager to the tabs. onStart reads the
 * theme again and restarts the activity if it differs; otherwise it runs the first-launch steps in
 * order (overlay permission explanation, then the tour, then the welcome article), driven by flags
 * in the default shared preferences. Menu items launch other screens, open clipped links or clear
 * history, and folder clicks reach onListItemClicked through ListFragmentListener.
 */
package com.mirero.articlereader.ui;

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

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.data.History.DataType;
import com.mirero.articlereader.events.HistoryChangedEvent;
import com.mirero.articlereader.ui.folders.FolderActivity;
import com.mirero.articlereader.ui.folders.FoldersFragment;
import com.mirero.articlereader.ui.history.HistoryActivity;
import com.mirero.articlereader.ui.history.HistoryFragment;
import com.mirero.articlereader.ui.preferences.PreferencesActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;
import com.mirero.articlereader.util.ViewSettings;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity implements ListFragmentListener {

    /**
     * Keys into the default shared preferences. When absent, the two flags read as false here and
     * the last URL reads as null.
     */
    public static final String PREF_DRAW_PERMISSION_ASKED = "drawPermissionAsked";
    public static final String PREF_TOUR_SEEN = "tourSeen";
    public static final String PREF_LAST_URL = "lastUrl";

    SharedPreferences mPreferences;
    TabLayout mTabs;
    ViewPager mViewPager;
    /**
     * The theme this instance was styled with. onStart compares the current setting against it to
     * detect a change made while the activity was stopped.
     */
    ViewSettings.Theme mTheme;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or it will not apply to the inflated views.
        mTheme = ViewSettings.getInstance(this).getTheme();
        // DAY and SEPIA map to the light style, NIGHT and GREY to the dark one. Any other theme
        // value leaves the activity's existing theme in place.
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
        // The application context gives the same default preferences that onStart reads through
        // getDefaultSharedPreferences(this).
        mPreferences = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());

        FragmentManager fragmentManager = getSupportFragmentManager();
        mTabs = (TabLayout) findViewById(R.id.activity_history_tabs);
        mViewPager = (ViewPager) findViewById(R.id.history_view_pager);
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fragmentManager) {

            // getPageTitle indexes mPageTitles directly, so this count must not exceed that
            // array's length of two.
            public static final int PAGE_COUNT = 2;
            // The titles are resolved once, when the adapter is constructed.
            String mPageTitles[] =
                    {getString(R.string.reading_list), getString(R.string.folders)};

            @Override
            public Fragment getItem(int pos) {
                // Position 0 is the reading list and 1 is the folders. This must match mPageTitles.
                return pos == 0 ? HistoryFragment.getInstance(DataType.BOOKMARKED, null, null) :
                        FoldersFragment.newInstance(true);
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

        // Creates one tab per adapter page, each labelled by getPageTitle, and keeps the tab
        // selection and pager position in sync.
        mTabs.setupWithViewPager(mViewPager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        Utils.setBrightness(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ViewSettings.Theme currentTheme = ViewSettings.getInstance(this).getTheme();
        // The theme changed while the activity was stopped, so it is restarted with the same
        // intent. The rest of onStart is left to the new instance.
        if (currentTheme != mTheme) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        // When the overlay permission is granted, the clipboard service is started on every
        // onStart, and the asked flag is not consulted.
        if (Utils.isDrawOverlaysPermissionGranted(this)) {
            Utils.startClipboardService(MainActivity.this);
        } else {
            // Until the flag is set, clipboard link detection is turned off and the overlay
            // explanation is shown on every start. commit() writes synchronously.
            if (!mPreferences.getBoolean(PREF_DRAW_PERMISSION_ASKED, false)) {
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
            // A null last URL counts as the first run after the tour. processWelcomeArticle is
            // called before openArticle, and both use the same article id.
            if (lastUrl == null) {
                OfflineArticleHandler.getInstance(this).processWelcomeArticle(this);
                Utils.openArticle(this, "welcome_article",
                        getString(R.string.welcome_to_article_reader));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including the handled ones, falls through to return false, so the
        // selection is never reported as consumed.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivity(i);
                break;
            case R.id.activity_main_search_articles:
                // The search is scoped to bookmarked data, the same data type that the reading
                // list tab shows.
                startActivity(SearchArticlesActivity.newIntent(this, DataType.BOOKMARKED));
                break;
            case R.id.activity_main_history:
                startActivity(HistoryActivity.newIntent(this, getString(R.string.history)));
                break;
            case R.id.open_clipped:
                // Opening the clipped URL is left entirely to Utils; this screen only forwards the
                // request.
                Utils.openClippedUrl(this);
                break;
            case R.id.clear_history:
                History.getInstance(this).clearHistory();
                // History is already cleared. The event tells the history tab to empty its
                // displayed list.
                EventBus.getDefault().post(new HistoryChangedEvent());
                break;
            case R.id.how_to_use:
                // This reopens the welcome article id, but with a different title resource than
                // the one onStart passes.
                Utils.openArticle(this, "welcome_article",
                        getString(R.string.welcome_to_ar_file_name));
                break;
            case R.id.feedback:
                Utils.sendFeedback(this);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onListItemClicked(String folderName) {
        // Called through ListFragmentListener when a folder name is clicked in the list, and opens
        // that folder in its own activity.
        startActivity(FolderActivity.newIntent(this, folderName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A fresh MenuInflater is built on this activity's context. Returning true makes the
        // inflated menu visible.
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
