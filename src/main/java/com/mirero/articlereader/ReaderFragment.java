/*
 * Shows one article, picked by the URL it was created with, in a WebView inside a ScrollView.
 * Sticky EventBus events carry either the composed jsoup document or an error for that URL. A
 * document gets the current font and theme classes on its body and is loaded into the WebView. The
 * first non-empty draw then reveals the ScrollView and restores the scroll position kept in
 * History as an element index plus a fractional offset. After the first page load, each image is
 * fetched through Picasso or taken from an offline file, with its src pointed at the local file,
 * and the HTML is saved once every image target has reported back. Taps toggle a settings panel
 * and the system UI through a sticky SetSettingsVisibilityEvent, and links open a popup menu.
 */
package com.mirero.articlereader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mirero.articlereader.Events.ArticleComposedEvent;
import com.mirero.articlereader.Events.CSSChangedEvent;
import com.mirero.articlereader.Events.ChangeUrlEvent;
import com.mirero.articlereader.Events.ErrorEvent;
import com.mirero.articlereader.Events.ImageSavedEvent;
import com.mirero.articlereader.Events.OnVolumeKeyEvent;
import com.mirero.articlereader.Events.RetryEvent;
import com.mirero.articlereader.Events.SetSettingsVisibilityEvent;
import com.mirero.articlereader.Events.ThemeChangedEvent;
import com.mirero.articlereader.Events.ViewStyleChangedEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Registered on EventBus from onCreate to onDestroy, so subscribers can run while no view exists
 * and the view fields are not yet set.
 */
public class ReaderFragment extends Fragment {
    /**
     * Bundle key for the cached shortest screen side in pixels, written as -1 when it was never
     * computed.
     */
    public static final String STATE_SHORTEST_SCREEN_SIDE = "shortestScreenSide";
    /**
     * Bundle key for the article URL; newInstance writes it, onCreate reads it, and every
     * URL-carrying event is matched against it.
     */
    public static final String ARG_INITIAL_URL = "initialUrl";
    private LinearLayout mLinearLayout = null;
    private View mQuestionary;
    private ScrollView mScroll = null;
    private View mBackground = null;
    private StateView mStateView = null;

    /**
     * Kept in a field because the popup menu handler runs after shouldOverrideUrlLoading has
     * returned.
     */
    private String mClickedUrl;
    /**
     * Screen pixels per CSS pixel, used to turn getBoundingClientRect values into ScrollView
     * pixels.
     */
    private float mDensityMultiplier;

    /**
     * Null until onArticleComposed delivers a document, and stays null when an error or an
     * unrecognized page was shown.
     */
    private Article mArticle = null;


    /**
     * Set after the first onPageFinished so image loading runs once per fragment, although reloads
     * such as onCSSChanged fire onPageFinished again.
     */
    private boolean imagesLoaded;
    /**
     * May be replaced by onUrlChanged so later events for the new URL still match.
     */
    private String mInitialUrl;

    /**
     * Set by renderArticleWeb and reset for each new view, so onViewCreated and onArticleComposed
     * together render the article exactly once per view.
     */
    private boolean mIsRenderInitiated;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensityMultiplier = getResources().getDisplayMetrics().density;
        // Needs arguments from newInstance; getArguments would be null for a fragment built any
        // other way.
        mInitialUrl = getArguments().getString(ARG_INITIAL_URL);
        // Registering delivers any stored sticky event at once; getView() is then still null, so
        // onArticleComposed only keeps the model and onViewCreated renders it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no event reaches the fragment during or after its
        // destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers an article that arrived before the view existed, and a view recreated while
        // mArticle was kept.
        if (mArticle != null && !mIsRenderInitiated) {
            renderArticleWeb();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_reader, container, false);

        mWebView = (WebView) result.findViewById(R.id.webvieww);
        // A freshly inflated WebView holds no page, so both render flags start over.
        mIsRendered = false;
        mIsRenderInitiated = false;

