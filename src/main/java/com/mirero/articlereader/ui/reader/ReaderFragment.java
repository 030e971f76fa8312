/*
 * Shows one extracted article in a WebView that the retained fragment keeps across configuration
 * changes, styling it through CSS classes on a jsoup Document before loading it as HTML. An
 * article arrives through onProcessed or onArticleComposed, and is rendered once the view exists,
 * with stored highlights merged into the document first. The reading position is saved to History
 * as the index of the first element at the top of the screen plus a fraction of that element's
 * height, and restored after each page load. EventBus events, received between onStart and onStop,
 * restyle, reload, page, export or scroll the content. Two alternating touch listeners turn short
 * taps into content clicks, link taps open a popup menu, and find-in-page state is carried through
 * saved instance state.
 */
package com.mirero.articlereader.ui.reader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.ArticleProcessor;
import com.mirero.articlereader.data.FileLoader;
import com.mirero.articlereader.data.HighlightsUtil;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.ArticleComposedEvent;
import com.mirero.articlereader.events.CSSChangedEvent;
import com.mirero.articlereader.events.ChangeUrlEvent;
import com.mirero.articlereader.events.ErrorEvent;
import com.mirero.articlereader.events.ExportPdfEvent;
import com.mirero.articlereader.events.ImageSavedEvent;
import com.mirero.articlereader.events.OnNotRecognizedEvent;
import com.mirero.articlereader.events.OnVolumeKeyEvent;
import com.mirero.articlereader.events.ThemeChangedEvent;
import com.mirero.articlereader.events.ViewStyleChangedEvent;
import com.mirero.articlereader.model.Article;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.LinkMenuItemClickListener;
import com.mirero.articlereader.ui.UiVisibilityHandler;
import com.mirero.articlereader.ui.widgets.FindTextView;
import com.mirero.articlereader.ui.widgets.StateView;
import com.mirero.articlereader.util.PdfExporter;
import com.mirero.articlereader.util.Utils;
import com.mirero.articlereader.util.ViewSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.nodes.Document;

/**
 * Receives processed articles through OnArticleProcessedListener, whose two callbacks lead to
 * either rendering or an error or not-article state.
 */
public class ReaderFragment extends Fragment implements ArticleProcessor.OnArticleProcessedListener {
    private static final String TAG = "ReaderFragment";

    /**
     * This script is used to get all elements from HTML document and calculate their position relative to a top of screen.
     */
    public static final String SCRIPT_SAVE_SCROLL_POSITION = "(function() { var str = '';var ycoords = new Array();" +
            "var ImageElements;ImageElements = document.body.getElementsByTagName('*');" +
            "for (var i = 0; i < ImageElements.length; i++) {var rect = ImageElements[i].getBoundingClientRect();str =  str + " +
            "rect.top + '__' + rect.bottom + '    ' ;}return (str); })();";

    /**
     * Argument key that newInstance writes and onCreate reads to get the article URL.
     */
    public static final String ARG_INITIAL_URL = "initialUrl";

    /**
     * Bundle keys that onSaveInstanceState writes only while a search query is set, and
     * onViewCreated reads back.
     */
    public static final String STATE_ACTIVE_MATCH = "active_matches";
    public static final String STATE_MATCHES_FOUND = "matches_found";
    public static final String STATE_SEARCH_QUERY = "search_query";
    private View mBackground = null;
    private ViewSettings mSettings;
    private ObservableWebView mWebView;
    private StateView mStateView = null;
    private FindTextView mFindTextView;

    private OnContentClickListener mOnContentClickListener;
    private UiVisibilityHandler mUiVisibilityHandler;
    private Article mArticle = null;
    private ReaderViewPresenter mPresenter;
    private Handler mHandler;

    /**
     * Set when the WebView hands a link tap to onLinkInWebViewClicked, so that the delayed tap
     * handler swallows the same touch instead of reporting a content click.
     */
    private boolean mUrlWasClicked;
    private String mClickedUrl = null;
    /**
     * Written by the saveScrollPosition callback: the index, in document order of all body
     * elements, of the last element whose top is at or above the screen top, or -1 when none is.
     */
    private int mIndexOfFirstVisibleElement = 0;
    /**
     * Fraction of the first visible element's height that lies above the screen top; it keeps its
     * last value when no element qualifies.
     */
    private float offset = 0;

