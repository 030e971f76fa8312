/*
 * Saves articles for offline reading, one URL at a time. Each start command queues a URL in
 * urlToSave; startFetching launches a single FetchThread for the oldest queued URL, which builds
 * an ArticleProcessor and fetches HTML either directly or through a WebView. Results arrive
 * through the OnStringListener callbacks: a document updates History with title and favicon, then
 * a second thread fetches images and saves the raw HTML. Every path ends in onSaved, which
 * dequeues the URL and either starts the next fetch or stops the service. The foreground
 * notification shows the URL being handled.
 */
package com.mirero.articlereader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.ArticleProcessor;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jsoup.nodes.Document;

public class SaveArticleService extends Service implements OnStringListener {

    private static final String TAG = "SaveArticleService";
    /**
     * The same ID is reused by every startForeground call, so each call replaces the notification
     * text instead of adding another notification.
     */
    public static final int NOTIF_ID = 343;
    public static final String CHANNEL_ID = "chanel";
    /**
     * FIFO queue of pending URLs; it is concurrent because onStartCommand adds on the main thread
     * while onSaved removes from worker threads.
     */
    private ConcurrentLinkedQueue<String> urlToSave = new ConcurrentLinkedQueue<>();
    /**
     * Processor of the most recent fetch, overwritten by each FetchThread.
     */
    private ArticleProcessor mArticleProcessor;
    /**
     * Non-null while a fetch is running; startFetching uses it as the guard that keeps fetches to
     * one at a time, and onSaved clears it.
     */
    private FetchThread mFetchThread;

    public SaveArticleService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URL comes from EXTRA_TEXT as set by newIntent; START_NOT_STICKY means the service is
        // not restarted with a null intent after being killed.
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        urlToSave.add(url);
        // The notification shows the newest URL at once, even while an older fetch runs;
        // startFetching switches it back to the URL it actually starts.
        startForeground(url);
        startFetching();
        return START_NOT_STICKY;
    }

    /**
     * Synchronized so the main thread and a worker calling through onSaved cannot both see no
     * running thread and start two fetches. Example: with queue [a, b] and a running, nothing
     * happens; once a is saved the queue is [b], and b starts.
     */
    private synchronized void startFetching() {
        String[] urls = new String[urlToSave.size()];
        urlToSave.toArray(urls);
        if (mFetchThread == null && urls.length > 0) {
            String url = urls[0];
            startForeground(url);
            mFetchThread = new FetchThread(url);
            mFetchThread.setPriority(Thread.MAX_PRIORITY);
            mFetchThread.start();
        }
    }

    private void startForeground(String url) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0);
        Notification notification = buildForegroundNotification(url, pendingIntent);
        startForeground(NOTIF_ID, notification);
    }

    private void onSaved(String url) {
        // Removes one equal entry, so a URL queued twice is fetched twice.
        urlToSave.remove(url);
        mFetchThread = null;
        if (urlToSave.size() == 0) {
            // Posted to the main looper because onSaved runs on a fetch or save thread.
            new Handler(Looper.getMainLooper()).post(() -> stopForeground(true));
            stopSelf();
        } else {
            startFetching();
        }
    }

    public static Intent newIntent(String url, Context context) {
        Intent intent = new Intent(context, SaveArticleService.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    private Notification buildForegroundNotification(String url, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        String contentTitle = getString(R.string.title_notification_loading);
        return
                builder.setOngoing(true)
                        .setContentTitle(contentTitle)
                        .setContentText(url)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setTicker(getString(R.string.ticker_notification_loading))
                        .build();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance with the sound cleared keeps the progress notification silent.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = getString(R.string.download_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setSound(null, null);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public void onStringFetched(Document document, String url) {
        // A null document counts as finished, with nothing saved.
        if (document != null) {
            String title = document.title();
            // History is updated only when the document has a title.
            if (title != null) {
                String favicon = Utils.getFavicon(document, url);
                History history = History.getInstance(getApplicationContext());
                history.updateItemFaviconAndTitle(url, favicon, title);
            }
            // Images are fetched and the article is saved on a separate thread, away from the
            // thread that delivered the callback, with the processor of this fetch.
            ArticleProcessor processor = mArticleProcessor;
            new Thread(() -> fetchImageAndSaveArticle(processor, url)).start();
        } else {
            onSaved(url);
        }
    }

    /**
     * This uses the processor of the fetch that delivered the document, which stays the same when
     * a later fetch replaces the shared mArticleProcessor field.
     */
    private void fetchImageAndSaveArticle(ArticleProcessor processor, String url) {
        processor.fetchAllImages(getApplicationContext());
        // Saves only when the processor holds a raw document and the URL is non-empty; onSaved
        // runs either way, so the queue always advances.
        if (processor.getRawDocument() != null && !TextUtils.isEmpty(url)) {
            OfflineArticleHandler.getInstance(this)
                    .saveRawHtmlOnThisThread(url, processor.getRawDocument().toString(), false);
        }
        onSaved(url);
    }

    @Override
    public void onStringFailed(String url, int error) {
        // A failed fetch still dequeues its URL before the error toast is shown.
        onSaved(url);
        Utils.showToast(R.string.error_message_download_failed, Toast.LENGTH_SHORT, getApplicationContext());
    }

    private class FetchThread extends Thread {
        private String mUrl;

        FetchThread(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            // Writes the shared processor field that onStringFetched reads.
            mArticleProcessor = new ArticleProcessor(mUrl, getApplicationContext());
            // A successful direct fetch delivers its callback on this thread; otherwise the fetch
            // falls back to a WebView, passing the service itself, which implements
            // OnStringListener.
            if (mArticleProcessor.fetchHtml()) {
                onStringFetched(mArticleProcessor.getRawDocument(), mUrl);
            } else {
                mArticleProcessor.fetchHtmlWithWebView(SaveArticleService.this, getApplicationContext());
            }
        }
    }

}