        mLinearLayout = (LinearLayout) result.findViewById(R.id.linear_layout);
        mQuestionary = result.findViewById(R.id.questionary);
        // The report button starts the feedback mail from reportButtonListener.
        mQuestionary.findViewById(R.id.report_button).setOnClickListener(reportButtonListener);
        mStateView = (StateView) result.findViewById(R.id.status_state_view);
        // Progress stays visible until the picture listener or an error state replaces it.
        mStateView.showProgress();

        mBackground = result.findViewById(R.id.background);
        // mWebView is assigned above, so setBackground can make it transparent over the
        // theme-colored background.
        setBackground();
        mScroll = (ScrollView) result.findViewById(R.id.scroll);
        // Kept invisible until the first real draw, so the page is not seen before the saved
        // scroll position is applied.
        mScroll.setVisibility(View.INVISIBLE);
        View scrollClickAccepter = result.findViewById(R.id.scroll_click_accepter);
        // findViewById returns null when the inflated layout lacks this id, so the tap target is
        // optional.
        if (scrollClickAccepter != null) {
            scrollClickAccepter.setOnClickListener(mOnClickListenerToggleSettingsVisibility);
        }
        return result;
    }

    /**
     * Index of the first element above the current scroll position and the relative offset
     * inside it. saveScrollPosition stores them in History so the position can be restored
     * when the article is shown again.
     */
    private int mIndexOfFirstVisibleElement = 0;
    /**
     * Fraction of the first visible element's height that lies above the scroll position; when no
     * element is found it keeps its previous value.
     */
    float offset = 0;

    /**
     * The script runs asynchronously, so the returned index is the one from the previous
     * measurement and this call's result only reaches History through the callback.
     */
    private int saveScrollPosition() {
        // Walks every element under body in document order and reports its viewport-relative top
        // and bottom.
        mWebView.evaluateJavascript("(function() { " +
                        "var str = '';" +
                        "var ycoords = new Array();" +
                        "var ImageElements;" +
                        "ImageElements = document.body.getElementsByTagName('*');" +
                        "for (var i = 0; i < ImageElements.length; i++) {" +
                        "var rect = ImageElements[i].getBoundingClientRect();" +
                        "str =  str + rect.top + '-' + rect.bottom + '    ' ;}" +
                        "return (str);" +
                        " })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        // Skips a null or empty result, and a fragment with no article to key the
                        // History entry.
                        if (html != null && !html.equals("null") && !html.equals("\"\"") && mArticle != null) {
                            float bottom = -1f;
                            float top = -1f;
                            int scrollPosition = -1;
                            // With no element above the scroll position, as at the top, no
                            // position is stored.
                            mIndexOfFirstVisibleElement = -1;

                            // evaluateJavascript delivers the result JSON-encoded, so a string
                            // arrives wrapped in double quotes, a missing result as "null" and a
                            // page with no elements, before any article, as ""; substring drops
                            // the quotes. Entries are separated by four spaces and each holds
                            // "top-bottom" in CSS pixels.
                            String[] allElements = html.substring(1, html.length() - 1).split("    ");
                            // Worked case: scrollY 900 at density 3 gives 300; with tops 0, 120,
                            // 250, 400 and bottoms 100, 240, 450, 500, the last element recorded
                            // is index 2 (250 to 450), index 3 breaks the loop, and offset is (300
                            // - 250) / 200 = 0.25.
                            for (int i = 0; i < allElements.length; i++) {
                                String[] elementCoords = allElements[i].split("-");
                                float topTemp = Float.valueOf(elementCoords[0]);
                                float bottomTemp = Float.valueOf(elementCoords[1]);
                                // Converts the ScrollView's pixel offset to CSS pixels so it
                                // compares with the rect values.
                                scrollPosition = Math.round(mScroll.getScrollY() / Utils.getDensityMultiplier());

                                if (topTemp < scrollPosition) {
                                    mIndexOfFirstVisibleElement = i;
                                    top = topTemp;
                                    bottom = bottomTemp;
                                } else {
                                    // An element starting at or below the position ends the
                                    // search, except a zero-height one lying exactly on it.
                                    if (bottomTemp > scrollPosition) {
                                        break;
                                    }
                                }
                            }

                            float height = bottom - top;

                            // Height is 0 when nothing was found (-1 minus -1), which also avoids
                            // dividing by zero.
                            if (height > 0) {
                                offset = (scrollPosition - top) / height;
                            }

                            // Index -1 is stored when nothing lies above the position, and
                            // setWebView skips restoring for -1.
                            History.getInstance().setScroll(mArticle.getUrl(), mIndexOfFirstVisibleElement, offset);
                        }
                    }
                });
        return mIndexOfFirstVisibleElement;
    }

    /**
     * Reverses saveScrollPosition: y = top + (bottom - top) * offset in CSS pixels, times density.
     * E.g. 250 + 200 * 0.25 = 300, which is 900 px at density 3. An index past the document's
     * elements, as after small images were removed, gives the top.
     */
    private void scrollToSavedPosition(final int indexOfFirstVisibleElement, final float elementOffset) {
        mWebView.evaluateJavascript("(function() { " +
                        "var str = '';" +
                        "var ImageElements;" +
                        "ImageElements = document.body.getElementsByTagName('*');" +
                        "if (!ImageElements[" + indexOfFirstVisibleElement + "]) return '0_0';" +
                        "var rect = ImageElements["
                        + indexOfFirstVisibleElement +
                        "].getBoundingClientRect();" +
                        "str = rect.top + '_' + rect.bottom;" +
                        "return (str);" +
                        " })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        if (html != null && !html.equals("null")) {
                            // substring strips the JSON quotes that evaluateJavascript puts around
                            // a string result.
                            String[] coordinates = html.substring(1, html.length() - 1).split("_");

                            float top = Float.valueOf(coordinates[0]);
                            float bottom = Float.valueOf(coordinates[1]);

                            float y = top + ((bottom - top) * (elementOffset ));
                            // Rect values are CSS pixels, while ScrollView.scrollTo takes screen
                            // pixels.
                            int yDpi = Math.round(y * mDensityMultiplier);

                            // The ScrollView, not the WebView, does the scrolling, matching the
                            // getScrollY read in saveScrollPosition.
                            mScroll.scrollTo(0, yDpi);
                        }else{
                            // Page not ready yet, retry shortly
                            if(getView() != null) {
                                // Retries every 50 ms until the script gives a result or the view
                                // is gone.
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getView() != null) {
                                            scrollToSavedPosition(indexOfFirstVisibleElement, elementOffset);
                                        }
                                    }
                                }, 50);
                            }
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reading starts full screen, both here and in onResume.
        hideSystemUi();
    }

    @Override
    public void onStop() {
        // Stores the position in History so it can be restored the next time this article is
        // shown.
        saveScrollPosition();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // Resumes the WebView together with the fragment, and onPause pauses it.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    /**
     * Sticky, so it is delivered even when the event was posted before this fragment registered;
     * events for other URLs are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onArticleComposed(ArticleComposedEvent event) {
        if (mInitialUrl.equals(event.getArticle().getUrl())) {
            // A null document means no article could be extracted from the page.
            if (event.getArticle().getDocument() == null) {
                Utils.logEvent("article_not_recognized");
                mStateView.showNotArticle();
                mStateView.setOnClickListener(reportButtonListener);
                // The second argument mirrors whether an article is shown, as in the toggle
                // listener.
                EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(true, false));
                // Removing the sticky event stops it from being delivered again to a later
                // subscriber.
                EventBus.getDefault().removeStickyEvent(ArticleComposedEvent.class);
                showSystemUI();
            } else {
                // The model is stored before rendering, because onViewCreated renders from
                // mArticle if no view exists yet.
                setModel(event.getArticle());

                EventBus.getDefault().removeStickyEvent(ArticleComposedEvent.class);
                EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(false, false));
                // Clears any stored error, since the article now loaded.
                EventBus.getDefault().removeStickyEvent(ErrorEvent.class);

                if (getView() != null && !mIsRenderInitiated) {
                    renderArticleWeb();
                }
            }
        }
    }

    private void renderArticleWeb() {
        // Set first so that a second trigger does not start a second load.
        mIsRenderInitiated  = true;
        Utils.logEvent("article_is_showing");
        updateDocument();
        setWebView(mArticle.getDocument());
        mStateView.hide();
    }

    private void updateDocument() {
        // Clearing first keeps style classes from piling up when the body is restyled on a CSS
        // change.
        mArticle.getDocument().body().removeAttr("class");
        mArticle.getDocument().body().addClass(ViewSettings.getInstance().getFontStyle().getStyleClass() + " " + ViewSettings.getInstance().getTheme().getStyleClass());
    }


    private int targetCounter = -1;

    /**
     * targets is a set keyed on image URL, so images sharing a URL produce one target and only the
     * first element gets its src changed. targetCounter counts these unique targets, and each
     * counts it down once: when loaded or failed, or at once when already saved or without a
     * source.
     */
    private void startImageLoading() {
        // Each image's source URL is read from its my-own-ar-src attribute, for both standard and
        // AMP images.
        Elements images = mArticle.getDocument().select("img, amp-img");

        for (Element element : images) {
            MyImageTarget target = new MyImageTarget(
                    element.attr("my-own-ar-src"), mArticle.getUrl(), element);
            targets.add(target);
        }

        // Images with no source all share the key "" and so form one target that counts down once.
        // The counter is set before any load, because loadImage may count down synchronously for
        // files already saved.
        targetCounter = targets.size();
        for (MyImageTarget target : targets) {
            loadImage(target);
        }
    }

    /**
     * Supplies ARG_INITIAL_URL, which onCreate requires.
     */
    public static ReaderFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_INITIAL_URL, url);
        ReaderFragment fragment = new ReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the panel is hidden or was never shown, it is shown and gestureListener is armed so the
     * next touch on the ScrollView hides it; otherwise a hide is posted and the system UI is left
     * as it is.
     */
    View.OnClickListener mOnClickListenerToggleSettingsVisibility = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetSettingsVisibilityEvent previousEvent = EventBus.getDefault().getStickyEvent(SetSettingsVisibilityEvent.class);

            SetSettingsVisibilityEvent newEvent = new SetSettingsVisibilityEvent(false);

            if (previousEvent == null || !previousEvent.isShow()) {
                mScroll.setOnTouchListener(gestureListener);

                newEvent = new SetSettingsVisibilityEvent(true, mArticle != null);
                showSystemUI();
            }

            EventBus.getDefault().postSticky(newEvent);
        }
    };

    private int mScreenShortestSide = -1;

    /**
     * Computed once in pixels from the default display and cached; taking the smaller side makes
     * it independent of orientation, so 1080 by 1920 gives 1080.
     */
    private int getScreenShortestSide() {
        if (mScreenShortestSide == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            mScreenShortestSide = height > width ? width : height;
        }
        return mScreenShortestSide;
    }

    private int getScreenHeight() {
        // Height of the activity's content view, used as one page for volume-key scrolling.
        int height = getActivity().findViewById(android.R.id.content).getHeight();
        return height;
    }

    /**
     * Picasso holds a Target only weakly, so this set keeps each target alive until its callback
     * runs.
     */
    private Set<MyImageTarget> targets = new HashSet<>();

    public void setModel(Article article) {
        mArticle = article;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the cached value, or -1 when it was never computed.
        outState.putInt(STATE_SHORTEST_SCREEN_SIDE, mScreenShortestSide);
    }

    @Subscribe
    public void onViewStyleChanged(ViewStyleChangedEvent event) {
        // The position is saved before the restyle; clearing mIsRendered below lets the picture
        // listener restore it after the next draw.
        saveScrollPosition();

        // Swaps the classes on the live element with id booooooody instead of reloading the
        // document.
        String javaScriptInjection = String.format(
                "javascript:(function() {" +
                        "document.getElementById('booooooody').className = '%s %s';" +
                        "})()",
                mSettings.getFontStyle().getStyleClass(),
                mSettings.getTheme().getStyleClass());

        mIsRendered = false;
        mWebView.loadUrl(javaScriptInjection);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCSSChanged(CSSChangedEvent event) {
        // A fragment that shows an error or is still loading has no article to restyle.
        if (mArticle == null) return;
        // Unlike a style change, this reloads the whole document after dropping the WebView cache
        // and reapplying the body classes.
        saveScrollPosition();
        mWebView.clearCache(true);
        updateDocument();
        loadWebView(mArticle.getDocument(), true);
    }

    /**
     * Shared settings instance that supplies the style classes for onViewStyleChanged.
     */
    private ViewSettings mSettings = ViewSettings.getInstance();

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onError(ErrorEvent event) {
        if (mInitialUrl.equals(event.getUrl())) {
            EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(true, false));
            // Each error replaces the tap action, so a tap shows progress again and asks for a
            // retry.
            mStateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStateView.showProgress();
                    EventBus.getDefault().post(new RetryEvent());
                }
            });

            // An article that was bookmarked without a connection gets its own title, message and
            // button instead of the generic error.
            boolean isBookmarked = History.getInstance().isBookmarked(event.getUrl());
            if (isBookmarked) {
                String stateViewTitle = getString(R.string.no_connection);
                String stateViewMessage = getString(R.string.had_no_connection_when_add_to_reading_lst);
                String buttonLabel = getString(R.string.try_load);
                mStateView.showState(stateViewTitle, stateViewMessage, buttonLabel);
            } else {
                mStateView.showError();
            }

            showSystemUI();
        }
    }

    /**
     * Armed when the panel is shown: the first touch hides the panel and the system UI, then swaps
     * in emptyGestureListener so later touches post nothing. Returning false lets the ScrollView
     * still scroll.
     */
    View.OnTouchListener gestureListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            SetSettingsVisibilityEvent lastEvent = EventBus.getDefault().getStickyEvent(SetSettingsVisibilityEvent.class);

            if (lastEvent != null && lastEvent.isShow()) {
                EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(false));
                mScroll.setOnTouchListener(emptyGestureListener);
                hideSystemUi();
            }
            return false;
        }
    };

    private void setBackground() {
        {
            if (mWebView != null) {
                // Transparent so the theme color on mBackground shows through the page.
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }

            mBackground.setBackgroundColor(ViewSettings.getInstance().getTheme().getBackgroundColor());

            // A tap on the background outside the article shows the settings.
            mBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().postSticky(new SetSettingsVisibilityEvent(true, false));
                    showSystemUI();
                }
            });
        }
    }

    /**
     * Swapped in after the panel was hidden, so touches reach the ScrollView without side effects.
     */
    View.OnTouchListener emptyGestureListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    private void hideSystemUi() {
        Utils.hideSystemUi(getActivity());
    }

    private void showSystemUI() {
        Utils.showSystemUi(getActivity());
    }

    @Subscribe
    public void onVolumeKeyEvent(OnVolumeKeyEvent event) {
        int scrollBy;

        if (event.getVolumeKey() == OnVolumeKeyEvent.VolumeKey.DOWN) {
            scrollBy = getScreenHeight();
        } else {
            scrollBy = getScreenHeight() * (-1);
        }
        // Pages by one content height, minus an overlap of 16 dp scaled by font size. Height 1800
        // at density 3 and multiplier 1 takes scrollY 0 to 1752 going down, and 3000 to 1152 going
        // up.
        int scrollTo = Math.round(mScroll.getScrollY() + scrollBy - 16 * mDensityMultiplier * ViewSettings.getInstance().getFontSizeMultiplier());

        ObjectAnimator anim = ObjectAnimator.ofInt(mScroll, "scrollY", scrollTo);
        // Animates the ScrollView's scrollY property over 400 ms.
        anim.setDuration(400);
        anim.start();
    }

    View.OnClickListener reportButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent send = new Intent(Intent.ACTION_SENDTO);
            // The mail body is the URL stored under lastUrl in the default shared preferences.
            String uriText =
                    "mailto:" + Uri.encode("feedback@mail.example") +
                            "?subject=" + Uri.encode("This article doesn't look correct") +
                            "&body=" + Uri.encode(PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString("lastUrl", null));

            Uri uri = Uri.parse(uriText);

            send.setData(uri);
            startActivity(Intent.createChooser(send, "Send feedback via..."));

        }
    };

    private WebView mWebView;

    /**
     * False until the picture listener sees the first draw with a non-zero height; cleared before
     * each load so the scroll restore runs again after a reload.
     */
    private boolean mIsRendered;

    private void setWebView(final Document doc) {
        mIsRendered = false;
        showProgres();
        // JavaScript must be on for evaluateJavascript and the javascript: URLs used throughout.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                // Acts once per load, and only once the WebView has a height, so a restore does
                // not run on an empty layout.
                if (!mIsRendered && webView.getHeight() != 0) {
                    mIsRendered = true;
                    HistoryItem historyItem = History.getInstance().getItemByUrl(mArticle.getUrl());
                    // Restores only when History holds an index; -1 marks a page saved at the top.
                    if (historyItem != null && historyItem.getElementIndex() != -1) {
                        scrollToSavedPosition(historyItem.getElementIndex(),
                                historyItem.getElementOffset());
                    }

                    mStateView.hide();
                    mScroll.setVisibility(View.VISIBLE);
                }
            }


        });
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only when the finger lifts; returning false below lets the WebView still
                // handle scrolling and link taps.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Wait briefly so a link click can be detected before toggling settings
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Set by shouldOverrideUrlLoading during the delay; it is consumed
                            // here so a link tap does not also toggle the settings.
                            if (mUrlWasClicked) {
                                mUrlWasClicked = false;
                            } else {
                                SetSettingsVisibilityEvent previousEvent = EventBus.getDefault().getStickyEvent(SetSettingsVisibilityEvent.class);

                                SetSettingsVisibilityEvent newEvent = new SetSettingsVisibilityEvent(false);

                                // Hides the system UI when the panel was shown; otherwise it shows
                                // the panel and the system UI and arms gestureListener.
                                if (previousEvent != null && previousEvent.isShow()) {
                                    hideSystemUi();
                                } else {
                                    mScroll.setOnTouchListener(gestureListener);

                                    newEvent = new SetSettingsVisibilityEvent(true, true);
                                    showSystemUI();
                                }
                                EventBus.getDefault().postSticky(newEvent);
                            }
                        }
                    }.execute();
                }

                return false;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Image loading starts only after the page has finished loading.
                if (!imagesLoaded) {
                    startImageLoading();
                    imagesLoaded = true;
                }

                // Runs after every page finish and passes the page's html innerHTML, wrapped in
                // overlay tags, to window.HTMLOUT.processHTML.
                mWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<overlay>'+document.getElementsByTagName('html')[0].innerHTML+'</overlay>');");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Constructing a URL checks the syntax; a malformed link goes to the catch
                    // block.
                    new URL(url);
                    mUrlWasClicked = true;
                    mClickedUrl = url;
                    // The menu is anchored to the anchor_popup view and offers to open the link in
                    // the reader, add it to the reading list, or open it in a browser.
                    PopupMenu popupMenu = new PopupMenu(ReaderFragment.this.getContext(), getView().findViewById(R.id.anchor_popup));
                    popupMenu.inflate(R.menu.link_webview);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean handled = false;
                            Utils.logEvent("link_pressed");
                            switch (item.getItemId()) {
                                case R.id.link_open_in_article_reader:
                                    Utils.openArticle(getActivity(), mClickedUrl, null);
                                    handled = true;
                                    break;
                                case R.id.link_add_to_reading_list:
                                    Utils.addToReadingListAndFetch(mClickedUrl);
                                    handled = true;
                                    break;
                                case R.id.link_open_in_browser:
                                    Intent browsableIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickedUrl));
                                    browsableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(browsableIntent);
                                    handled = true;
                                    break;
                            }
                            return handled;
                        }
                    });
                    popupMenu.show();
                } catch (MalformedURLException exception) {
                    // Still marks a link click, so the delayed tap handler does not toggle the
                    // settings.
                    mUrlWasClicked = true;
                    Toast.makeText(MyApplication.getAppContext(), "Can't open this link, sorry :(", Toast.LENGTH_SHORT).show();
                }

                // Returning true always keeps the WebView from navigating itself.
                return true;
            }
        });

        loadWebView(doc, true);
    }

    private void loadWebView(Document document, boolean needShowProgress) {
        mWebView.clearCache(true);
        String baseUrl = "";
        try {
            baseUrl = "http://" + new URL(mArticle.getUrl()).getHost();
        } catch (MalformedURLException ignored) {
        }
        mIsRendered = false;
        // Serializes the jsoup document as it stands, including src changes and removals made so
        // far.
        mWebView.loadDataWithBaseURL(baseUrl, document.toString(), "text/html", "UTF-8", "");
    }

    private boolean mUrlWasClicked;

    private void showProgres() {
        // Hides the article and shows progress until the picture listener reveals the page again.
        mScroll.setVisibility(View.INVISIBLE);
        mStateView.showProgress();
    }

    private void loadImage(MyImageTarget target) {
        String url = target.mImageElement.attr("my-own-ar-src");

        if (!TextUtils.isEmpty(url)) {
            Context applicationContext = MyApplication.getAppContext();
            OfflineArticleHandler offlineArticleHandler = OfflineArticleHandler.getInstance(applicationContext);


            // Files are named by the String hashCode of the article URL and of the image URL, the
            // same key changeSrcPath uses.
            File imageFile = offlineArticleHandler.getFile(String.valueOf(mArticle.getUrl().hashCode()), String.valueOf(url.hashCode()), false);
            if (imageFile.exists()) {
                // An image already on disk is pointed at its file and counted down at once,
                // without a network load.
                changeSrcPath(target.mImageElement, url);
                saveDocIfAllImagesProcessed(target);
            } else {
                Picasso.with(MyApplication.getAppContext()).load(url).into(target);
            }
        } else {
            saveDocIfAllImagesProcessed(target);
        }
    }

    /**
     * Two targets are equal when their image URLs are equal, which is what makes the targets set
     * collapse duplicate URLs.
     */
    class MyImageTarget implements Target {
        String mArticleUrl;
        String mImageUrl;
        Element mImageElement;

        public MyImageTarget(String imageUrl, String articleUrl, Element newElement) {
            mArticleUrl = articleUrl;
            mImageUrl = imageUrl;
            mImageElement = newElement;
        }

        @Override
        public void onBitmapLoaded(Bitmap original, Picasso.LoadedFrom from) {
            int originalWidth = original.getWidth();

            // Images narrower than 200 or shorter than 150 pixels are dropped from the page and
            // the document.
            if (original.getWidth() >= 200 &&
                    original.getHeight() >= 150) {
                int newHeight = Utils.calculateNewHeight(originalWidth, original.getHeight());
                int layoutWidth = getScreenShortestSide();

                // Only images wider than the shortest screen side are scaled to that width; a
                // 1600-wide image on a 1080 side becomes 1080 wide.
                Bitmap possiblyScaled = originalWidth > layoutWidth
                        ? Bitmap.createScaledBitmap(original, layoutWidth, newHeight, false)
                        : original;
                // changeSrcPath only computes the path; saveImage below writes the file there.
                changeSrcPath(mImageElement, mImageUrl);

                OfflineArticleHandler.getInstance(getContext()).saveImage(mArticle.getUrl(), mImageUrl, possiblyScaled, true);
            } else {
                removeImageElement(true);
            }

            saveDocIfAllImagesProcessed(this);
        }

        public void removeImageElement(boolean needRemoveFromDocument) {
            // Escaped because the class name is inserted into single-quoted JavaScript strings.
            String className = escapeJsString(mImageElement.className());

            // getElementsByClassName returns a live collection that shrinks as nodes are removed,
            // so the indexed loop skips some entries; the outer while repeats until none are left.
            String javaScriptInjection = String.format(
                    "javascript:(function() {" +
                            "var ImageElements;" +
                            "while (document.getElementsByClassName('%s').length > 0){" +
                            "ImageElements = document.getElementsByClassName('%s');" +
                            "for (var i = 0; i < ImageElements.length; i++) {" +
                            "    ImageElements[i].parentNode.removeChild(ImageElements[i]);" +
                            "}" +
                            "}" +
                            "})()", className, className);

            mWebView.loadUrl(javaScriptInjection);
            // When true, the images are also removed from the jsoup document so the saved HTML
            // leaves them out; on a failed load only the page changes.
            if (needRemoveFromDocument) {
                mArticle.getDocument().getElementsByAttributeValue("my-own-ar-src", mImageUrl).remove();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            removeImageElement(false);
            // A failed image still counts down, so the HTML is saved even when some images never
            // load.
            saveDocIfAllImagesProcessed(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public boolean equals(Object o) {
            // Comparing exact classes keeps subclasses from being equal to a target.
            if (o == null || o.getClass() != MyImageTarget.class)
                return false;

            MyImageTarget that = (MyImageTarget) o;

            return mImageUrl.equals(that.mImageUrl);

        }

        @Override
        public int hashCode() {
            return mImageUrl.hashCode();
        }
    }


    private void changeSrcPath(Element imageElement, String imageUrl) {
        // The path must match the one used in loadImage and saveImage, both keyed by the two hash
        // codes.
        File savedImage = OfflineArticleHandler.getInstance(getContext()).getFile(String.valueOf(mArticle.getUrl().hashCode()), String.valueOf(imageUrl.hashCode()), false);
        String pathToImage = savedImage.getPath();
        imageElement.attr("src", "file://" + pathToImage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageSaved(ImageSavedEvent event) {
        // Elements are matched by a class equal to the String hashCode of the image URL, and their
        // src is set to the saved path.
        String id = String.valueOf(event.getUrl().hashCode());
        final String javaScriptInjection = String.format(
                "javascript:(function() {" +
                        "var imageElements;" +
                        "imageElements = document.getElementsByClassName('%s');" +
                        "for (var i = 0; i < imageElements.length; i++) {" +
                        "    imageElements[i].setAttribute('src', '%s');" +
                        "}" +
                        "})()", escapeJsString(id), escapeJsString(event.getPath()));
        mWebView.loadUrl(javaScriptInjection);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void saveDocIfAllImagesProcessed(MyImageTarget target) {
        // Each unique target calls this once; the HTML is saved only when the count reaches
        // exactly 0, and later calls go below 0 without saving again.
        targetCounter--;
        if (targetCounter == 0) {
            OfflineArticleHandler.getInstance(getContext()).saveHtml(mArticle.getUrl(), mArticle.getDocument(), false);
        }
    }

    @Subscribe
    public void onThemeChanged(ThemeChangedEvent event) {
        // Only saves the scroll position; the restyle itself happens in the other style events.
        saveScrollPosition();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Follows a URL change so that later events carrying the new URL still match this
        // fragment.
        if (mInitialUrl.equals(event.getOldUrl())) {
            mInitialUrl = event.getNewUrl();
        }
    }
}
