/*
 * Hosts the article reader. It works out which URL to show from the launching intent: the intent
 * data, shared text, a welcome marker, or the last URL stored in preferences. It records new URLs
 * in history and preferences, and builds a headless ModelFragment plus a ReaderFragment for the
 * chosen URL. The activity is registered on the EventBus from onCreate to onDestroy, and events
 * drive the settings panel, the read-aloud panel, brightness, theme restarts, URL renames and
 * opening a clipboard URL. onStart offers a banner for a clipboard URL, and volume keys become
 * scroll events when the matching preference is on.
 */
package com.mirero.articlereader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.articlereader.Events.BrightnessChangedEvent;
import com.mirero.articlereader.Events.ChangeUrlEvent;
import com.mirero.articlereader.Events.ErrorEvent;
import com.mirero.articlereader.Events.HistoryChangedEvent;
import com.mirero.articlereader.Events.InitReadAloudEvent;
import com.mirero.articlereader.Events.OnVolumeKeyEvent;
import com.mirero.articlereader.Events.OpenClippedUrlEvent;
import com.mirero.articlereader.Events.SetSettingsVisibilityEvent;
import com.mirero.articlereader.Events.ThemeChangedEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.nodes.Element;

public class ReaderActivity extends AppCompatActivity {
    /**
     * Preference key for the URL of the article opened last; processNewUrl compares it with an
     * incoming URL to decide whether fragments can be kept.
     */
    public static final String PREF_LAST_URL = "lastUrl";
    /**
     * Preference flag; while it is true, the next newly processed URL logs a first-article event
     * and clears the flag.
     */
    public static final String PREF_NO_ARTICLES_OPENED = "no_articles_opened_yet";
    public static final String EXTRA_OPENED_INTERNALY = "extra_opened_internaly";
    private static final String MODEL = "model";
    /**
     * Preference key for the clipboard URL that was last opened or dismissed from the banner, so
     * the same link is not offered again.
     */
    private static final String PREF_LAST_CLIPPED_URL = "lastClippedUrl";
    public static final String EMAIL_FEEDBACK = "feedback@mail.example";
    /**
     * URL of the article now shown; processNewUrl, showLastUrl and showWelcomeArticle set it
     * before setupFragments reads it, and onUrlChanged can replace it.
     */
    private String mUrl;
    private FragmentManager mFragmentManager = null;
    private ModelFragment mModelFrag;
    private SharedPreferences mPreferences;
    /**
     * Read from preferences in each onStart, with true as the default.
     */
    private boolean mScrollWithVolumeButtons;
    /**
     * Banner offering to open a URL found on the clipboard; onStop hides it.
     */
    private View mOpenClippedUrlView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it; DAY and SEPIA use the light style, GREY and NIGHT the dark one.
        switch (ViewSettings.getInstance().getTheme()) {
            case DAY:
                setTheme(R.style.AppTheme);
                break;
            case SEPIA:
                setTheme(R.style.AppTheme);
                break;
            case GREY:
                setTheme(R.style.AppThemeDark);
                break;
            case NIGHT:
                setTheme(R.style.AppThemeDark);
                break;
            default:
                break;
        }

        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering before processIntent lets events posted while the fragments are set up reach
        // this activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_reader);
        mOpenClippedUrlView = findViewById(R.id.open_clipped_url_layout);

        View view = findViewById(android.R.id.content);
        int backgroundColor = ViewSettings.getInstance().getTheme().getBackgroundColor();
        view.setBackgroundColor(backgroundColor);