    private HistoryItem mHistoryItem;
    private String mUrl;
    private String mSearchQuery;

    private View mScrollToTopButton;
    private int mMatchesFound;
    private int mActiveMatchIndex;
    /**
     * Display density, used to convert CSS pixels reported by page scripts into the device pixels
     * that WebView scrolling uses.
     */
    private float mDensityMultiplier;
    /**
     * Reset in onCreateView and set by renderArticleWeb, so an article that arrives while a view
     * exists is rendered at most once per view.
     */
    private boolean mIsRenderInitiated;

    /**
     * One-shot listeners queued by loadWebView(listener); the main loading listener runs each once
     * after the next finished load and removes it, and the concurrent queue allows that removal
     * while iterating.
     */
    private ConcurrentLinkedQueue<ObservableWebView.LoadingListener> mTmpLoadingListeners
            = new ConcurrentLinkedQueue<>();

    public static final String EVENT_ARTICLE_IS_SHOWING = "article_is_showing";
    public static final String EVENT_ARTICLE_NOT_RECOGNIZED = "article_not_recognized";

    /**
     * A pipe-joined set of MIME patterns, passed as the type when sharing the exported PDF.
     */
    public static final String MIME_PDF = "text/*|application/pdf|image/*";

    /**
     * True only when a history entry exists and has at least one stored highlight.
     */
    public boolean hasHighlights() {
        return mHistoryItem != null && !mHistoryItem.getHighlights().isEmpty();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onCreate runs once and fields such as
        // the WebView and the article carry over to the next view hierarchy.
        setRetainInstance(true);

        mSettings = ViewSettings.getInstance(getContext());
        mDensityMultiplier = getResources().getDisplayMetrics().density;

        mHandler = new Handler();

        // With no arguments the URL stays null, and the history lookup below receives null.
        mUrl = getArguments() != null ? getArguments().getString(ARG_INITIAL_URL) : null;
        initHistoryItemFromDB();
    }

    /**
     * Loads the history entry for the current URL and, when one exists, marks it read and writes
     * that back to the database.
     */
    public void initHistoryItemFromDB(){
        mHistoryItem = History.getInstance(getContext()).getItemByUrl(mUrl);
        if (mHistoryItem != null) {
            mHistoryItem.setRead(true);
            //update in db
            History.getInstance(getContext()).updateHistory(mHistoryItem);
        }
    }

