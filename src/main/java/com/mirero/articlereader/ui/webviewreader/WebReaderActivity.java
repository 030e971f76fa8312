/*
 * Hosts a web reader fragment for a URL passed as an intent extra, and offers an options menu to
 * share, report, open in an external browser, switch to article view, and bookmark or unbookmark
 * that URL. The save and remove items are toggled from the bookmark state in History each time the
 * menu is built or a bookmark changes. Before bookmarking or switching to article view, the hosted
 * fragment is asked to save the HTML its WebView fetched. The UiVisibilityHandler callbacks do
 * nothing here.
 */
package com.mirero.articlereader.ui.webviewreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.BaseListFragmentActivity;
import com.mirero.articlereader.ui.UiVisibilityHandler;
import com.mirero.articlereader.util.Utils;

public class WebReaderActivity extends BaseListFragmentActivity implements UiVisibilityHandler {
    public static final String EXTRA_URL = "extra_url";
    private String mUrl;
    private Menu mOptionsMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The URL is read before super.onCreate so that mUrl is already set if createListFragment
        // is called during that call.
        if (getIntent().hasExtra(EXTRA_URL)) {
            mUrl = getIntent().getStringExtra(EXTRA_URL);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createListFragment() {
        // mUrl is null when the intent carried no EXTRA_URL, and the fragment then gets a null URL
        // argument.
        return WebReaderFragment.newInstance(mUrl);
    }

    /**
     * Get {@link Intent} for {@link WebReaderActivity}
     * @param activity context
     * @param url to load
     * @return {@link Intent}
     */
    public static Intent newIntent(Activity activity, @NonNull String url) {
        Intent intent = new Intent(activity, WebReaderActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept because updateMenu reads it, so updateMenu must only run after this
        // method has stored it.
        mOptionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_web_reader, menu);
        updateMenu();
        return true;
    }

    private void updateMenu() {
        MenuItem saveItem = mOptionsMenu.findItem(R.id.activity_webreader_save);
        MenuItem removeItem = mOptionsMenu.findItem(R.id.activity_webreader_remove);

        // Exactly one of the two items is visible: save when the URL is not bookmarked, remove
        // when it is.
        boolean isInBookmarks = History.getInstance(this).isBookmarked(mUrl);
        saveItem.setVisible(!isInBookmarks);
        removeItem.setVisible(isInBookmarks);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        History history = History.getInstance(this);

        switch (item.getItemId()) {
            case R.id.report_problem:
                Utils.reportArticle(this, mUrl);
                break;

            case R.id.fragment_reader_menu_share:
                Utils.shareArticle(mUrl, this);
                break;
            case R.id.fragment_reader_menu_open_in_browser:
                // The welcome article is identified by this fixed value rather than a web address,
                // so it cannot be handed to a browser.
                if ("welcome_article".equals(mUrl)) {
                    Utils.showToast(getString(R.string.can_not_open_welcome_in_browser), Toast.LENGTH_LONG, getApplicationContext());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Chrome is tried first; if it is not installed, startActivity throws and the
                    // catch block falls back to a chooser over any browser.
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed,
                        // so allow user to choose instead
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));

                        Intent chooser = Intent.createChooser(webIntent, getString(R.string.open_in_browser));

                        // The chooser is shown only if some app can handle the plain view intent,
                        // otherwise a short toast reports that no browser exists.
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(chooser);
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_web_browser), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.fragment_reader_menu_view_settings_menu_feedback:
                Utils.sendFeedback(this);
                break;
            case R.id.show_article_view:
                // The page HTML is saved first so the article view can use what the WebView
                // already fetched.
                saveFetchedByWebView();
                Utils.openArticle(this, mUrl, null);
                break;

            case R.id.activity_webreader_remove:
                history.removeFromBookmarks(mUrl, getApplicationContext(), false);
                // updateMenu flips item visibility on the stored menu at once, and
                // invalidateOptionsMenu then rebuilds it through onCreateOptionsMenu.
                updateMenu();
                invalidateOptionsMenu();
                break;

            case R.id.activity_webreader_save:
                // The check skips saving and re-adding a URL that is already bookmarked.
                if (!history.isBookmarked(mUrl)) {
                    saveFetchedByWebView();
                    history.addToBookmarks(mUrl, getApplicationContext(), true);
                    updateMenu();
                    invalidateOptionsMenu();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    private void saveFetchedByWebView() {
        // When no fragment is attached to the container yet, nothing is saved.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_base_fragment_container);
        if (f != null) {
            ((WebReaderFragment) f).saveFetchedByWebViewHtml();
        }
    }


    @Override
    public void showHighlights() {
        // can not highlight here
    }

    @Override
    public void showSettings(boolean showFontsAndHighlightQuickAction) {
        // no settings here
    }

    @Override
    public void hideSettings() {
        // no settings here
    }

    @Override
    public void hideSystemUI() {
        // no UI here
    }

    @Override
    public void showSystemUi() {
        // no UI here
    }
}
