/*
 * Builds the reading screen's overlay: it inflates the panel, routes button clicks through one
 * onClick switch, and turns them into calls on the ViewSettings and History objects it holds.
 * Instances come from getInstance, which stores a flag and an article URL as arguments. onCreate
 * reads the URL and registers on the EventBus, onDestroy unregisters, and onUrlChanged keeps the
 * URL current between them. The font, theme, brightness and paging controls are wired only when
 * the flag is true. onStart plays a one-time entrance animation and refreshes the bookmark button
 * each time.
 */
package com.mirero.articlereader;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.mirero.articlereader.Events.ChangeUrlEvent;
import com.mirero.articlereader.Events.InitReadAloudEvent;
import com.mirero.articlereader.Events.SetSettingsVisibilityEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overlay fragment with view settings (font, theme, brightness), bookmarking and navigation controls.
 */

public class ViewSettingsFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {


    public static final String PREF_LAST_URL = "lastUrl";
    /**
     * Argument keys written by getInstance and read back in onCreate and onCreateView.
     */
    private static final String ARGS_SHOW_VIEW_SETTINGS = "show_view_settings";
    private static final String ARGS_URL = "args_url";
    private SharedPreferences prefs;
    /**
     * Both are fetched with getInstance when the fragment is constructed; settings and bookmark
     * changes go through them and are not kept in this fragment.
     */
    private ViewSettings mSettings = ViewSettings.getInstance();
    private History mHistory = History.getInstance();

    /**
     * Article URL the bookmark, share and browser actions act on; onUrlChanged can replace it
     * after creation.
     */
    private String mUrl;
    /**
     * The brightness, size and font-style fields are assigned only inside the show-view-settings
     * branch of onCreateView, so they stay null when that flag is false.
     */
    private ImageButton mBrightnessUp;
    private ImageButton mBrightnessDown;
    private ImageButton mBrightnessAuto;
    private TextView mSizeTextView;
    private SeekBar mBrightnessSeekbar;
    /**
     * Per-instance guard so the entrance animation plays on the first onStart only, not each time
     * the fragment restarts.
     */
    private boolean alreadyAnimated;
    private ImageButton mBookmarkButton;
    private View mRomanImageButton;
    private View mSansImageButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getArguments() must be non-null here, so the fragment has to be created with its
        // arguments set, as getInstance does.
        mUrl = getArguments().getString(ARGS_URL);
        // Registered from onCreate to onDestroy rather than with the view, so URL change events
        // still arrive while the view is stopped or recreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_settings, container, false);

        mBookmarkButton = ((ImageButton) result.findViewById(R.id.add_to_bookmarks));
        mBookmarkButton.setOnClickListener(this);


        result.findViewById(R.id.overflow).setOnClickListener(this);
        result.findViewById(R.id.back).setOnClickListener(this);

        // When this flag is false, the settings panel keeps whatever visibility the layout gives
        // it and none of its controls get listeners.
        if (getArguments().getBoolean(ARGS_SHOW_VIEW_SETTINGS)) {
            result.findViewById(R.id.view_settings_layout).setVisibility(View.VISIBLE);
            result.findViewById(R.id.increase_font).setOnClickListener(this);
            result.findViewById(R.id.decrease_font).setOnClickListener(this);
            result.findViewById(R.id.theme_day).setOnClickListener(this);
            result.findViewById(R.id.theme_sepia).setOnClickListener(this);
            result.findViewById(R.id.theme_grey).setOnClickListener(this);
            result.findViewById(R.id.theme_night).setOnClickListener(this);
            result.findViewById(R.id.listen).setOnClickListener(this);
            // The panel background is routed to onClick, which has no case for its id, so taps on
            // empty panel space are consumed without effect.
            result.findViewById(R.id.view_settings_layout).setOnClickListener(this);
            mBrightnessDown = (ImageButton) result.findViewById(R.id.decrease_brightness);
            mBrightnessDown.setOnClickListener(this);
            mBrightnessUp = (ImageButton) result.findViewById(R.id.increase_brightness);
            mBrightnessUp.setOnClickListener(this);
            mBrightnessAuto = (ImageButton) result.findViewById(R.id.brightness_auto);
            mBrightnessAuto.setOnClickListener(this);

            // Must run after the three brightness buttons are assigned, because
            // updateBrightnessControls enables or disables them.
            setBrightnessSeekbar(result);

            mSizeTextView = (TextView) result.findViewById(R.id.view_settings_size_text);
            updateSizeTextView();

            mRomanImageButton = result.findViewById(R.id.font_style_roman);
            mRomanImageButton.setOnClickListener(this);

            mSansImageButton = result.findViewById(R.id.font_style_sans);
            mSansImageButton.setOnClickListener(this);

            // Any font style whose style class differs from ROMAN's activates the sans button.
            if (mSettings.getFontStyle().getStyleClass().equals(ViewSettings.FontStyle.ROMAN.getStyleClass())) {
                mRomanImageButton.setActivated(true);
            } else {
                mSansImageButton.setActivated(true);
            }

            setupPagingButtons(result);
        }

