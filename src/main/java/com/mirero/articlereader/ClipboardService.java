/*
 * A started service that watches the primary clipboard and, when a URL is found there, shows a
 * small overlay window with buttons to open it or add it to the reading list. The clipboard
 * listener is added in onCreate and removed in onDestroy. Each start command checks the detection
 * preference first. The listener stores the detected URL in mUrl for the click handler, and each
 * overlay removes itself after five seconds unless a button or a newer clip removes it first.
 */
package com.mirero.articlereader;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ClipboardService extends Service implements View.OnClickListener {

    /**
     * Kept as a single instance so that onDestroy removes the same listener that onCreate added.
     */
    ClipboardListener mListener = new ClipboardListener();
    WindowManager mWindowManager;
    FrameLayout mOverlayLayout;
    /**
     * Last URL found on the clipboard; the overlay buttons act on it.
     */
    String mUrl;

    public ClipboardService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When clipboard detection is switched off (it defaults to on), the service stops and
        // returns not-sticky so the system doesn't restart it.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clipboard_link_detection", true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.addPrimaryClipChangedListener(mListener);
    }

    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            // Without permission to draw overlays the service has nothing to show, so it stops
            // itself.
            if (Utils.isDrawOverlaysPermissionGranted()) {
                mUrl = Utils.getClippedUrl();
                if (!TextUtils.isEmpty(mUrl)) {
                    Utils.logEvent("overlay_found_url_in_clipboard");
                    createHeadView();
                }
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.float_button_open:
                mWindowManager.removeView(mOverlayLayout);
                // The overlay is removed before the article opens, so it doesn't cover the new
                // screen.
                Utils.openArticle(this, mUrl, null);
                Utils.logEvent("overlay_open_clicked");
                break;
            case R.id.float_button_add_to_reading_list:
                if (mUrl != null) {
                    Utils.addToReadingListAndFetch(mUrl);
                }
                mWindowManager.removeView(mOverlayLayout);
                Utils.logEvent("overlay_reading_list_clicked");
                break;
        }
    }

    private void createHeadView() {
        Utils.logEvent("overlay_buttons_shown");
        // A phone-type overlay that is wrap-sized and pinned right. It is not focusable, so input
        // focus stays with the app beneath, and not touch-modal, so touches outside it reach other
        // windows.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // An overlay that is still attached (it has a window token) is removed first, so only one
        // is shown at a time.
        if (mOverlayLayout != null && mOverlayLayout.getWindowToken() != null) {
            mWindowManager.removeView(mOverlayLayout);
        }
        mOverlayLayout = new FrameLayout(this);
        mWindowManager.addView(mOverlayLayout, params);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOverlayLayout.removeAllViews();
        layoutInflater.inflate(R.layout.overlay, mOverlayLayout);
        // The timer holds this particular layout, so an older timer can only try to remove its own
        // overlay, never a newer one.
        mOverlayLayout.postDelayed(new HideOverlayRunnable(mOverlayLayout, mWindowManager), 5000);
        mOverlayLayout.findViewById(R.id.float_button_add_to_reading_list).setOnClickListener(this);
        mOverlayLayout.findViewById(R.id.float_button_open).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.removePrimaryClipChangedListener(mListener);
        this.stopSelf();
        super.onDestroy();
    }

    private static class HideOverlayRunnable implements Runnable {
        private WindowManager mWindowManager;
        private View mView;

        public HideOverlayRunnable(View viewToRemove, WindowManager manager) {
            mView = viewToRemove;
            mWindowManager = manager;
        }

        @Override
        public void run() {
            try {
                // The overlay may already have been removed by a button or by a newer clip;
                // removeView then throws IllegalArgumentException, which is ignored.
                mWindowManager.removeView(mView);
            } catch (IllegalArgumentException e) {
                // the overlay was already removed
            }
        }
    }
}
