package com.mirero.articlereader.ui.webviewreader;

import android.content.MutableContextWrapper;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.FileLoader;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.LinkMenuItemClickListener;
import com.mirero.articlereader.ui.widgets.StateView;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WebReaderFragment extends Fragment {
    private static final String ARG_URL = "arg_url";
    private static final String TAG = WebReaderFragment.class.getSimpleName();
    private WebView mWebView;
    private StateView mStateView;
    private String mUrl;
    private String mLastUrlLoadInitiated;
    private OriginalViewWebClient mWebViewClient;
    private boolean mIsAfterError = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mWebView across configuration changes, which is why
        // onCreateView reuses it instead of inflating a new one.
        setRetainInstance(true);
        mUrl = getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views' context can move to a later activity, since the retained WebView outlives
        // this one.
        View root = inflater.cloneInContext(new MutableContextWrapper(getActivity())).inflate(R.layout.fragment_web_view_reader, container, false);
        ViewGroup webViewContainer = root.findViewById(R.id.fragment_web_view_container);
        mStateView = root.findViewById(R.id.web_view_fragment_stateview);
        mStateView.showProgress();

        // On recreation the retained WebView still belongs to the old layout. It is detached and
        // moved into the new container, and all other children of the old parent are removed too.
        // Its context moves to the new activity.
        if (mWebView == null) {
            mWebView = root.findViewById(R.id.fragment_reader_webview);
            setWebView(root);
        } else {
            ((MutableContextWrapper) mWebView.getContext()).setBaseContext(getActivity());
            ((ViewGroup) mWebView.getParent()).removeAllViews();
            webViewContainer.addView(mWebView);
        }

        // This runs on every onCreateView, so a reused WebView reloads mUrl.
        mWebView.loadUrl(mUrl);
        return root;
    }

    private void setWebView(View root) {
        mWebView = root.findViewById(R.id.web_view_fragment_webview);
        // Kept invisible behind the progress state until the first picture is drawn.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                // The link handler is installed only after something has been drawn. Redirects
                // during the first load therefore navigate normally, and later link taps go to the
                // popup. mIsAfterError is cleared after every picture.
                String currentUrl = mWebView.getUrl();
                if (currentUrl != null) {
                    // After a lookup error, only a picture for mLastUrlLoadInitiated may reveal
                    // the WebView.
                    if (!mIsAfterError || currentUrl.equals(mLastUrlLoadInitiated)) {
                        showWebView();
                        mWebViewClient.setUrlLoadingHandler(new UrlLoadingHandler());
                    }
                }
                mIsAfterError = false;
            }
        });

        mWebViewClient = new OriginalViewWebClient();
        mWebView.setWebViewClient(mWebViewClient);
    }

    // catch network errors and show status on ui
    private void handleWebViewError(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                mIsAfterError = true;
                // data URLs are skipped, so a failure inside offline content does not trigger
                // another offline load.
                final String currentUrl = mWebView.getUrl();
                // do not let links to data and other "internal" links, they should not appear here
                // anyway
                if (currentUrl.startsWith("data")) {
                    return;
                }
                // try to get offline saved html
                String html = OfflineArticleHandler.getInstance(getContext()).readRawSavedHtml(mUrl);
                // disable to show neat "Javascript is disabled" on offline saved page to hide
                // ugly javascript
                mWebView.getSettings().setJavaScriptEnabled(false);
                if (html != null) {
                    mLastUrlLoadInitiated = "data:text/html;charset=utf-8;base64,";
                    // mUrl is the base URL, so relative resources resolve against the original
                    // address and pass through shouldInterceptRequest.
                    mWebView.loadDataWithBaseURL(mUrl, html,
                            "text/html",
                            "UTF-8", "");
                } else {
                    mStateView.showError();
                }
                break;
            // This only shows a toast; the state view keeps whatever it showed.
            case WebViewClient.ERROR_UNKNOWN:
                Utils.showToast(getString(R.string.error_message_nothing_to_show), Toast.LENGTH_SHORT, getContext());
                break;
            default:
                break;
        }
    }

    public static WebReaderFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        WebReaderFragment fragment = new WebReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showWebView() {
        mStateView.hide();
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only when the fragment is finally destroyed,
        // not on rotation.
        mWebView.stopLoading();
        super.onDestroy();
    }

    // helper class to load some html resources of page via older and reliably way,
    // just to have some files relative to url to work with them later
    private class OriginalViewWebClient extends WebViewClient {

        private UrlLoadingHandler mUrlLoadingHandler;
        /**
         * mUrl is already set here, since the client is created from onCreateView, after onCreate.
         */
        private FileLoader mFileLoader = new FileLoader(mUrl, getContext());

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest
                request, WebResourceError error) {
            // On M and later this overload also fires for subresource failures, which leave the
            // page as it is. The version checks in both overloads make each failure reach
            // handleWebViewError only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame())
                    handleWebViewError(error.getErrorCode());
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String
                description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleWebViewError(errorCode);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mIsAfterError = false;
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // serve images through the file loader
            String imageMimeType = Utils.containImageExtension(url, false);
            if (imageMimeType != null) {
                // On IOException, including a missing file, control falls through to the CSS check
                // and finally to a normal network load.
                try { // try load saved image
                    File img = mFileLoader.fetchImage(url, getContext());
                    return new WebResourceResponse(imageMimeType, "", new FileInputStream(img));
                } catch (IOException e) {
                }
            }

            // serve css resources through the file loader
            if (url.contains(".css")) {
                try {
                    File cssFile = mFileLoader.fetchCss(url);
                    FileInputStream cssStream = new FileInputStream(cssFile);
                    return new WebResourceResponse("text/css", "UTF-8", cssStream);
                } catch (IOException ignored) {
                }
            }

            // Returning null lets the WebView fetch the resource itself.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mUrlLoadingHandler != null) {
                // Returning true cancels the navigation in the WebView and shows the link menu
                // instead.
                return mUrlLoadingHandler.onUrlLoading(url);
            }
            return false;
        }

        public void setUrlLoadingHandler(UrlLoadingHandler handler) {
            mUrlLoadingHandler = handler;
        }
    }

    // helper class to show popup menu on link clicks from page
    private class UrlLoadingHandler  {

        boolean onUrlLoading(String url){
            // When detached, returning false lets the WebView navigate itself.
            if(getView() == null || getContext() == null)
                return false;

            PopupMenu popup = new PopupMenu(getContext(), getView()
                    .findViewById(R.id.web_reader_anchor_popup));
            popup.inflate(R.menu.link_webview);
            popup.setOnMenuItemClickListener(new LinkMenuItemClickListener(getActivity(), url));
            popup.show();
            return true;
        }
    }

    public void saveFetchedByWebViewHtml() {
        // Stopping first keeps the snapshot from changing mid-load.
        mWebView.stopLoading();
        mWebView.evaluateJavascript("(function(){return document.documentElement.outerHTML})();", s -> {
            if (s == null) {
                //cancel save
                return;
            }
            Properties escaped = new Properties();
            try {
                // hacky method to unescape the string returned by javascript
                escaped.load(new StringReader("key=" + s));
                String unescaped = escaped.getProperty("key");

                // update favicon and title in history
                Document doc = Jsoup.parse(unescaped);
                String faviconFetched = Utils.getFavicon(doc, mUrl);
                String titleFetched = doc.title();
                History.getInstance(getContext()).updateItemFaviconAndTitle(
                        mUrl, faviconFetched, titleFetched);

                // try to save page to device storage
                OfflineArticleHandler.getInstance(getContext()).saveRawHtmlOnThisThread(
                        mUrl, unescaped, false);

            } catch (Exception e) {
                // failed do nothing
            }
        });
    }
}