    /**
     * Marks the given entry read in memory only; unlike initHistoryItemFromDB, it does not write
     * to History here.
     */
    public void setHistoryItem(@NonNull HistoryItem item) {
        mHistoryItem = item;
        mHistoryItem.setRead(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new presenter is made for each view, with the current URL, which onUrlChanged may
        // already have changed.
        mPresenter = new ReaderViewPresenter(this, mUrl, getContext());

        if (null != savedInstanceState) {
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);

            // onCreateView has already set mFindTextView, so the search bar and its match counter
            // can be restored here from the saved counts.
            if (mSearchQuery != null) {//If find-in-page was active when config change
                mFindTextView.setVisibility(View.VISIBLE);

                mFindTextView.setText(mSearchQuery, false);

                mMatchesFound = savedInstanceState.getInt(STATE_MATCHES_FOUND);
                mActiveMatchIndex = savedInstanceState.getInt(STATE_ACTIVE_MATCH);

                mFindTextView.setMatchesViewCount(mMatchesFound, mActiveMatchIndex);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The views' context can move to a later activity, since the retained WebView outlives
        // this one.
        View v = inflater.cloneInContext(new MutableContextWrapper(getActivity())).inflate(R.layout.fragment_reader, container, false);
        ViewGroup holder = (ViewGroup) v.findViewById(R.id.fragment_reader_web_view_container);
        mIsRenderInitiated = false;
        mStateView = (StateView) v.findViewById(R.id.status_state_view);
        if (null == mArticle) {
            mStateView.showProgress();
        }
        mScrollToTopButton = v.findViewById(R.id.fragment_reader_to_top_button);
        // Because the instance is retained, the WebView and its loaded page outlive the view
        // hierarchy. On recreation it is detached from its old parent and added to the new
        // container instead of being rebuilt, and its context moves to the new activity.
        if (mWebView == null) {
            mWebView = (ObservableWebView) v.findViewById(R.id.fragment_reader_webview);
            setWebView();
        } else {
            ((MutableContextWrapper) mWebView.getContext()).setBaseContext(getActivity());
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            // Empties the WebView's old container so it has no parent before being added to the
            // new holder, since a view can have only one parent.
            parent.removeAllViews();
            holder.addView(mWebView);
        }
        mBackground = v.findViewById(R.id.reader_fragment_background);
        setBackground();
        setFindTextView(v);
        return v;
    }

    public void setFindTextView(View view) {
        mFindTextView = (FindTextView) view.findViewById(R.id.fragment_reader_find_view);
        // Closing clears the query and counts, so onSaveInstanceState stores nothing; each text
        // change starts a new search over the whole page.
        mFindTextView.setListener(new FindTextView.OnFindTextViewListener() {
            @Override
            public void onCloseClick() {
                mSearchQuery = null;
                mMatchesFound = 0;
                mActiveMatchIndex = 0;
                stopFindText();
            }

            @Override
            public void onNextClick() {
                findNext();
            }

            @Override
            public void onPrevClick() {
                findPrev();
            }

            @Override
            public void onTextChange(String s) {
                mSearchQuery = s;
                findText(mSearchQuery);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both callbacks are optional by type, but later code calls them without null checks, so
        // the host activity must implement both.
        if (context instanceof OnContentClickListener) {
            mOnContentClickListener = (OnContentClickListener) context;
        }

        if (context instanceof UiVisibilityHandler) {
            mUiVisibilityHandler = (UiVisibilityHandler) context;
        }
    }

    /**
     * Installed after a content click: the next touch event other than a press restores the tap
     * listener and reports another content click, so a tap toggles the host's UI back. Returning
     * false leaves scrolling to the WebView.
     */
    View.OnTouchListener mWebViewGestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                mWebView.setOnTouchListener(mWebViewOnTouchListener);
                mOnContentClickListener.onContentClick();
            }
            return false;
        }
    };

    /**
     * Runs the element-position script and stores the result through History.setScroll. The script
     * answers asynchronously, so the returned index is the field as left by an earlier callback,
     * and the new value is only set when the callback runs.
     */
    private int saveScrollPosition() {
        mWebView.evaluateJavascript(SCRIPT_SAVE_SCROLL_POSITION,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // An empty result, a JSON null or an empty quoted string means no elements
                        // were measured, and nothing is saved.
                        if (TextUtils.isEmpty(value) || value.equals("null") || value.equals("\"\"")) return;
                        // evaluateJavascript returns the string JSON-quoted, so the surrounding
                        // quotes are stripped before splitting into "top__bottom" pairs separated
                        // by four spaces; the trailing separator gives empty strings that split
                        // drops.
                        String yCoordinates = value.substring(1, value.length() - 1);
                        final String arr[] = yCoordinates.split("    ");
                        float elementTop = -1f;
                        float elementBottom = -1f;
                        mIndexOfFirstVisibleElement = -1;

                        // Walks elements in document order and keeps the last one whose top is at
                        // or above the screen top. For pairs -120/80, -50/10 and 30/200, indexes 0
                        // and 1 qualify, and index 2 stops the loop, leaving index 1 with top -50
                        // and height 60, so the offset is 50/60, about 0.83.
                        for (int i = 0; i < arr.length; i++) {
                            String[] coordinates = arr[i].split("__");
                            float top = Float.valueOf(coordinates[0]);
                            float bottom = Float.valueOf(coordinates[1]);
                            // An element that starts below the top ends the scan unless it lies
                            // entirely above the screen, which is skipped.
                            if (top <= 0) {
                                mIndexOfFirstVisibleElement = i;
                                elementTop = top;
                                elementBottom = bottom;
                            } else if (bottom < 0) {
                                continue;
                            } else {
                                break;
                            }
                        }

                        // If no element starts at or above the top, as at the top of the page, the
                        // index stays -1, so no position is restored, and with top and bottom at -1
                        // the height is 0 and the offset keeps its previous value.
                        float elementHeight = elementBottom - elementTop;
                        if (elementHeight > 0)
                            offset = Math.abs(elementTop) / elementHeight;
                        //setting first visible element index and relative position of text inside it
                        History.getInstance(getContext()).setScroll(mArticle.getUrl(),
                                mIndexOfFirstVisibleElement, offset);
                    }
                });
        // The value is returned before the callback above has run for this call.
        return mIndexOfFirstVisibleElement;
    }

