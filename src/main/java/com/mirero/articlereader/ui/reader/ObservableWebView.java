/*
 * WebView that reports scroll changes to an optional listener. It also calls a loading listener
 * once, when a page loaded through loadData or loadDataWithBaseURL has finished and has drawn
 * content. Both listeners may be null.
 */
package com.mirero.articlereader.ui.reader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    private LoadingListener mLoadingListener;
    private ScrollListener mScrollListener;

    /**
     * Keeps onLoadingFinished to one call per load. Only loadData and loadDataWithBaseURL clear
     * it.
     */
    private boolean mIsRendered = false;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.mScrollListener = scrollListener;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.mLoadingListener = loadingListener;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A redraw counts as rendered only when progress has reached 100 and content height is
        // above zero. The flag is set even when no listener is attached.
        if (!mIsRendered && getContentHeight() > 0 && getProgress() == 100) {
            mIsRendered = true;
            if (mLoadingListener != null) {
                mLoadingListener.onLoadingFinished();
            }
        }
    }

    @Override
    public void loadDataWithBaseURL(@Nullable String baseUrl, String data, @Nullable String mimeType, @Nullable String encoding, @Nullable String historyUrl) {
        resetRenderedFlag();
        // The flag is reset before loading, so a redraw of the old page cannot end the new load
        // early.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadData(String data, @Nullable String mimeType, @Nullable String encoding) {
        resetRenderedFlag();
        super.loadData(data, mimeType, encoding);
    }

    private void resetRenderedFlag() {
        mIsRendered = false;
    }

    interface ScrollListener {

        void onScroll(int l, int t, int oldl, int oldt);
    }

    interface LoadingListener {
        void onLoadingFinished();
    }
}
