/*
 * Hosts the article reader screen: it pulls a link out of the launching intent, records it, and
 * places a ReaderFragment for it in R.id.content, while the view-settings and read-aloud fragments
 * sit in their own containers on top. processIntent runs from both onCreate and onNewIntent, and
 * processNewUrl does the history, preference and offline-copy work only when the link differs from
 * the last stored one or a sticky ErrorEvent exists. The activity listens on EventBus only between
 * onStart and onStop, reacting to preference, theme, brightness, URL-change and not-recognized
 * events, and turns volume keys into scroll events unless read-aloud is showing. mUrl is the
 * current link shared by every handler and is kept across recreation through STATE_URL.
 */
package com.mirero.articlereader.ui.reader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.aloud.AloudReaderFragment;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.BrightnessChangedEvent;
import com.mirero.articlereader.events.ChangeUrlEvent;
import com.mirero.articlereader.events.ErrorEvent;
import com.mirero.articlereader.events.HistoryChangedEvent;
import com.mirero.articlereader.events.OnNotRecognizedEvent;
import com.mirero.articlereader.events.OnPreferencesEvent;
import com.mirero.articlereader.events.OnVolumeKeyEvent;
import com.mirero.articlereader.events.OpenClippedUrlEvent;
import com.mirero.articlereader.events.ThemeChangedEvent;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.BaseThemedActivity;
import com.mirero.articlereader.ui.UiVisibilityHandler;
import com.mirero.articlereader.ui.highlights.HighlightActivity;
import com.mirero.articlereader.ui.webviewreader.WebReaderActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;
import com.mirero.articlereader.util.ViewSettings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements UiVisibilityHandler for the settings, system-bar and highlights calls, and
 * OnContentClickListener so taps on the article toggle those overlays.
 */
public class ReaderActivity extends BaseThemedActivity implements UiVisibilityHandler, OnContentClickListener {

    private static final String TAG = "ReaderActivity";

    public static final String EVENT_NEW_URL_PROCESSING = "new_url_processing";
    public static final String EVENT_FIRST_ARTICLE_OPENED = "first_article_opened";
    public static final String EVENT_SCROLL_UP_BY_VOLUME = "scroll_up_by_volume";
    public static final String EVENT_SCROLL_DOWN_BY_VOLUME = "scroll_down_by_volume";
    public static final String EVENT_ARTICLE_FROM_CLIPBOARD_OPENED = "article_from_clipboard_opened";

    public static final String STATE_URL = "url";
    public static final String PREF_LAST_URL = "lastUrl";
    private static final String PREF_LAST_CLIPPED_URL = "lastClippedUrl";
    public static final String PREF_NO_ARTICLES_OPENED = "no_articles_opened_yet";

    public static final String EXTRA_OPENED_INTERNALY = "extra_opened_internaly";

    public static final String EMAIL_FEEDBACK = "feedback@mail.example";

    /**
     * Reread in every onStart, so a change made in the settings takes effect when the reader comes
     * back to the foreground.
     */
    private boolean mScrollWithVolumeButtons;

    /**
     * Item id added to every text-selection action mode in onActionModeStarted.
     */
    public static final int ID_ITEM_MENU_HIGHLIGHT = 878787;


    // Stat Events

    public static final String FIREBASE_EVENT_HIGHLIGHTS_SHOW = "highlights_show";
    public static final String FIREBASE_EVENT_HIGHLIGHT_CREATED = "highlight_created";

    private FragmentManager mFragmentManager;
    private SharedPreferences mPreferences;

    /**
     * URL restored from the saved state bundle; processIntent compares the intent's link with it
     * to tell recreation from a new link.
     */
    private String mSavedUrl;

    private String mUrl; // Current url

    /**
     * Banner offering to open a link found on the clipboard; onStart decides whether it shows and
     * onStop always hides it.
     */
    private View mOpenClippedUrlView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The default is false, so the screen stays on unless the user has enabled the
        // screen_sleep preference.
        boolean isScreenSleepAllowed = mPreferences.getBoolean("screen_sleep", false);
        if (!isScreenSleepAllowed) {
            //turn off screen sleeping
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_reader);

        mOpenClippedUrlView = findViewById(R.id.open_clipped_url_layout);
        // Paints the theme background at once, so the screen is not blank in another colour before
        // the reader fragment has drawn.
        findViewById(android.R.id.content)
                .setBackgroundColor(ViewSettings.getInstance(this).getTheme().getBackgroundColor(this));