        return result;
    }

    public void updateSizeTextView() {
        // The multiplier is shown as a rounded percentage, e.g. 1.15 × 100 = 115 gives "115%", and
        // 0.875 gives 87.5, which rounds to "88%".
        String text = Math.round(mSettings.getFontSizeMultiplier() * 100) + "%";
        mSizeTextView.setText(text);
    }

    public void setBrightnessSeekbar(View result) {
        mBrightnessSeekbar = (SeekBar) result.findViewById(R.id.fragment_settings_seekbar);
        updateBrightnessControls();
    }

    /**
     * Syncs the widgets with the stored settings. In auto mode the up, down and seekbar controls
     * are disabled. The seekbar listener is installed only in the manual branch and is never
     * removed.
     */
    public void updateBrightnessControls() {
        if (mSettings.isAutoBrightness()) {
            // If auto is selected, deactivate seekbar and show that auto is activated
            mBrightnessAuto.setActivated(true);
            mBrightnessUp.setEnabled(false);
            mBrightnessDown.setEnabled(false);
            mBrightnessSeekbar.setEnabled(false);
        } else {
            // Explicitly say that auto is deactivated, and activate more controls
            mBrightnessAuto.setActivated(false);
            mBrightnessUp.setEnabled(true);
            mBrightnessDown.setEnabled(true);
            mBrightnessSeekbar.setEnabled(true);
            // Brightness is stored as a fraction and the seekbar shows it as a percentage,
            // truncated by the cast: 0.427 becomes 42. On repeat calls the earlier listener is
            // still attached, so this setProgress can write progress / 100 back, e.g. 0.427 → 42 →
            // 0.42.
            mBrightnessSeekbar.setProgress((int) (100 * mSettings.getBrightness()));
            // Deal with slider adjustments
            mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Fires for programmatic progress changes as well as user drags, since
                    // fromUser is not checked.
                    mSettings.setBrightness(seekBar.getProgress() / 100f);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set before animating so a later onStart skips this block.
        if (!alreadyAnimated) {
            alreadyAnimated = true;
            View upperButtons = getView().findViewById(R.id.upper_buttons);
            View bottomPannel = getView().findViewById(R.id.view_settings_layout);


            PropertyValuesHolder propertyHolderAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);

            // The upper buttons slide down from 24 units above, scaled by the density multiplier,
            // and the bottom panel rises from 48 below. Both fade from 0 to 1 over 200 ms and
            // share the alpha holder.
            PropertyValuesHolder propertyHolderYDown = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -24 * Utils.getDensityMultiplier(), 0);
            PropertyValuesHolder propertyHolderYUp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    48 * Utils.getDensityMultiplier(), 0);


            ObjectAnimator.ofPropertyValuesHolder(upperButtons, propertyHolderAlpha, propertyHolderYDown).setDuration(200).start();

            ObjectAnimator.ofPropertyValuesHolder(bottomPannel, propertyHolderAlpha, propertyHolderYUp).setDuration(200).start();
        }
        // Runs on every onStart so bookmark changes made on other screens show up when the user
        // returns.
        updateBookmarkButtonState();
    }

    private void updateBookmarkButtonState() {
        System.out.println(History.getInstance().isBookmarked(mUrl));
        mBookmarkButton.setActivated(History.getInstance().isBookmarked(mUrl));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // When the hosting activity's intent carries this extra, finishing it is enough.
                // Otherwise MainActivity is started with CLEAR_TOP | NEW_TASK, so any existing
                // instance in the task is reused and the activities above it are closed.
                if (getActivity().getIntent().hasExtra("extra_opened_internaly")) {
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().finish();
                    startActivity(intent);
                }
                break;

            case R.id.add_to_bookmarks:
                // Toggles the bookmark, then re-reads History to set the button state instead of
                // flipping it locally.
                if (History.getInstance().isBookmarked(mUrl)) {
                    Utils.logEvent("remove_from_bookmarks_via_screen");
                    History.getInstance().removeFromBookmarks(mUrl, true);
                    updateBookmarkButtonState();
                } else {
                    Utils.logEvent("add_to_bookmarks_via_screen");
                    History.getInstance().addToBookmarks(mUrl);
                    updateBookmarkButtonState();
                }
                break;
            case R.id.listen:
                Utils.logEvent("tts");
                // The overlay is hidden before read-aloud is requested.
                hideSettingsFragment();
                EventBus.getDefault().post(new InitReadAloudEvent());
                break;

            case R.id.overflow:
                PopupMenu menu = new PopupMenu(getContext(), v);
                menu.setOnMenuItemClickListener(this);
                menu.inflate(R.menu.fragment_reading);
                menu.show();
                break;

            case R.id.brightness_auto:
                // Inverts the auto flag, then updateBrightnessControls enables or disables the
                // manual controls to match.
                boolean isAutoBrightness = mSettings.isAutoBrightness();
                mBrightnessAuto.setActivated(!isAutoBrightness);
                mSettings.setAutoBrightness(!isAutoBrightness);
                updateBrightnessControls();
                break;

            case R.id.decrease_brightness: {
                // The 0.8 and 1.25 steps are reciprocals, so one step down then one up returns
                // close to the start: 0.5 → 0.4 → 0.5.
                float brightness = 0.8f * mSettings.getBrightness();
                mSettings.setBrightness(brightness);
                updateBrightnessControls();
                Utils.logEvent("brightness_decrease");

                break;
            }

            case R.id.increase_brightness: {
                float brightness = mSettings.getBrightness() * 1.25f;
                // Multiplying zero by 1.25 stays zero, so a zero brightness is bumped to 0.01,
                // after which each press grows it by 25%.
                if (brightness == 0) {
                    brightness = 0.01f;
                }
                mSettings.setBrightness(brightness);
                updateBrightnessControls();
                Utils.logEvent("brightness_increase");
                break;
            }

            case R.id.font_style_sans:
                Utils.logEvent("sans_font_selected");
                mSettings.changeFontStyle(ViewSettings.FontStyle.SANS);
                // The two style buttons are activated locally and kept mutually exclusive,
                // matching the check made in onCreateView.
                mSansImageButton.setActivated(true);
                mRomanImageButton.setActivated(false);
                break;
            case R.id.font_style_roman:
                Utils.logEvent("roman_font_selected");
                mSettings.changeFontStyle(ViewSettings.FontStyle.ROMAN);
                mSansImageButton.setActivated(false);
                mRomanImageButton.setActivated(true);
                break;


            case R.id.decrease_font:
                Utils.logEvent("font_decreased");
                mSettings.decreaseFont();
                updateSizeTextView();
                break;

            case R.id.increase_font:
                Utils.logEvent("font_increased");
                mSettings.increaseFont();
                updateSizeTextView();
                break;

            case R.id.theme_day:
                // Each theme case calls changeTheme only when the theme actually differs, but it
                // logs the event either way.
                if (mSettings.getTheme() != ViewSettings.Theme.DAY) {
                    mSettings.changeTheme(ViewSettings.Theme.DAY);
                }
                Utils.logEvent("theme_day");
                break;

            case R.id.theme_sepia:
                Utils.logEvent("night_theme_selected");
                if (mSettings.getTheme() != ViewSettings.Theme.SEPIA) {
                    mSettings.changeTheme(ViewSettings.Theme.SEPIA);
                }
                Utils.logEvent("theme_sepia");
                break;

            case R.id.theme_grey:
                Utils.logEvent("day_theme_selected");
                if (mSettings.getTheme() != ViewSettings.Theme.GREY) {
                    mSettings.changeTheme(ViewSettings.Theme.GREY);
                }
                Utils.logEvent("theme_grey");
                break;

            case R.id.theme_night:
                if (mSettings.getTheme() != ViewSettings.Theme.NIGHT) {
                    mSettings.changeTheme(ViewSettings.Theme.NIGHT);
                }
                Utils.logEvent("theme_night");
                break;
        }

    }

    /**
     * Posted sticky, so a subscriber that registers after this call still receives the latest
     * visibility value.
     */
    public void hideSettingsFragment() {
        EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(false));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The overlay is hidden for every menu item, before the item's own action runs.
        hideSettingsFragment();
        switch (item.getItemId()) {
            case R.id.feedback:
                Utils.sendFeedback();
                break;
            case R.id.share:
                Utils.shareArticle(mUrl);
                break;
            case R.id.open_in_browser:
                // This placeholder value has no web address to open, so a toast is shown instead
                // of launching a browser.
                if ("welcome_article".equals(mUrl)) {
                    Utils.showToast(getString(R.string.can_not_open_welcome_in_browser), Toast.LENGTH_LONG);
                } else {
                    Intent openInBrowserIntent = new Intent(Intent.ACTION_VIEW);
                    openInBrowserIntent.setData(Uri.parse(mUrl));
                    startActivity(openInBrowserIntent);
                }
                break;
        }
        return false;
    }

    /**
     * Factory that packs the flag and URL into arguments, which onCreate and onCreateView read
     * back.
     */
    public static ViewSettingsFragment getInstance(boolean showViewSettings, String url) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SHOW_VIEW_SETTINGS, showViewSettings);
        args.putString(ARGS_URL, url);
        ViewSettingsFragment fragment = new ViewSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupPagingButtons(View fragmentView) {
        // Paging appears only for bookmarked articles, and neighbours are chosen by position in
        // the bookmark list. With three bookmarks at index 0, next shows (0 < 2) and prev stays
        // hidden; at index 2 only prev shows.
        if (mHistory.isBookmarked(mUrl)) {
            fragmentView.findViewById(R.id.paging_layout).setVisibility(View.VISIBLE);
            ArrayList<HistoryItem> bookmarks = mHistory.getBookmarks();
            HistoryItem currentArticle = mHistory.getItemByUrl(mUrl);
            // indexOf relies on HistoryItem equality. If the item is not in the list, the index is
            // -1, prev stays hidden and next points at the first bookmark.
            final int bookmarkIndex = bookmarks.indexOf(currentArticle);
            if (bookmarkIndex < bookmarks.size() - 1) {
                ImageButton nextButton = ((ImageButton) fragmentView.findViewById(R.id.next_bookmark));
                final HistoryItem nextBookmark = bookmarks.get(bookmarkIndex + 1);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openArticle(getActivity(), nextBookmark.getUrl(), nextBookmark.getTitle());
                    }
                });
                nextButton.setVisibility(View.VISIBLE);
            }

            if (bookmarkIndex > 0) {
                ImageButton prevButton = ((ImageButton) fragmentView.findViewById(R.id.prev_bookmark));
                final HistoryItem prevBookmark = bookmarks.get(bookmarkIndex - 1);
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openArticle(getActivity(), prevBookmark.getUrl(), prevBookmark.getTitle());
                    }
                });
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Delivered on the main thread; the URL is replaced only when the event's old URL matches,
        // so events about other articles are ignored.
        if (mUrl.equals(event.getOldUrl())) {
            mUrl = event.getNewUrl();
        }
    }
}