        Utils.setBrightness(this);
        processIntent(getIntent());
    }

    /**
     * The literal text "welcome_article" opens the bundled welcome article. Otherwise a URL is
     * looked for first in the intent data and then in EXTRA_TEXT, and if neither yields one the
     * last stored URL is shown.
     */
    private void processIntent(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if ("welcome_article".equals(text)) {
            showWelcomeArticle();
        } else {
            String url = null;
            String data = intent.getDataString();
            if (data != null) {
                url = findUrl(data);
            }

            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(text)) {
                url = findUrl(text);
            }

            if (!TextUtils.isEmpty(url)) {
                processNewUrl(url);
            } else {
                showLastUrl();
            }
        }
    }

    private String findUrl(String text) {
        int httpStart = text.indexOf("http");
        String url;

        if (httpStart != -1) {
            text = text.substring(httpStart);

            // the url ends at the first space or line break
            int urlEnd = text.indexOf(" ");
            int lineEnd = text.indexOf("\n");
            // The line break wins when there is no space or when it comes before the space.
            if (urlEnd == -1 || (lineEnd != -1 && lineEnd < urlEnd)) {
                urlEnd = lineEnd;
            }

            if (urlEnd == -1) {
                urlEnd = text.length();
            }

            url = text.substring(0, urlEnd);
        } else {
            url = null;
        }
        return url;
    }

    /**
     * With shouldRecreate, any existing reader and model fragments are removed, the model being
     * interrupted first, so both are rebuilt for mUrl. Without it, fragments that survived a
     * configuration change are kept. The method ends by hiding the tutorial view.
     */
    private void setupFragments(boolean shouldRecreate) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();

        ReaderFragment fragment = (ReaderFragment) mFragmentManager.findFragmentById(R.id.content);
        mModelFrag = (ModelFragment) mFragmentManager.findFragmentByTag(MODEL);

        if (shouldRecreate) {
            if (fragment != null) {
                ft.remove(fragment);
            }
            if (mModelFrag != null) {
                mModelFrag.interrupt();
                ft.remove(mModelFrag);
            }

            // The references are cleared only when something was removed, so the next transaction
            // creates fresh instances.
            if (!ft.isEmpty()) {
                ft.commit();
                mModelFrag = null;
                fragment = null;
            }

        }

        // A second transaction adds whichever fragments are missing; the model fragment has no
        // view and is found again by the MODEL tag.
        ft = mFragmentManager.beginTransaction();
        if (mModelFrag == null) {
            mModelFrag = ModelFragment.newInstance(mUrl);
            ft.add(mModelFrag, MODEL);
        }

        if (fragment == null) {
            fragment = ReaderFragment.newInstance(mUrl);
            ft.add(R.id.content, fragment);
        }

        // When the model fragment already holds a loaded model, the reader gets it at once.
        if (mModelFrag.getModel() != null) {
            fragment.setModel(mModelFrag.getModel());
        }

        if (!ft.isEmpty()) {
            ft.commit();
        }

        findViewById(R.id.tutorial).setVisibility(View.GONE);
    }

    @Subscribe
    public void onShowSettings(SetSettingsVisibilityEvent event) {
        // Adds the settings fragment when asked to show and none is present, and pops the back
        // stack and removes it when asked to hide and one is present. Any other combination
        // commits an empty transaction. commitAllowingStateLoss lets this run even after state has
        // been saved.
        ViewSettingsFragment fragment = (ViewSettingsFragment) mFragmentManager.findFragmentById(R.id.preferences);
        FragmentTransaction tr = mFragmentManager.beginTransaction();
        if (event.isShow() && fragment == null) {
            fragment = ViewSettingsFragment.getInstance(event.isShowViewSettings(), mUrl);
            tr.add(R.id.preferences, fragment).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (!event.isShow() && fragment != null) {
            mFragmentManager.popBackStack();
            tr.remove(fragment);
        }
        tr.commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mScrollWithVolumeButtons = mPreferences.getBoolean("scroll_with_volume", true);

        String clippedUrl = Utils.getClippedUrl();
        if (clippedUrl != null) {
            // A URL equal to the one stored by saveClippedUrl was already opened or dismissed, so
            // no banner is shown; none is shown either when the clipboard holds the article now
            // open.
            final String prevClippedUrl = mPreferences.getString(PREF_LAST_CLIPPED_URL, null);
            final boolean theSameLinkAsCanceled = clippedUrl.equals(prevClippedUrl);

            final boolean isCurrentUrl = mUrl != null && mUrl.equals(clippedUrl);

            if (!theSameLinkAsCanceled && !isCurrentUrl) {
                showOpenClippedUrlView(clippedUrl);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the subject read in addToHistory, see the
        // new intent.
        setIntent(intent);
        processIntent(intent);
    }

    private void addToHistory(String url) {
        // The title comes from the intent's EXTRA_SUBJECT and may be null.
        String title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        History.getInstance().addToHistory(url, title);
    }

    private void showOpenClippedUrlView(final String clippedUrl) {
        // Opening also hides the banner and posts a sticky event that hides the settings panel;
        // closing stores the URL so it is not offered again.
        findViewById(R.id.open_clipped_url_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClippedUrl(clippedUrl);
                mOpenClippedUrlView.setVisibility(View.GONE);
                EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(false));
            }
        });

        findViewById(R.id.close_clipped_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOpenClippedUrlView.setVisibility(View.GONE);
                saveClippedUrl(clippedUrl);
            }
        });

        ((TextView) (findViewById(R.id.clipped_url_text))).setText(clippedUrl);
        mOpenClippedUrlView.setVisibility(View.VISIBLE);
    }

    private void processNewUrl(String url) {
        mUrl = url;

        // A sticky ErrorEvent means the last load failed, so even the same URL is loaded again
        // from scratch.
        boolean isAfterError = EventBus.getDefault().getStickyEvent(ErrorEvent.class) != null;
        String oldUrl = mPreferences.getString(PREF_LAST_URL, null);

        // Same URL as last time and no error: the existing fragments are kept. Otherwise the
        // previous article's offline copy is removed unless bookmarked, the URL goes into history
        // and preferences, and the fragments are rebuilt.
        if (mUrl.equals(oldUrl) && !isAfterError) {
            setupFragments(false);
        } else {
            if (oldUrl != null) {
                OfflineArticleHandler.getInstance(getApplicationContext()).removeSavedIfNotBookmarked(oldUrl);
            }
            boolean isFirstArticle = mPreferences.getBoolean(PREF_NO_ARTICLES_OPENED, false);
            if (isFirstArticle) {
                mPreferences.edit().putBoolean(PREF_NO_ARTICLES_OPENED, false).apply();
                Utils.logEvent("first_article_opened");
            }

            addToHistory(mUrl);
            EventBus.getDefault().post(new HistoryChangedEvent());
            mPreferences.edit().putString(PREF_LAST_URL, mUrl).apply();
            Utils.logEvent("new_url_processing");
            setupFragments(true);
        }
    }

    private void showLastUrl() {
        // A missing stored URL, or the stored welcome marker, shows the welcome article; any
        // stored URL is then shown with the existing fragments kept.
        final String oldUrl = mPreferences.getString(PREF_LAST_URL, null);
        if (oldUrl == null || "welcome_article".equals(oldUrl)) {
            showWelcomeArticle();
        }
        if (oldUrl != null) {
            mUrl = oldUrl;
            setupFragments(false);
        }
    }

    private void showWelcomeArticle() {
        // The offline handler prepares the welcome article, which is then shown under the
        // "welcome_article" marker URL.
        OfflineArticleHandler.getInstance(this).processWelcomeArticle();
        mUrl = "welcome_article";
        setupFragments(true);
    }

    private void saveClippedUrl(String clippedUrl) {
        mPreferences.edit().putString(PREF_LAST_CLIPPED_URL, clippedUrl).apply();
    }

    @Override
    protected void onStop() {
        mOpenClippedUrlView.setVisibility(View.GONE);
        super.onStop();
    }

    @Subscribe
    public void onOpenClippedUrlEvent(OpenClippedUrlEvent event) {
        // Reached by event rather than through the banner; a toast reports when the clipboard has
        // no URL or holds the article already open.
        String clippedUrl = Utils.getClippedUrl();
        if (clippedUrl == null) {
            Toast.makeText(this, R.string.couldnt_find_url, Toast.LENGTH_SHORT).show();
        } else if (clippedUrl.equals(mUrl)) {
            Toast.makeText(this, R.string.already_opend, Toast.LENGTH_SHORT).show();
        } else {
            openClippedUrl(clippedUrl);
        }
    }

    /**
     * The current intent is reused with the clipped URL as EXTRA_TEXT. The old subject is removed
     * so the previous article's title does not reach history, and the data so processIntent reads
     * the clipped URL instead of the link the reader was opened with.
     */
    private void openClippedUrl(String clippedUrl) {
        Utils.logEvent("article_from_clipboard_opened");
        saveClippedUrl(clippedUrl);
        Intent intent = getIntent();
        intent.putExtra(Intent.EXTRA_TEXT, clippedUrl);
        intent.removeExtra(Intent.EXTRA_SUBJECT);
        intent.setData(null);
        onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While scrolling by volume is on and no read-aloud panel is shown, volume key presses are
        // consumed so the system volume does not change; the scroll itself happens on key up.
        if (mScrollWithVolumeButtons
                && mFragmentManager.findFragmentById(R.id.frame_aloud_fragment) == null
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mScrollWithVolumeButtons
                && mFragmentManager.findFragmentById(R.id.frame_aloud_fragment) == null) {
            // Down scrolls down and up scrolls up, each posted as an OnVolumeKeyEvent for the
            // reader to handle.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Utils.logEvent("scroll_down_by_volume");
                EventBus.getDefault().post(new OnVolumeKeyEvent(OnVolumeKeyEvent.VolumeKey.DOWN));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Utils.logEvent("scroll_up_by_volume");
                EventBus.getDefault().post(new OnVolumeKeyEvent(OnVolumeKeyEvent.VolumeKey.UP));
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe
    public void onAloudInit(InitReadAloudEvent event) {
        showReadAloudFragment();
    }

    private void showReadAloudFragment() {
        // Does nothing until the model is loaded, or while a read-aloud panel is already shown.
        // Each child element of the article body except figcaption becomes one entry for
        // AloudReaderFragment, and the panel goes on the back stack so Back closes it.
        if (mModelFrag.getModel() != null) {
            mFragmentManager = getSupportFragmentManager();
            if (mFragmentManager.findFragmentById(R.id.frame_aloud_fragment) == null) {
                ArrayList<String> sentences = new ArrayList<>();
                for (Element element : mModelFrag.getModel().getDocument().body().children()) {
                    if (!(element.tagName().equals("body") | element.tagName().equals("figcaption"))) {
                        sentences.add(element.text());
                    }
                }
                mFragmentManager.beginTransaction()
                        .add(R.id.frame_aloud_fragment, AloudReaderFragment.newInstance(mUrl, sentences))
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Subscribe
    public void onBrightnessChanged(BrightnessChangedEvent event) {
        Utils.setBrightness(this);
    }

    @Subscribe
    public void onThemeChangedEvent(ThemeChangedEvent event) {
        // Restarting with the same intent reruns onCreate, which applies the new theme and
        // background and processes the intent again.
        final Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", mUrl);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Follows a URL change only when it concerns the article now shown.
        if (mUrl.equals(event.getOldUrl())) {
            mUrl = event.getNewUrl();
        }
    }
}
