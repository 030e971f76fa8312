/*
 * Loads an article for a ReaderFragment off the main thread and hands the outcome back on the main
 * looper. Construction starts a FetchArticleTask at once on AsyncTask's thread pool; it tries a
 * saved article first, otherwise fetches the HTML, stores raw and parsed copies and runs
 * ArticleFinder. Success reaches ReaderFragment.onProcessed, a response error reaches
 * ReaderFragment.onError, and every other outcome posts OnNotRecognizedEvent, which ReaderActivity
 * answers by switching to the web reader.
 */
package com.mirero.articlereader.ui.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mirero.articlereader.data.ArticleProcessor;
import com.mirero.articlereader.events.OnNotRecognizedEvent;
import com.mirero.articlereader.model.Article;
import com.mirero.articlereader.parser.ArticleFinder;
import com.mirero.articlereader.service.OnStringListener;
import com.mirero.articlereader.util.OfflineArticleHandler;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.nodes.Document;

class ReaderViewPresenter {

    private static final String TAG = "ReaderViewPresenter";
    private static final int ERROR_CODE_EXCEPTION = 0;
    private static final int ERROR_CODE_RESPONSE_ERROR = 1;

    private FetchArticleTask mFetchArticleTask;

    ReaderViewPresenter(ReaderFragment readerFragment, String url, Context context) {
        fetch(readerFragment, url, context);
    }


    private void fetch(ReaderFragment readerFragment, String url, Context context) {
        mFetchArticleTask = new FetchArticleTask(url, readerFragment, context);
        mFetchArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void reloading() {
        // Starts a new task with the previous task's link and whatever fragment and context its
        // weak references still hold.
        fetch(mFetchArticleTask.mRefReaderFragment.get(), mFetchArticleTask.mUrl, mFetchArticleTask.mRefContext.get());
    }

    private static void onError(ReaderFragment readerFragment) {
        if (readerFragment != null)
            new Handler(Looper.getMainLooper()).post(readerFragment::onError);
    }

    private static void onNotRecognize() {
        EventBus.getDefault().post(new OnNotRecognizedEvent());
    }

    private static class FetchArticleTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak references keep the running task from holding the fragment and context alive; a
         * cleared one makes the task report not recognized.
         */
        private final WeakReference<Context> mRefContext;
        private final String mUrl;
        private final WeakReference<ReaderFragment> mRefReaderFragment;

        FetchArticleTask(String url, ReaderFragment readerFragment, Context context) {
            mRefContext = new WeakReference<>(context);
            mUrl = url;
            mRefReaderFragment = new WeakReference<>(readerFragment);
        }


        @Override
        protected Void doInBackground(Void... voids) {
            ArticleProcessor articleProcessor = null;
            Article article = null;
            // If the context is gone, no processor is made and post(null) reports not recognized.
            if (mRefContext.get() != null) {
                articleProcessor = new ArticleProcessor(mUrl, mRefContext.get());
                article = articleProcessor.getSavedArticle(mRefContext.get());
            }
            if (article != null)
                post(article);
            else {
                if (articleProcessor != null)
                    articleProcessor.fetchHtml(new OnStringListener() {
                        @Override
                        public void onStringFetched(Document document, String url) {
                            // The raw HTML is stored for every fetched page, before the length
                            // check.
                            OfflineArticleHandler.getInstance(mRefContext.get()).saveRawHtmlOnThisThread(mUrl, document.toString(), false);
                            // Pages with 500 characters of text or fewer are treated as not an
                            // article; longer ones get their parsed copy stored and are run
                            // through ArticleFinder.
                            if (document.text().length() > 500) {
                                OfflineArticleHandler.getInstance(mRefContext.get()).saveParsedHtmlOnThisThread(mUrl, document, false);
                                post(ArticleFinder.findArticle(document.toString(), mUrl, mRefContext.get()));
                            } else
                                post(null);
                        }

                        @Override
                        public void onStringFailed(String message, int errorCode) {
                            // Only a response error goes to the fragment's error view; an
                            // exception or any other code falls back to not recognized.
                            switch (errorCode) {
                                case ERROR_CODE_EXCEPTION:
                                    onNotRecognize();
                                    break;
                                case ERROR_CODE_RESPONSE_ERROR:
                                    onError(mRefReaderFragment.get());
                                    break;
                                default:
                                    onNotRecognize();
                                    break;
                            }
                        }
                    }, mRefContext.get());
                else
                    post(null);
            }
            return null;
        }

        private void post(final Article article) {
            // Runs on the main looper; a null article or a fragment that no longer exists both end
            // in OnNotRecognizedEvent.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (article != null && mRefReaderFragment.get() != null)
                    mRefReaderFragment.get().onProcessed(article);
                else
                    onNotRecognize();
            });

        }


    }


}