    /**
     * Restores the position saved by saveScrollPosition, using the element index and the offset
     * within that element. An index past the document's elements, as when the page was fetched
     * again and has fewer, gives the top.
     */
    private void scrollToSavedPosition() {
        final int elementIndex = mHistoryItem.getElementIndex();
        final float elementOffset = mHistoryItem.getElementOffset();
        mWebView.evaluateJavascript("(function() { var str = '';" +
                        "var ImageElements;" +
                        "ImageElements = document.body.getElementsByTagName('*');" +
                        "if (!ImageElements[" + elementIndex + "]) return '0_0';" +
                        "var rect = ImageElements[" + elementIndex + "].getBoundingClientRect();" +
                        "str = rect.top + '_' + rect.bottom;" +
                        "return (str); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // A null result means the page is not ready to measure yet, so the lookup
                        // is retried.
                        if (value == null || value.equals("null")) {//View is not initialized yet. call async
                            retryToScrollToSavedPosition();
                            return;
                        }
                        // The quoted "top_bottom" result is unquoted and split; the element's top
                        // plus the saved fraction of its height gives the target. For top 300,
                        // bottom 500 and offset 0.25, the target is 350 CSS pixels, or 700 device
                        // pixels at density 2.
                        String yCoordinates = value.substring(1, value.length() - 1);
                        String[] coordinates = yCoordinates.split("_");
                        float top = Float.valueOf(coordinates[0]);
                        float bottom = Float.valueOf(coordinates[1]);
                        float height = bottom - top;
                        float offset = elementOffset;
                        float position = top + height * offset;
                        scrollToY(Math.round(position * mDensityMultiplier));
                    }
                });
    }

    /**
     * Retries after 10 ms, and only while the fragment still has a view, both when scheduling and
     * when the retry runs.
     */
    private void retryToScrollToSavedPosition() {
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null)
                        scrollToSavedPosition();
                }
            }, 10);
        }
    }

    /**
     * Scrolls WebView to a vertical position
     *
     * @param y position to be scrolled to (in pixels)
     */
    private void scrollToY(int y) {
        mWebView.scrollTo(0, y);
    }

    @Override
    public void onStart() {
        super.onStart();
        mUiVisibilityHandler.hideSystemUI();
        // Registration lasts from onStart to onStop, so events posted while the fragment is
        // stopped do not reach the subscribers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiVisibilityHandler.hideSystemUI();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        // With no article there is nothing loaded to measure or a URL to save against.
        if (mArticle != null) saveScrollPosition();
        super.onPause();
    }

    /**
     * A null article reports not-recognized to other subscribers. A document-less article shows
     * the not-article state with a report action. Otherwise the article is stored and rendered.
     */
    public void onArticleComposed(Article article) {
        if (article == null) {
            EventBus.getDefault().post(new OnNotRecognizedEvent());
            return;
        }
        // Only the first article is kept; later ones are ignored while one is set.
        if (null != mArticle) {
            return;
        }

        if (article.getDocument() == null) {
            Utils.logEvent(EVENT_ARTICLE_NOT_RECOGNIZED, getContext());
            mStateView.showNotArticle();
            mStateView.setOnClickListener(reportButtonListener);
            mUiVisibilityHandler.showSettings(false);
            // Removing the sticky event stops it from being delivered again when the fragment
            // registers with EventBus on its next start.
            EventBus.getDefault().removeStickyEvent(ArticleComposedEvent.class);
            mUiVisibilityHandler.hideSystemUI();
            return;
        }
        setModel(article);
        EventBus.getDefault().removeStickyEvent(ArticleComposedEvent.class);
        mUiVisibilityHandler.hideSettings();
        EventBus.getDefault().removeStickyEvent(ErrorEvent.class);
        // Without a view there is no WebView to load, and an article already rendered for this
        // view is not loaded again.
        if (getView() != null && !mIsRenderInitiated) {
            renderArticleWeb();
        }
    }

    public Article getModel() {
        return mArticle;
    }

    /**
     * The order matters: body classes are set and highlights merged into the jsoup Document before
     * it is serialized by loadWebView.
     */
    private void renderArticleWeb() {
        mIsRenderInitiated = true;
        Utils.logEvent(EVENT_ARTICLE_IS_SHOWING, getContext());
        updateDocumentCss();
        if (mHistoryItem != null && !mHistoryItem.getHighlights().isEmpty()) {
            applyHighlights();
        }
        loadWebView();
        mStateView.hide();
    }

    /**
     * Adds previously stored highlights to document. Must be called after document loading.
     */
    public void applyHighlights() {
        // Replaces the article's document with one that has every stored highlight applied.
        mArticle.setDocument(HighlightsUtil.processHighlights(mArticle.getDocument(),
                mHistoryItem.getHighlights()));
    }

    /**
     * Update document css (font and theme).
     */
    private void updateDocumentCss() {
        // Removes every body class, then adds the font-style class and the theme class from the
        // current settings, separated by a space.
        mArticle.getDocument().body().removeAttr("class");
        mArticle.getDocument().body().addClass(ViewSettings.getInstance(getContext()).getFontStyle().getStyleClass()
                + " "
                + ViewSettings.getInstance(getContext()).getTheme().getStyleClass());
    }

    public static ReaderFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_INITIAL_URL, url);

        ReaderFragment fragment = new ReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setModel(Article model) {
        mArticle = model;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Find state is saved only while a query is active, which onViewCreated relies on by
        // treating a missing query as no search.
        if (mSearchQuery != null) {
            outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
            outState.putInt(STATE_MATCHES_FOUND, mMatchesFound);
            outState.putInt(STATE_ACTIVE_MATCH, mActiveMatchIndex);
        }
    }

    /**
     * Changes the body class in the live page through a javascript: URL instead of reloading, so
     * the loaded page and its scroll state stay in place.
     */
    @Subscribe
    public void onViewStyleChanged(ViewStyleChangedEvent event) {
        saveScrollPosition();
        final String expression = String.format("javascript:(function() {" +
                        "document.getElementById('booooooody').className = '%s %s';" +
                        "})()",
                mSettings.getFontStyle().getStyleClass(),
                mSettings.getTheme().getStyleClass()
        );
        mWebView.loadUrl(expression);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCssChanged(CSSChangedEvent event) {
        // A fragment that shows an error or is still loading has no article to restyle.
        if (mArticle == null) return;
        // Saves the position first so that the loading listener can restore it after the full
        // reload below.
        saveScrollPosition();
        mWebView.clearCache(true);
        updateDocumentCss();
        loadWebView();
    }

    @Override
    public void onProcessed(Article article) {
        onArticleComposed(article);
    }

    /**
     * A retry tap shows progress and asks the presenter to load again. Bookmarked URLs get a
     * dedicated no-connection message instead of the generic error; the isAdded checks guard calls
     * that need an attached activity.
     */
    @Override
    public void onError() {
        if (isAdded()) {
            mUiVisibilityHandler.showSettings(false);
        }
        mStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateView.showProgress();
                mPresenter.reloading();
            }
        });
        if (History.getInstance(getContext()).isBookmarked(mUrl) && isAdded()) {
            String title = getString(R.string.no_connection);
            String subtitle = getString(R.string.had_no_connection_when_add_to_reading_lst);
            String buttonText = getString(R.string.try_load);

            mStateView.showState(title, subtitle, buttonText);
        } else
            mStateView.showError();
        if (isAdded()) {
            mUiVisibilityHandler.showSystemUi();
        }
    }

    View.OnClickListener reportButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.reportArticle(getActivity(), mUrl);
        }

    };

    private void setBackground() {
        if (mWebView != null) {
            mWebView.setBackgroundColor(
                    ViewSettings.getInstance(getContext()).getTheme().getBackgroundColor(getContext()));
        }
        mBackground.setBackgroundColor(ViewSettings.getInstance(getContext()).getTheme().getBackgroundColor(getContext()));

        // A tap on the background shows settings and system UI and swaps in the gesture listener,
        // so the next touch on the WebView toggles the UI back.
        mBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUiVisibilityHandler.showSettings(false);
                mUiVisibilityHandler.showSystemUi();
                mWebView.setOnTouchListener(mWebViewGestureListener);
            }
        });
    }

    /**
     * Default EventBus thread mode delivers on the posting thread; a volume-down key moves the
     * page down and any other key moves it up, each by half a page.
     */
    @Subscribe
    public void onVolumeKeyEvent(OnVolumeKeyEvent event) {
        if (event.getVolumeKey() == OnVolumeKeyEvent.VolumeKey.DOWN) {
            mWebView.pageDown(false);
        } else {
            mWebView.pageUp(false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        showProgress();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Starts with the tap-detecting listener; the two touch listeners then replace each other
        // as content clicks happen.
        mWebView.setOnTouchListener(mWebViewOnTouchListener);
        // Shows the scroll-to-top button when the viewport bottom is within 15 dp of the content
        // end. At density 2 with 1000 CSS px of content, the end is 2000 px, so scrollY 1200 plus
        // height 780 gives 1980, which passes the 1970 threshold.
        mWebView.setScrollListener((l, t, oldl, oldt) -> {
            float viewportBottom = mWebView.getScrollY() + mWebView.getMeasuredHeight();
            float contentBottom = mWebView.getContentHeight() * mDensityMultiplier;
            if (viewportBottom >= contentBottom - 15 * mDensityMultiplier) {
                setUpScrollTopButton();
            } else {
                mScrollToTopButton.setVisibility(View.INVISIBLE);
            }
        });
        // After each load, runs the queued one-shot listeners, schedules the saved-position
        // restore when History holds one, and hides the state view.
        mWebView.setLoadingListener(new ObservableWebView.LoadingListener() {
            @Override
            public void onLoadingFinished() {
                if (mTmpLoadingListeners != null) {
                    for (ObservableWebView.LoadingListener tmpLoadingListener : mTmpLoadingListeners) {
                        tmpLoadingListener.onLoadingFinished();
                        mTmpLoadingListeners.remove(tmpLoadingListener);
                    }
                }

                // The restore is posted rather than run inline, so it runs after the current
                // callback returns.
                if (mHistoryItem != null && mHistoryItem.getElementIndex() != History.NONE) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToSavedPosition();
                        }
                    }, 1);
                }

                mStateView.hide();
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            boolean mLoadingFinished;
            // Image loading preference and loader are read once, when the client is created for
            // this WebView.
            boolean mIsLoadingImagesOn = Utils.isImageLoadingOn(getContext());
            FileLoader mFileLoader = new FileLoader(mUrl, getContext());

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Handles requests that look like images by extension, or for which the loader
                // already has a local file; other requests fall through to normal loading.
                if (Utils.containImageExtension(url, false) != null ||
                        mFileLoader.isImageFileExists(url)) {
                    try {
                        InputStream imageStream;
                        Bitmap bitmap;
                        boolean isDownloaded = mFileLoader.isImageFileExists(url);
                        // With image loading off, an image not stored locally is replaced by the
                        // blank image instead of being fetched.
                        if (!mIsLoadingImagesOn && !isDownloaded && isAdded()) {
                            return getEmptyImageResponse();
                        }
                        if (isAdded()) {
                            File file = mFileLoader.fetchImage(url, getContext());
                            if (file.exists()) {
                                imageStream = new FileInputStream(file);
                                bitmap = BitmapFactory.decodeStream(imageStream);
                                imageStream.close();
                                // Images smaller than 200 by 150 pixels are replaced by the blank
                                // image; the file is reopened because the first stream was
                                // consumed by decoding.
                                if (bitmap.getWidth() >= 200 && bitmap.getHeight() >= 150) {
                                    InputStream inputStream = new FileInputStream(file);
                                    return new WebResourceResponse("image/png", "", inputStream);
                                }
                                // Any exception in fetching or decoding also yields the blank
                                // image instead of a failed request.
                                return getEmptyImageResponse();
                            }
                        }
                    } catch (Exception e) {
                        Utils.printErrorInLog(TAG, e);
                        return getEmptyImageResponse();
                    }
                }
                // Reached also when fetchImage returns a file that does not exist, leaving the
                // WebView to load the URL itself.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URL requests made during a page load keep default handling; once the page has
                // finished, each navigation is treated as a link tap.
                if (mLoadingFinished)
                    return onLinkInWebViewClicked(url);
                else
                    return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingFinished = true;
            }
        });

    }

    /**
     * Always returns true, so the WebView itself never follows a link: a parseable URL opens the
     * link popup, and an unparseable one shows a toast.
     */
    private boolean onLinkInWebViewClicked(String url) {
        try {
            new URL(url);
            mUrlWasClicked = true;
            mClickedUrl = url;
            if (getContext() != null && getView() != null) {
                PopupMenu popup = new PopupMenu(getContext(), getView().findViewById(R.id.reader_anchor_popup));
                popup.inflate(R.menu.link_webview);
                popup.setOnMenuItemClickListener(new LinkMenuItemClickListener(getActivity(), mClickedUrl));
                popup.show();
            }
            return true;
        } catch (MalformedURLException ex) {
            mUrlWasClicked = true;
            Toast.makeText(getContext(), getString(R.string.error_message_cannot_open_link), Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    private void setUpScrollTopButton() {
        mScrollToTopButton.setVisibility(View.VISIBLE);
        mScrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "scrollY",
                        mWebView.getScrollY(), 0);
                animator.setDuration(300).start();
            }
        });
    }

    /**
     * Treats an up event within 200 ms of the press and under 30 pixels of vertical travel as a
     * tap. Returning false keeps normal WebView scrolling and link handling.
     */
    private View.OnTouchListener mWebViewOnTouchListener = new View.OnTouchListener() {
        float mPreviousY;
        boolean mIsAfterScroll;
        long mTimeOfDown = Long.MAX_VALUE;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mTimeOfDown = System.currentTimeMillis();
                mPreviousY = motionEvent.getY();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mIsAfterScroll = (Math.abs(motionEvent.getY() - mPreviousY) > 30);
            }
            // Before any press, mTimeOfDown is Long.MAX_VALUE, so dt is negative.
            long dt = System.currentTimeMillis() - mTimeOfDown;
            //scroll not detected && time in threshold
            if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    && !mIsAfterScroll && dt < 200) {
                mIsAfterScroll = false;
                // The 100 ms delay lets a link tap from the same touch set mUrlWasClicked first;
                // in that case the flag is cleared and no content click is reported.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mUrlWasClicked) {
                            mUrlWasClicked = false;
                            return;
                        }
                        if (isAdded()) {
                            mOnContentClickListener.onContentClick();
                            mWebView.setOnTouchListener(mWebViewGestureListener);
                        }
                    }
                }, 100);
            }
            return false;
        }
    };

    /**
     * Queues a listener that runs once, after the load started here finishes.
     */
    public void loadWebView(ObservableWebView.LoadingListener listener) {
        mTmpLoadingListeners.add(listener);
        loadWebView();
    }

    public void loadWebView() {
        mWebView.clearCache(true);
        // The base URL is the article host over http, so relative resources in the document
        // resolve against that site; an unparseable article URL leaves the empty base.
        String url = "";
        try {
            url = "http://" + new URL(mArticle.getUrl()).getHost();
        } catch (MalformedURLException e) {
            //not url
        }
        // Clears the cache, disk files included, before each load; the jsoup Document is
        // serialized each time, so document changes made since the last load appear.
        mWebView.loadDataWithBaseURL(url, mArticle.getDocument().toString(), "text/html", StandardCharsets.UTF_8.name(), "");
    }

    public void showProgress() {
        if (mStateView != null)
            mStateView.showProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageSaved(ImageSavedEvent event) {
        // Only images belonging to this article trigger a reload; the URL may have been updated by
        // onUrlChanged.
        if (event.getArticleUrl().equals(mUrl)) {
            loadWebView();
        }
    }

    /**
     * Only records the position; restyling is left to the style and CSS events.
     */
    @Subscribe
    public void onThemeChanged(ThemeChangedEvent event) {
        saveScrollPosition();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUrlChanged(ChangeUrlEvent event) {
        // Follows a URL change for this article only; mUrl must be non-null here.
        if (mUrl.equals(event.getOldUrl())) {
            mUrl = event.getNewUrl();
        }
    }

    /**
     * Restores tap detection after the settings panel closes.
     */
    public void onSettingsFragmentHidden() {
        mWebView.setOnTouchListener(mWebViewOnTouchListener);
    }

    /**
     * Serves a bundled asset image in place of a skipped image, or null without a context or when
     * the asset cannot be opened.
     */
    private WebResourceResponse getEmptyImageResponse() {
        try {
            return getContext() != null ?
                    new WebResourceResponse("image/png", "", getContext().getAssets().open("empty" +
                            ".png"))
                    : null;
        } catch (IOException e) {
            Utils.printErrorInLog(TAG, e);
            return null;
        }
    }

    public void startFindText() {
        mFindTextView.setVisibility(View.VISIBLE);
        // The find listener keeps the match counter current while the user types or steps through
        // matches.
        mWebView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                onTextFound(activeMatchOrdinal, numberOfMatches);
            }
        });
        mUiVisibilityHandler.showSystemUi();
    }

    private void onTextFound(int activeMatchOrdinal, int numberOfMatches) {
        mFindTextView.setMatchesViewCount(numberOfMatches, activeMatchOrdinal);
        //save value!
        mMatchesFound = numberOfMatches;
        mActiveMatchIndex = activeMatchOrdinal;
    }

    private void findText(String searchQuery) {
        mWebView.findAllAsync(searchQuery);
        try {
            // Invokes setFindIsUp(true) by reflection when the method can be found; any failure is
            // ignored and the search still runs.
            Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
            m.invoke(mWebView, true);
        } catch (Throwable ignored) {
        }
    }

    public void stopFindText() {
        mFindTextView.setVisibility(View.GONE);
        // Removes match highlighting from the page along with hiding the bar.
        mWebView.clearMatches();
        mUiVisibilityHandler.hideSystemUI();
    }

    private void findPrev() {
        mWebView.findNext(false);
    }

    private void findNext() {
        mWebView.findNext(true);
    }

    public boolean isFindTextMode() {
        return mFindTextView.getVisibility() == View.VISIBLE;
    }

    @Subscribe
    public void onExportPdfEvent(ExportPdfEvent event) {
        // Uses the history entry's title both for the export and to locate the resulting file,
        // then shares that file with the PDF MIME string.
        PdfExporter.exportToPdf(mWebView, mHistoryItem.getTitle());
        File file = PdfExporter.getPdfFile(getContext(), mHistoryItem.getTitle());
        Utils.sendFile(getActivity(), file, MIME_PDF, getString(R.string.export_article_to_pdf));
    }

    /**
     * Highlights the currently selected text.
     * Must execute JavaScript asynchronously to retrieve a return result.
     */
    public void onNewHighlight() {
        // The selection text returns JSON-quoted; it becomes a new highlight, the position is
        // saved, and the page reloads with the updated document.
        mWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        applyNewHighlight(value.substring(1, value.length() - 1));
                        saveScrollPosition();
                        loadWebView();
                    }
                });
    }

    /**
     * Apply new highlight and add it to HistoryItem (if it is not already exists).
     *
     * @param highlight - new selected text
     */
    public void applyNewHighlight(String highlight) {
        // Does nothing when there is no history entry or the text is already highlighted;
        // otherwise stores the text, persists the entry, and reprocesses the document with all
        // highlights.
        if (mHistoryItem != null && !mHistoryItem.getHighlights().contains(highlight)) {
            mHistoryItem.addHighlight(highlight);
            Document newContent = HighlightsUtil.processHighlights(mArticle.getDocument(), mHistoryItem.getHighlights());
            History.getInstance(getContext()).updateHistory(mHistoryItem);
            mArticle.setDocument(newContent);
        }
    }

    /**
     * Scrolls to a specific text and clears matches after search is finished.
     *
     * @param text text to scroll to
     */
    public void scrollToHighlight(String text) {
        // Replaces any find-in-page listener with a one-shot one: the search scrolls to the first
        // match, then, when counting ends, the match highlighting and the listener are both
        // removed.
        mWebView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                                             boolean isDoneCounting) {
                if (isDoneCounting) {
                    mWebView.clearMatches();
                    mWebView.setFindListener(null);
                }
            }
        });

        mWebView.findAllAsync(text);
    }
}
