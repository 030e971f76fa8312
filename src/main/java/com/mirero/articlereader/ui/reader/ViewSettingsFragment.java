/*
 * Shows the reader's overlay controls and turns each tap into a change to the shared ViewSettings
 * or History, an analytics event, an EventBus post, or an activity start. getInstance packs a flag
 * and the article URL into the arguments. onCreate reads them back and fetches the shared settings
 * and history objects. onCreateView always wires the back, bookmark, folder and overflow buttons,
 * and wires the font, theme, brightness and paging panel only when the flag is set. onClick and
 * onMenuItemClick dispatch on the view or menu id. The fragment is registered on EventBus between
 * onStart and onStop so that it can follow URL changes of the open article.
 */
package com.mirero.articlereader.ui.reader;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.ChangeUrlEvent;
import com.mirero.articlereader.events.ExportPdfEvent;
import com.mirero.articlereader.events.OnNotRecognizedEvent;
import com.mirero.articlereader.events.OnPreferencesEvent;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.UiVisibilityHandler;
import com.mirero.articlereader.util.Utils;
import com.mirero.articlereader.util.ViewSettings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reader overlay with the view settings (font, theme, brightness), bookmark and
 * folder paging buttons and the overflow menu.
 */

public class ViewSettingsFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "ViewSettingsFragment";

    /**
     * Argument key for the flag that onCreateView checks before it shows and wires the view
     * settings panel; when the flag is false or absent, only the upper buttons respond.
     */
    private static final String ARGS_SHOW_VIEW_SETTINGS = "show_view_settings";
    public static final String PREF_LAST_URL = "lastUrl";
    private static final String ARGS_URL = "args_url";

    /**
     * Event names passed to Utils.logEvent by the click handlers; each tap logs its name whether
     * or not the setting actually changed.
     */
    public static final String EVENT_FONT_DECREASED = "font_decreased";
    public static final String EVENT_FONT_INCREASED = "font_increased";

    public static final String EVENT_ROMAN_FONT_SELECTED = "roman_font_selected";
    public static final String EVENT_SANS_FONT_SELECTED = "sans_font_selected";

    public static final String EVENT_BRIGHTNESS_DECREASE = "brightness_decrease";
    public static final String EVENT_BRIGHTNESS_INCREASE = "brightness_increase";

    public static final String EVENT_THEME_DAY = "theme_day";
    public static final String EVENT_THEME_GREY = "theme_grey";
    public static final String EVENT_THEME_NIGHT = "theme_night";
    public static final String EVENT_THEME_SEPIA = "theme_sepia";

    public static final String EVENT_TTS = "tts";

    public static final String EVENT_DAY_THEME_SELECTED = "day_theme_selected";
    public static final String EVENT_NIGHT_THEME_SELECTED = "night_theme_selected";

    public static final String EVENT_ADD_TO_BOOKMARKS_VIA_SCREEN = "add_to_bookmarks_via_screen";
    public static final String EVENT_REMOVE_FROM_BOOKMARKS_VIA_SCREEN = "remove_from_bookmarks_via_screen";

    public static final String FIREBASE_EVENT_PDF_EXPORT = "pdf_article_export";

    /**
     * Article this overlay acts on. It comes from the arguments and is null if none were given.
     * onUrlChanged replaces it when a ChangeUrlEvent names it as the old URL, so later bookmark,
     * share and report actions use the new address.
     */
    private String mUrl;
    private ImageButton mBookmarkButton;
    private ViewSettings mSettings;
    private TextView mSizeTextView;
    /**
     * These brightness and font-style views are looked up only inside the view settings branch of
     * onCreateView, so they stay null when the panel is hidden; the only code that reads them is
     * reached from that branch or from the panel's own buttons.
     */
    private ImageButton mBrightnessDown;
    private ImageButton mBrightnessUp;
    private SeekBar mBrightnessSeekbar;
    private ImageButton mBrightnessAuto;
    private View mRomanImageButton;
    private View mSansImageButton;
    private History mHistory;
    /**
     * Set only when the host activity implements UiVisibilityHandler, so every use below is
     * null-checked.
     */
    private UiVisibilityHandler mUiVisibilityHandler;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = ViewSettings.getInstance(getContext());
        mHistory = History.getInstance(getContext());
        // getArguments is null when the fragment was built without getInstance, which leaves mUrl
        // null.
        mUrl = getArguments() != null ? getArguments().getString(ARGS_URL) : null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the register call in onStart; the ChangeUrlEvent subscriber therefore
        // receives events only while the fragment is started, and registration never happens
        // twice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof UiVisibilityHandler) {
            mUiVisibilityHandler = (UiVisibilityHandler) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mBookmarkButton = (ImageButton) view.findViewById(R.id.save);
        mBookmarkButton.setOnClickListener(this);

        view.findViewById(R.id.overflow).setOnClickListener(this);
        view.findViewById(R.id.fragment_view_settings_save_to_folder).setOnClickListener(this);

        view.findViewById(R.id.back).setOnClickListener(this);

        // Everything in this branch, including the paging buttons, is set up only when the view
        // settings flag was passed as true.
        if (getArguments() != null && getArguments().getBoolean(ARGS_SHOW_VIEW_SETTINGS)) {
            view.findViewById(R.id.view_settings_layout).setVisibility(View.VISIBLE);

            view.findViewById(R.id.increase_font).setOnClickListener(this);
            view.findViewById(R.id.decrease_font).setOnClickListener(this);
            view.findViewById(R.id.theme_day).setOnClickListener(this);
            view.findViewById(R.id.theme_sepia).setOnClickListener(this);
            view.findViewById(R.id.theme_grey).setOnClickListener(this);
            view.findViewById(R.id.theme_night).setOnClickListener(this);
            view.findViewById(R.id.listen).setOnClickListener(this);
            view.findViewById(R.id.view_settings_layout).setOnClickListener(this);

            mBrightnessDown = (ImageButton) view.findViewById(R.id.decrease_brightness);
            mBrightnessDown.setOnClickListener(this);

            mBrightnessUp = (ImageButton) view.findViewById(R.id.increase_brightness);
            mBrightnessUp.setOnClickListener(this);
            mBrightnessAuto = (ImageButton) view.findViewById(R.id.brightness_auto);
            mBrightnessAuto.setOnClickListener(this);

            setBrightnessSeekbar(view);

            mSizeTextView = (TextView) view.findViewById(R.id.view_settings_size_text);
            updateSizeTextView();

            mRomanImageButton = view.findViewById(R.id.font_style_roman);
            mRomanImageButton.setOnClickListener(this);

            mSansImageButton = view.findViewById(R.id.font_style_sans);
            mSansImageButton.setOnClickListener(this);

            // Style classes are compared as strings, and exactly one of the two font buttons
            // starts activated: Roman on a match, Sans for any other style.
            if (mSettings.getFontStyle().getStyleClass().equals(ViewSettings.FontStyle.ROMAN.getStyleClass())) {
                mRomanImageButton.setActivated(true);
            } else {
                mSansImageButton.setActivated(true);
            }

            setupPagingButtons(view);
        }

        return view;
    }

    public void updateSizeTextView() {
        // Converts the size multiplier to a rounded percent label, e.g. 1.125 gives 112.5, which
        // rounds to 113 and shows "113%".
        int percents = Math.round(mSettings.getFontSizeMultiplier() * 100);
        String text = String.valueOf(percents) + "%";
        mSizeTextView.setText(text);
    }

    public void setBrightnessSeekbar(View view) {
        mBrightnessSeekbar = (SeekBar) view.findViewById(R.id.fragment_settings_seekbar);
        updateBrightnessControls();
    }

    /**
     * In auto mode the manual controls are disabled and the seekbar is left untouched. In manual
     * mode they are re-enabled, the bar is moved to the stored brightness and a fresh listener
     * replaces any earlier one. Every brightness button ends by calling this method, so the bar
     * follows each change.
     */
    public void updateBrightnessControls() {
        if (mSettings.isAutoBrightness()) {
            mBrightnessAuto.setActivated(true);
            mBrightnessUp.setEnabled(false);
            mBrightnessDown.setEnabled(false);
            mBrightnessSeekbar.setEnabled(false);

        } else {
            mBrightnessAuto.setActivated(false);
            mBrightnessUp.setEnabled(true);
            mBrightnessDown.setEnabled(true);
            mBrightnessSeekbar.setEnabled(true);
            // Truncates the stored brightness to a whole percent, e.g. 0.375 gives progress 37. A
            // listener left by an earlier call fires if the position changes, which writes 0.37
            // back through setBrightness.
            mBrightnessSeekbar.setProgress((int) (mSettings.getBrightness() * 100));
            mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Divides the bar position by 100, e.g. progress 35 stores brightness 0.35. It
                    // runs for drags and for programmatic moves alike.
                    mSettings.setBrightness((float) seekBar.getProgress() / 100);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * Keeps the entrance animation to the first onStart that finds a view, so returning from the
     * background does not replay it.
     */
    private boolean alreadyAnimated;

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        if (!alreadyAnimated && getView() != null) {
            alreadyAnimated = true;

            View upperButtons = getView().findViewById(R.id.upper_buttons);
            View viewSettingsLayout = getView().findViewById(R.id.view_settings_layout);

            PropertyValuesHolder viewAppearAnim = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
            // Offsets are given in dp and scaled by density, e.g. at multiplier 2 the upper
            // buttons slide in from -48 px and the settings panel from 96 px below, both ending at
            // 0.
            PropertyValuesHolder upperButtonsTranslation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -24 * Utils.getDensityMultiplier(getContext()), 0);
            PropertyValuesHolder settingsLayoutTranslation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 48 * Utils.getDensityMultiplier(getContext()), 0);

            // Both animators share the same alpha holder and run for 200 ms each, so the two
            // groups fade in together.
            ObjectAnimator.ofPropertyValuesHolder(upperButtons, viewAppearAnim, upperButtonsTranslation)
                    .setDuration(200)
                    .start();

            ObjectAnimator.ofPropertyValuesHolder(viewSettingsLayout, viewAppearAnim, settingsLayoutTranslation)
                    .setDuration(200)
                    .start();
        }

        // Runs on every start so that a bookmark added or removed elsewhere while the fragment was
        // stopped shows on the button.
        updateBookmarkButtonState();
    }

    private void updateBookmarkButtonState() {
        // The activated state mirrors whether History currently holds mUrl as a bookmark.
        mBookmarkButton.setActivated(History.getInstance(getContext()).isBookmarked(mUrl));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back:
                // When the reader was opened from inside the app, closing it is enough; otherwise
                // MainActivity is started with CLEAR_TOP and NEW_TASK so that a reader reached
                // from outside lands in the main screen.
                if (getActivity().getIntent().hasExtra("extra_opened_internaly")) {
                    getActivity().finish();
                    break;
                }

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivity().finish();

                startActivity(intent);

                getActivity().finish();
                break;

            case R.id.brightness_auto:
                // Flips the stored auto flag and then calls updateBrightnessControls, which
                // enables or disables the manual controls to match.
                boolean isAutoBrightness = mSettings.isAutoBrightness();
                mBrightnessAuto.setActivated(!isAutoBrightness);
                mSettings.setAutoBrightness(!isAutoBrightness);
                updateBrightnessControls();
                break;

            case R.id.decrease_brightness:
                // Each tap scales the brightness by a fixed factor rather than stepping by a fixed
                // amount, e.g. 0.5 becomes 0.4 here and 0.4 becomes 0.5 on increase. No upper
                // bound is applied in this class.
                float brightness = mSettings.getBrightness() * 0.8f;
                mSettings.setBrightness(brightness);
                updateBrightnessControls();
                Utils.logEvent(EVENT_BRIGHTNESS_DECREASE, getContext());
                break;

            case R.id.increase_brightness:
                brightness = mSettings.getBrightness() * 1.25f;
                // A stored value of 0 would stay 0 under multiplication, so it is lifted to 0.01,
                // from which later taps can grow, e.g. to 0.0125.
                if (brightness == 0) brightness = 0.01f;
                mSettings.setBrightness(brightness);
                updateBrightnessControls();
                Utils.logEvent(EVENT_BRIGHTNESS_INCREASE, getContext());
                break;

            case R.id.decrease_font:
                Utils.logEvent(EVENT_FONT_DECREASED, getContext());
                // ViewSettings applies the size step; the label is then re-read from the new
                // multiplier, not computed here.
                mSettings.decreaseFont(getContext());
                updateSizeTextView();
                break;

            case R.id.increase_font:
                Utils.logEvent(EVENT_FONT_INCREASED, getContext());
                mSettings.increaseFont(getContext());
                updateSizeTextView();
                break;

            case R.id.font_style_roman:
                Utils.logEvent(EVENT_ROMAN_FONT_SELECTED, getContext());
                mSettings.changeFontStyle(ViewSettings.FontStyle.ROMAN);
                mSansImageButton.setActivated(false);
                mRomanImageButton.setActivated(true);
                break;

            case R.id.font_style_sans:
                Utils.logEvent(EVENT_SANS_FONT_SELECTED, getContext());
                mSettings.changeFontStyle(ViewSettings.FontStyle.SANS);
                mSansImageButton.setActivated(true);
                mRomanImageButton.setActivated(false);
                break;

            case R.id.theme_day:
                // changeTheme is called only when the theme differs, so tapping the current theme
                // just logs the event.
                if (mSettings.getTheme() != ViewSettings.Theme.DAY) {
                    mSettings.changeTheme(ViewSettings.Theme.DAY, getContext());
                }
                Utils.logEvent(EVENT_THEME_DAY, getContext());
                break;

            case R.id.theme_grey:
                Utils.logEvent(EVENT_DAY_THEME_SELECTED, getContext());
                if (mSettings.getTheme() != ViewSettings.Theme.GREY) {
                    mSettings.changeTheme(ViewSettings.Theme.GREY, getContext());
                }
                Utils.logEvent(EVENT_THEME_GREY, getContext());
                break;

            case R.id.theme_night:
                if (mSettings.getTheme() != ViewSettings.Theme.NIGHT) {
                    mSettings.changeTheme(ViewSettings.Theme.NIGHT, getContext());
                }
                Utils.logEvent(EVENT_THEME_NIGHT, getContext());
                break;

            case R.id.theme_sepia:
                Utils.logEvent(EVENT_NIGHT_THEME_SELECTED, getContext());
                if (mSettings.getTheme() != ViewSettings.Theme.SEPIA) {
                    mSettings.changeTheme(ViewSettings.Theme.SEPIA, getContext());
                }
                Utils.logEvent(EVENT_THEME_SEPIA, getContext());
                break;

            case R.id.listen:
                Utils.logEvent(EVENT_TTS, getContext());
                // Read-aloud is not started here; it is posted as an OnPreferencesEvent for an
                // EventBus subscriber to handle.
                EventBus.getDefault().post(new OnPreferencesEvent(OnPreferencesEvent.TYPE_READ_ALOUD));
                break;

            case R.id.fragment_view_settings_save_to_folder:
                Utils.openFolderChooser(getActivity(), mUrl);
                break;

            case R.id.save:
                // The bookmark button toggles: the current History state picks removal or
                // addition, and the button is refreshed from History afterwards rather than
                // flipped locally.
                if (History.getInstance(getContext()).isBookmarked(mUrl)) {
                    Utils.logEvent(EVENT_REMOVE_FROM_BOOKMARKS_VIA_SCREEN, getContext());
                    History.getInstance(getContext()).removeFromBookmarks(mUrl, getContext(), true);
                    updateBookmarkButtonState();
                } else {
                    Utils.logEvent(EVENT_ADD_TO_BOOKMARKS_VIA_SCREEN, getContext());
                    History.getInstance(getContext()).addToBookmarks(mUrl, getContext(), true);
                    updateBookmarkButtonState();
                }
                break;

            case R.id.overflow:
                // A new popup is built on each tap and anchored to the overflow button; its item
                // taps come back to onMenuItemClick.
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.fragment_reading);
                popupMenu.show();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The popup can outlive the fragment's attachment, so taps arriving after detach are
        // consumed without calling getActivity or getString.
        if (!isAdded()) return true;

        // Each menu action first hides the settings overlay through the host, and only then runs.
        if (mUiVisibilityHandler != null) {
            mUiVisibilityHandler.hideSettings();
        }

        switch (item.getItemId()) {
            case R.id.fragment_reader_menu_highlights:
                if (mUiVisibilityHandler != null) {
                    mUiVisibilityHandler.showHighlights();
                }
                break;

            case R.id.fragment_reader_menu_find_text:
                EventBus.getDefault().post(new OnPreferencesEvent(OnPreferencesEvent.TYPE_FIND));
                break;

            case R.id.fragment_reader_menu_view_settings_menu_feedback:
                Utils.sendFeedback(getActivity());
                break;

            case R.id.fragment_reader_menu_report_look:
                Utils.reportArticle(getActivity(), mUrl);
                break;

            case R.id.fragment_reader_menu_show_web_view:
                EventBus.getDefault().post(new OnNotRecognizedEvent());
                break;

            case R.id.fragment_reader_menu_open_in_browser:
                // The article with the URL value "welcome_article" is not opened in a browser; a
                // toast is shown instead.
                if ("welcome_article".equals(mUrl)) {
                    Utils.showToast(getString(R.string.can_not_open_welcome_in_browser), Toast.LENGTH_LONG, getContext());
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Chrome is tried first by package; if it is not installed, startActivity throws
                // ActivityNotFoundException and the catch block falls back to a chooser.
                intent.setPackage("com.android.chrome");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Clearing the package lets any browser match. The chooser starts only when
                    // some activity resolves the plain intent, so a device without a browser gets
                    // no action and no crash.
                    intent.setPackage(null);
                    Intent openInBrowser = Intent.createChooser(intent, getString(R.string.open_in_browser));
                    // Verify that the intent will resolve to an activity
                    if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(openInBrowser);
                    }
                }
                break;

            case R.id.fragment_reader_menu_share:
                Utils.shareArticle(mUrl, getActivity());
                break;

            case R.id.fragment_reader_menu_export_pdf:
                // PDF export is only requested here; an EventBus subscriber elsewhere does the
                // work.
                EventBus.getDefault().post(new ExportPdfEvent());
                Utils.logEvent(FIREBASE_EVENT_PDF_EXPORT, getContext());
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Factory whose arguments survive fragment re-creation; onCreate reads the URL back and
     * onCreateView reads the view settings flag.
     */
    public static ViewSettingsFragment getInstance(boolean showViewSettings, String url) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGS_SHOW_VIEW_SETTINGS, showViewSettings);
        arguments.putString(ARGS_URL, url);

        ViewSettingsFragment viewSettingsFragment = new ViewSettingsFragment();
        viewSettingsFragment.setArguments(arguments);

        return viewSettingsFragment;
    }

    private void setupPagingButtons(View view) {
        // Paging is offered only for bookmarked articles; for any other article the paging layout
        // keeps the visibility it has in the layout file.
        if (!mHistory.isBookmarked(mUrl)) return;

        view.findViewById(R.id.paging_layout).setVisibility(View.VISIBLE);
        HistoryItem savedItem = mHistory.getItemByUrl(mUrl);
        // Neighbours come from the order of the folder list that History returns, and each is
        // found through indexOf on the saved item.
        ArrayList<HistoryItem> folder = mHistory.getArticlesByFolder(savedItem.getFolderName());
        int indexOfSaved = folder.indexOf(savedItem);

        // Each button is shown only if a neighbour exists, e.g. in a folder of three items, index
        // 0 shows only next, index 2 shows only previous and index 1 shows both. A folder of one
        // shows the layout with neither button. Each listener captures its neighbour at setup
        // time.
        if (indexOfSaved < folder.size() - 1) {
            ImageButton nextPageButton = (ImageButton) view.findViewById(R.id.next_bookmark);

            final HistoryItem nextBookmark = folder.get(indexOfSaved + 1);
            nextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openArticle(getActivity(), nextBookmark.getUrl(), nextBookmark.getTitle());
                }
            });
            nextPageButton.setVisibility(View.VISIBLE);
        }

        if (indexOfSaved > 0) {
            ImageButton previousPageButton = (ImageButton) view.findViewById(R.id.prev_bookmark);
            final HistoryItem previousBookmark = folder.get(indexOfSaved - 1);
            previousPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openArticle(getActivity(), previousBookmark.getUrl(), previousBookmark.getTitle());
                }
            });
            previousPageButton.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Updates the URL only when the event's old URL matches this fragment's, so events for
        // other articles are ignored; delivery happens on the main thread.
        if (mUrl.equals(event.getOldUrl())) {
            mUrl = event.getNewUrl();
        }
    }
}
