/*
 * Watches the primary clipboard and, whenever a change holds a URL and the app may draw overlays,
 * remembers that URL and shows a small floating window with two buttons at the end edge of the
 * screen. The clipboard listener, createHeadView and onClick share mUrl, mOverlayLayout and
 * mWindowManager: the listener stores the URL and builds the overlay, and the buttons read the URL
 * and remove the overlay. One button adds the URL to the reading list and starts a fetch, and the
 * other opens the article. A delayed runnable removes the overlay after five seconds if neither is
 * tapped. On API 26 and later the service runs in the foreground with an ongoing notification that
 * opens the preferences.
 */
package com.mirero.articlereader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mirero.articlereader.R;
import com.mirero.articlereader.ui.preferences.PreferencesActivity;
import com.mirero.articlereader.util.Utils;

/**
 * Listens to clipboard changes, if url fetches it and opens an article
 * in filtered html
 */
public class ClipboardService extends Service implements View.OnClickListener {

    /**
     * Event names passed to Utils.logEvent when the overlay is shown, when either button is tapped
     * and when a URL is found in the clipboard.
     */
    public static final String EVENT_OVERLAY_BUTTONS_SHOWN = "overlay_buttons_shown";
    public static final String EVENT_OVERLAY_READING_LIST_CLICKED = "overlay_reading_list_clicked";
    public static final String EVENT_OVERLAY_OPEN_CLICKED = "overlay_open_clicked";
    public static final String EVENT_OVERLAY_FOUND_URL_IN_CLIPBOARD = "overlay_found_url_in_clipboard";
    /**
     * Time after which HideOverlayRunnable removes an overlay that nobody tapped.
     */
    public static final int HIDE_OVERLAY_DELAY_MILLIS = 5000;
    /**
     * Shared by createNotificationChannel and createPrimaryNotification, so on API 26+ the
     * notification is posted to the channel created in onCreate.
     */
    public static final String CHANNEL_ID = "clipboard_chanel";
    private static final int NOTIFICATION_START_ID = 23;
    /**
     * Created once in the constructor, so the same instance is added in onCreate and removed in
     * onDestroy; removal matches the listener by identity.
     */
    private ClipboardListener mListener;
    /**
     * Most recent URL found in the clipboard, read by onClick.
     */
    private String mUrl;
    /**
     * Root of the overlay currently shown; createHeadView replaces it each time it runs.
     */
    private FrameLayout mOverlayLayout;
    /**
     * Assigned only in createHeadView before mOverlayLayout is set, so onClick reaches it only
     * after it is non-null.
     */
    private WindowManager mWindowManager;

    public ClipboardService() {
        mListener = new ClipboardListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.addPrimaryClipChangedListener(mListener);
        }
        // Only on API 26+ is the service promoted to the foreground; on older versions it stays a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_START_ID, createPrimaryNotification());
        }
    }

    private Notification createPrimaryNotification() {

        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        // Tapping the notification opens the preferences screen, which is where detection is
        // turned off.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 11, intent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentText(getString(R.string.tap_to_disable_detection))
                .setContentTitle(getString(R.string.info_notification_link_detection))
                .setSound(null)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setColor(getResources().getColor(R.color.colorAccent))
                .build();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance gives this channel the most prominent display the system offers.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String name = getString(R.string.primary_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons remove the overlay only while it is still attached, because removing a
        // detached view from the WindowManager throws IllegalArgumentException.
        switch (view.getId()) {
            case R.id.float_button_add_to_reading_list:
                // The URL is queued before the overlay is removed; with no stored URL, only the
                // overlay is dismissed.
                if (mUrl != null) {
                    Utils.addToReadingListAndFetch(mUrl, getApplicationContext());
                }
                if (mOverlayLayout != null && mOverlayLayout.isAttachedToWindow()) {
                    mWindowManager.removeView(mOverlayLayout);
                }
                Utils.logEvent(EVENT_OVERLAY_READING_LIST_CLICKED, getApplicationContext());
                break;
            case R.id.float_button_open:
                if (mOverlayLayout != null && mOverlayLayout.isAttachedToWindow()) {
                    mWindowManager.removeView(mOverlayLayout);
                }
                Utils.openArticle(ClipboardService.this, mUrl, null);
                Utils.logEvent(EVENT_OVERLAY_OPEN_CLICKED, getApplicationContext());
                break;
        }
    }

    private void createHeadView() {
        final int LAYOUT_FLAG;
        // App overlays need TYPE_APPLICATION_OVERLAY on API 26+, while older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        Utils.logEvent(EVENT_OVERLAY_BUTTONS_SHOWN, getApplicationContext());
        // Not focusable and not touch modal: touches outside the small window and all key input go
        // to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Pins the window to the end edge, which is the right edge in left-to-right layouts.
        params.gravity = Gravity.END;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A previous overlay that is still attached is removed first, so copying several URLs in a
        // row never stacks windows; that overlay's pending timer then finds it already gone.
        if (mOverlayLayout != null && mOverlayLayout.getWindowToken() != null) {
            mWindowManager.removeView(mOverlayLayout);
        }
        mOverlayLayout = new FrameLayout(ClipboardService.this);
        mWindowManager.addView(mOverlayLayout, params);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mOverlayLayout.removeAllViews();
        if (inflater != null) {
            inflater.inflate(R.layout.overlay, mOverlayLayout);
        }
        // The runnable holds this layout and manager, so it removes only this overlay even after
        // mOverlayLayout is replaced by a later copy.
        mOverlayLayout.postDelayed(new HideOverlayRunnable(mOverlayLayout, mWindowManager),
                HIDE_OVERLAY_DELAY_MILLIS);
        // Both buttons route to onClick, which tells them apart by view id.
        mOverlayLayout.findViewById(R.id.float_button_add_to_reading_list).setOnClickListener(ClipboardService.this);
        mOverlayLayout.findViewById(R.id.float_button_open).setOnClickListener(ClipboardService.this);
    }

    @Override
    public void onDestroy() {
        // Removes the same listener instance that onCreate registered.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(mListener);
        }
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Detection is on unless the preference is set to false; when on, START_STICKY asks the
        // system to recreate the service after killing it.
        boolean isEnabled = preferences.getBoolean("clipboard_link_detection", true);
        if (!isEnabled) {
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            // Without permission to draw overlays the service stops itself instead of showing
            // buttons.
            if (Utils.isDrawOverlaysPermissionGranted(getApplicationContext())) {
                // This is overwritten on every clipboard change that holds a URL, so both buttons
                // act on the most recently copied URL.
                String url = Utils.getClippedUrl(getApplicationContext());
                // A null or empty result leaves the previous URL and any overlay untouched.
                if (!TextUtils.isEmpty(url)) {
                    mUrl = url;
                    Utils.logEvent(EVENT_OVERLAY_FOUND_URL_IN_CLIPBOARD, getApplicationContext());
                    createHeadView();
                }
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Static, so the delayed callback holds no reference to the service, only to the view and
     * manager it removes.
     */
    private static class HideOverlayRunnable implements Runnable {


        private View mView;
        private WindowManager mWindowManager;

        HideOverlayRunnable(View view, WindowManager windowManager) {
            mView = view;
            mWindowManager = windowManager;
        }

        @Override
        public void run() {
            // Removal throws IllegalArgumentException when a click or a newer overlay already
            // removed this view, so that case is ignored.
            try {
                mWindowManager.removeView(mView);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
    }
}