        Utils.setBrightness(this);

        // Only set on recreation; on a fresh launch it stays null.
        if (savedInstanceState != null)
            mSavedUrl = savedInstanceState.getString(STATE_URL);


        // Runs after the views exist, because processIntent may call setupFragments, which hides
        // the tutorial view.
        processIntent(getIntent());
    }

    /**
     * The welcome marker wins over any link; otherwise the data URI is searched first and
     * EXTRA_TEXT only if that yields nothing.
     */
    private void processIntent(Intent intent) {
        String extra = intent.getStringExtra(Intent.EXTRA_TEXT);

        if ("welcome_article".equals(extra)) {
            showWelcomeArticle();
            return;
        }

        String url = null;
        String dataUrl = intent.getDataString();
        if (dataUrl != null)
            url = findUrl(dataUrl);

        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(extra))
            url = findUrl(extra);

        // An empty link or the link already shown before recreation keeps mSavedUrl and skips
        // setupFragments, so the fragment manager's restored fragment stays and no history entry
        // is added again; with no link at all mUrl stays null and the tutorial stays visible.
        if (TextUtils.isEmpty(url) || url.equals(mSavedUrl))
            mUrl = mSavedUrl;
        else
            processNewUrl(url);
    }

    private static String findUrl(String extra) {
        String url = null;

        int st = extra.indexOf("http");
        if (st != -1) {// Url is present, process other text
            extra = extra.substring(st);
            int end = extra.length();
            for (String delimiter : new String[]{" ", "\n"}) {
                int at = extra.indexOf(delimiter);
                if (at != -1 && at < end)
                    end = at;
            }
            url = extra.substring(0, end);
        }
        return url;
    }

    /**
     * Removes any existing reader fragment before adding a fresh one built from mUrl, so a new
     * link never leaves two fragments stacked in R.id.content.
     */
    private void setupFragments() {
        ReaderFragment readerFragment = getReaderFragment();
        if (readerFragment != null)
            mFragmentManager.beginTransaction().remove(readerFragment).commit();

        readerFragment = ReaderFragment.newInstance(mUrl);
        mFragmentManager.beginTransaction().add(R.id.content, readerFragment).commit();
        findViewById(R.id.tutorial).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Defaults to true, so volume-key scrolling is on until the user turns it off.
        mScrollWithVolumeButtons = mPreferences.getBoolean("scroll_with_volume", true);

        String clippedUrl = Utils.getClippedUrl(this);
        if (clippedUrl != null) {
            boolean wasAlreadyClipped = clippedUrl.equals(mPreferences.getString(PREF_LAST_CLIPPED_URL, null));
            boolean opened = mUrl != null && mUrl.equals(clippedUrl);
            // The banner shows only for a clipboard link that the user has not already opened or
            // dismissed, that is not the article on screen, and that is not bookmarked.
            if (!wasAlreadyClipped && !opened && !History.getInstance(this).isBookmarked(clippedUrl))
                showOpenClippedUrlView(clippedUrl);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent is needed before processIntent because addToHistory reads the subject from
        // getIntent, not from the argument.
        setIntent(intent);
        processIntent(intent);
    }

    private void addToHistory(String url) {
        Intent intent = getIntent();
        // The subject may be absent; History then gets a null subject for this link.
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        History history = History.getInstance(this);
        history.addToHistory(url, subject);
    }

    private void showOpenClippedUrlView(final String clippedUrl) {
        // Listeners are reassigned on each call, so they always capture the link currently shown
        // in the banner.
        findViewById(R.id.open_clipped_url_button).setOnClickListener(v -> {
            openClippedUrl(clippedUrl);
            mOpenClippedUrlView.setVisibility(View.GONE);
            hideSettings();
            hideSystemUI();
        });
        findViewById(R.id.close_clipped_url).setOnClickListener(v -> {
            mOpenClippedUrlView.setVisibility(View.GONE);
            // Recording the link as handled stops onStart from showing the same banner again.
            saveClippedUrl(clippedUrl);
        });

        ((TextView) findViewById(R.id.clipped_url_text)).setText(clippedUrl);
        mOpenClippedUrlView.setVisibility(View.VISIBLE);
    }

    private void processNewUrl(String url) {
        mUrl = url;
        // A sticky ErrorEvent forces the full path even for the same link, so a page that failed
        // to load is processed again.
        boolean hasErrorEvent = EventBus.getDefault().getStickyEvent(ErrorEvent.class) != null;
        String savedUrl = mPreferences.getString(PREF_LAST_URL, null);

        // Same link as last time and no error: only the fragment is rebuilt, with no history entry
        // or logging.
        if (mUrl.equals(savedUrl) && !hasErrorEvent) {
            setupFragments();
        } else {
            if (savedUrl != null)
                OfflineArticleHandler.getInstance(getApplicationContext()).removeSavedIfNotBookmarked(savedUrl, this);

            // The flag is true only until the first article is opened, so the first-article event
            // is logged at most once.
            if (mPreferences.getBoolean(PREF_NO_ARTICLES_OPENED, false)) {
                mPreferences.edit().putBoolean(PREF_NO_ARTICLES_OPENED, false).apply();
                Utils.logEvent(EVENT_FIRST_ARTICLE_OPENED, getApplicationContext());
            }
            addToHistory(mUrl);
            EventBus.getDefault().post(new HistoryChangedEvent());
            // Same key as PREF_LAST_URL, read back on the next call to decide whether the link is
            // new.
            mPreferences.edit().putString("lastUrl", mUrl).apply();
            Utils.logEvent(EVENT_NEW_URL_PROCESSING, getApplicationContext());

            setupFragments();
        }


    }

    private void showWelcomeArticle() {
        OfflineArticleHandler.getInstance(this)
                .processWelcomeArticle(this);
        // The marker string becomes mUrl, so ReaderFragment receives "welcome_article" instead of
        // a web address.
        mUrl = "welcome_article";

        setupFragments();
    }

    private void saveClippedUrl(String clippedUrl) {
        mPreferences.edit().putString(PREF_LAST_CLIPPED_URL, clippedUrl).apply();
    }

    @Override
    protected void onStop() {
        // Hidden before stopping; the next onStart checks the clipboard again and shows it only if
        // still relevant.
        mOpenClippedUrlView.setVisibility(View.GONE);
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //Articles clipped to the clipboard can be processed by pressing the button in the menu item
    @Subscribe
    public void onOpenClippedUrlEvent(OpenClippedUrlEvent event) {
        // Three outcomes: a toast when the clipboard has no link, a toast when it is already open,
        // otherwise the link is opened.
        String clippedUrl = Utils.getClippedUrl(getApplicationContext());

        if (clippedUrl == null)
            Toast.makeText(this, R.string.couldnt_find_url, Toast.LENGTH_SHORT).show();
        //Is already opened
        else if (clippedUrl.equals(mUrl))
            Toast.makeText(this, R.string.already_opend, Toast.LENGTH_SHORT).show();
        else
            openClippedUrl(clippedUrl);
    }

    /**
     * Reuses the current intent. The subject is removed so addToHistory does not attach the
     * previous article's subject to the clipped URL, and the data so processIntent reads the
     * clipped URL instead of the link the reader was opened with.
     */
    private void openClippedUrl(String clippedUrl) {
        Utils.logEvent(EVENT_ARTICLE_FROM_CLIPBOARD_OPENED, getApplicationContext());
        // Marks the link as handled so the banner is not offered for it later.
        saveClippedUrl(clippedUrl);
        Intent intent = getIntent();
        intent.putExtra(Intent.EXTRA_TEXT, clippedUrl);
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        intent.setData(null);
        // Goes through the normal intent path, so processIntent picks the link from EXTRA_TEXT and
        // processNewUrl records and shows it.
        onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume presses are consumed on key down so the system does not change the volume; the
        // scroll itself happens in onKeyUp.
        if (mScrollWithVolumeButtons && mFragmentManager.findFragmentById(R.id.activity_reader_frame_aloud_fragment) == null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys pass to the system while read-aloud is showing, so the volume still works during
        // speech.
        if (mScrollWithVolumeButtons && mFragmentManager.findFragmentById(R.id.activity_reader_frame_aloud_fragment) == null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Utils.logEvent(EVENT_SCROLL_DOWN_BY_VOLUME, getApplicationContext());
                // Scrolling is not done here; an OnVolumeKeyEvent is posted on EventBus for its
                // subscribers.
                EventBus.getDefault().post(new OnVolumeKeyEvent(OnVolumeKeyEvent.VolumeKey.DOWN));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Utils.logEvent(EVENT_SCROLL_UP_BY_VOLUME, getApplicationContext());
                EventBus.getDefault().post(new OnVolumeKeyEvent(OnVolumeKeyEvent.VolumeKey.UP));
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Subscribe
    public void onPreferencesEvent(OnPreferencesEvent event) {
        switch (event.getEventType()) {
            // Read-aloud first hides the system bars and the settings panel so they do not cover
            // the read-aloud fragment.
            case OnPreferencesEvent.TYPE_READ_ALOUD:
                hideSystemUI();
                hideSettings();
                showReadAloudFragment();
                break;
            case OnPreferencesEvent.TYPE_FIND:
                startFindText();
                break;
        }
    }

    private void showReadAloudFragment() {
        // Only one read-aloud fragment is created; a second request while it is showing does
        // nothing.
        if (mFragmentManager.findFragmentById(R.id.activity_reader_frame_aloud_fragment) == null) {

            ArrayList<String> paragraphs = new ArrayList<>();

            ReaderFragment readerFragment = ((ReaderFragment) mFragmentManager.findFragmentById(R.id.content));
            if (readerFragment != null && readerFragment.getModel() != null) {
                //Get paragraphs
                Elements elements = readerFragment.getModel().getDocument().body().children();
                // Each direct child of the document body becomes one paragraph of text, except
                // body and figcaption elements.
                for (Element element : elements)
                    if (!(element.tagName().equals("body") | element.tagName().equals("figcaption")))
                        paragraphs.add(element.text());
                // Added to the back stack, so Back removes read-aloud and isAloudReading becomes
                // false again. Nothing is added while the reader has no model yet.
                mFragmentManager.beginTransaction()
                        .add(R.id.activity_reader_frame_aloud_fragment, AloudReaderFragment.newInstance(mUrl, paragraphs))
                        .addToBackStack(null).commit();
            }
        }
    }

    @Subscribe
    public void onBrightnessChanged(BrightnessChangedEvent event) {
        Utils.setBrightness(this);
    }

    @Subscribe
    public void onThemeChangedEvent(ThemeChangedEvent event) {
        // Restarts the activity with the same intent so onCreate applies the new theme colours.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as mSavedUrl, which lets processIntent recognise the same link
        // after recreation.
        outState.putString(STATE_URL, mUrl);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Only replaces the link if the change refers to the article currently shown.
        if (mUrl.equals(event.getOldUrl())) {
            mUrl = event.getNewUrl();
        }
    }

    @Subscribe
    public void showWebView(OnNotRecognizedEvent event) {
        showWebViewFragment();
    }

    private void showWebViewFragment() {
        // Reached through OnNotRecognizedEvent when the article could not be extracted; the
        // current link moves to WebReaderActivity and this screen closes.
        startActivity(WebReaderActivity.newIntent(this, mUrl));
        finish();
    }

    @Override
    public void onContentClick() {
        // Taps toggle the settings panel and system bars together.
        if (isSettingsVisible()) {
            hideSettings();
            hideSystemUI();
        } else {
            // Read-aloud is offered in the panel only when it is not already running.
            boolean readAloudAvailable = mFragmentManager.findFragmentById(R.id.activity_reader_frame_aloud_fragment) == null;
            showSettings(readAloudAvailable);
            showSystemUi();
        }
    }

    @Override
    public void showSystemUi() {
        // Read-aloud and find mode use the trimmed-content variant instead of the plain system UI.
        boolean isFindTextMode = isAloudReading() || isFindTextMode();
        showSystemUi(isFindTextMode);
    }

    public void showSystemUi(boolean fullScreenEnabled){
        if (fullScreenEnabled)
            Utils.showSystemTrimContent(this);
        else
            Utils.showSystemUi(this);
    }

    @Override
    public void hideSystemUI() {
        Utils.hideSystemUi(this);
    }

    @Override
    public void showSettings(boolean readAloudAvailable) {
        // No settings panel is shown during read-aloud or find mode.
        if (!shouldShowPreferences())
            return;
        ViewSettingsFragment settingsFragment = (ViewSettingsFragment) mFragmentManager.findFragmentById(R.id.preferences);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // When the panel already exists nothing is added and the empty transaction is committed.
        if (settingsFragment == null) {
            transaction.add(R.id.preferences, ViewSettingsFragment.getInstance(readAloudAvailable, mUrl))
                    .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                    );
        }
        // Allowing state loss lets the panel change even when the call arrives after the activity
        // state was saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void hideSettings() {
        ViewSettingsFragment settingsFragment = (ViewSettingsFragment) mFragmentManager.findFragmentById(R.id.preferences);
        if (settingsFragment != null) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.remove(settingsFragment);
            transaction.commitAllowingStateLoss();

            ReaderFragment readerFragment = getReaderFragment();
            if (readerFragment != null)
                readerFragment.onSettingsFragmentHidden();
        }

    }

    @Override
    public void showHighlights() {
        if (getReaderFragment() != null) {
            // A toast replaces the screen when there is nothing to show; without a model the call
            // does nothing.
            if (!getReaderFragment().hasHighlights()) {
                Toast.makeText(getApplicationContext(), R.string.message_there_are_no_highlight, Toast.LENGTH_LONG).show();
            } else if (getReaderFragment().getModel() != null) {
                String title = null;
                // Uses the trimmed head text as the title, leaving it null when the document or
                // head is missing.
                if (getReaderFragment().getModel().getDocument() != null) {
                    if (getReaderFragment().getModel().getDocument().head() != null)
                        if (getReaderFragment().getModel().getDocument().head().text() != null)
                            title = getReaderFragment().getModel().getDocument().head().text().trim();
                }
                // The request code is matched in onActivityResult to read the chosen highlight.
                startActivityForResult(HighlightActivity.newIntent(this,
                        getReaderFragment().getModel().getUrl(), title), HighlightActivity.REQUEST_CODE);
                Utils.logEvent(FIREBASE_EVENT_HIGHLIGHTS_SHOW, getApplicationContext());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HighlightActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String selectedHighlight = data.getStringExtra("EXTRA_SELECTED_HIGHLIGHT");
                // A returned history_item replaces the fragment's item, highlights are applied
                // again and the web view reloads, with a scroll to the chosen highlight only when
                // one was picked.
                if (data.hasExtra("history_item")) {
                    HistoryItem item = data.getParcelableExtra("history_item");
                    if (item != null) {
                        getReaderFragment().setHistoryItem(item);
                        getReaderFragment().applyHighlights();
                        if (!TextUtils.isEmpty(selectedHighlight))
                            getReaderFragment().loadWebView(() -> {
                                new Handler().postDelayed(() -> {
                                    if (getReaderFragment() != null) {
                                        getReaderFragment().scrollToHighlight(selectedHighlight);
                                    }
                                }, 100);
                            });
                        else {
                            getReaderFragment().loadWebView();
                        }
                        getReaderFragment().initHistoryItemFromDB();
                    }
                } else {
                    // Without a history item the page is unchanged, so it only scrolls to the
                    // chosen highlight.
                    if (!TextUtils.isEmpty(selectedHighlight))
                        getReaderFragment().scrollToHighlight(selectedHighlight);
                }
            }
        }
    }

    /**
     * The fragment in R.id.content, or null before setupFragments has run.
     */
    private ReaderFragment getReaderFragment() {
        return ((ReaderFragment) mFragmentManager.findFragmentById(R.id.content));
    }

    private boolean isSettingsVisible() {
        return mFragmentManager.findFragmentById(R.id.preferences) != null;
    }

    private void startFindText() {
        if (getReaderFragment() != null) {
            getReaderFragment().startFindText();
        }
    }

    /**
     * Settings are blocked while either read-aloud or find mode is active.
     */
    private boolean shouldShowPreferences() {
        return !isAloudReading() && !isFindTextMode();
    }

    private boolean isFindTextMode() {
        return getReaderFragment() != null && getReaderFragment().isFindTextMode();
    }

    private boolean isAloudReading(){
        return getSupportFragmentManager().findFragmentById(R.id.activity_reader_frame_aloud_fragment) != null;
    }

    @Override
    public void onBackPressed() {
        // In find mode Back leaves the search instead of leaving the reader.
        if (isFindTextMode())
            getReaderFragment().stopFindText();
        else
            super.onBackPressed();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Adds a highlight item to every action mode, such as the text-selection toolbar over the
        // article.
        mode.getMenu().add(Menu.NONE, ID_ITEM_MENU_HIGHLIGHT, Menu.NONE, getString(R.string.context_text_highlight));

        mode.getMenu().findItem(ID_ITEM_MENU_HIGHLIGHT).setOnMenuItemClickListener(item -> {
            getReaderFragment().onNewHighlight();
            Utils.logEvent(FIREBASE_EVENT_HIGHLIGHT_CREATED, getApplicationContext());
            // Closing the mode dismisses the selection toolbar after the highlight is created.
            mode.finish();
            return true;
        });
        super.onActionModeStarted(mode);
    }

}
