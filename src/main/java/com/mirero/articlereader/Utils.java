/*
 * Static helpers used across the app, all reaching the system through
 * MyApplication.getAppContext(). They cover screen-size-based image scaling, launching the reader,
 * sharing and email intents, toasts posted to the main thread, system-bar visibility, clipboard
 * URL extraction, analytics events, and window brightness. Window brightness reads its values from
 * ViewSettings. The screen's shortest side is computed once and cached in a static field, so every
 * later call reuses it.
 */
package com.mirero.articlereader;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

public class Utils {
    /**
     * -1 marks the value as not yet computed. Any real pixel size replaces it on the first call.
     */
    private static int sScreenShortestSide = -1;

    /**
     * The width is scaled to the screen's shortest side minus 16 density-independent pixels, and
     * the height keeps the aspect ratio. For example, a shortest side of 1080 at density 3 gives
     * newWidth 1032; a 516x300 image then has coef 2 and returns 600.
     */
    public static int calculateNewHeight(int width, int height) {
        float newWidth = getScreenShortestSide() - 16 * getDensityMultiplier();
        float coef = newWidth / width;
        float newHeight = height * coef;
        return Math.round(newHeight);
    }

    public static int getScreenShortestSide() {
        // Taking the smaller of width and height makes the cached value the same in portrait and
        // landscape, so caching it once stays valid across rotation.
        if (sScreenShortestSide == -1) {
            WindowManager wm = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            sScreenShortestSide = (height <= width) ? height : width;
        }
        return sScreenShortestSide;
    }

    public static float getDensityMultiplier() {
        return MyApplication.getAppContext().getResources().getDisplayMetrics().density;
    }


    public static void openArticle(Activity activity, String url, String subj) {
        // This overload starts from an Activity, so no NEW_TASK flag is needed. CLEAR_TOP removes
        // activities above an existing ReaderActivity in the task. The "extra_opened_internaly"
        // extra marks launches that come from inside the app.
        Intent i = new Intent(MyApplication.getAppContext(), ReaderActivity.class);
        i.putExtra(Intent.EXTRA_TEXT, url);
        if (subj != null) i.putExtra(Intent.EXTRA_SUBJECT, subj);
        i.putExtra("extra_opened_internaly", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    public static void openArticle(Context context, String url, String subj) {
        Intent i = new Intent(MyApplication.getAppContext(), ReaderActivity.class);
        i.putExtra(Intent.EXTRA_TEXT, url);
        if (subj != null) i.putExtra(Intent.EXTRA_SUBJECT, subj);
        i.putExtra("extra_opened_internaly", true);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, which
        // is the only difference from the Activity overload.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void addToReadingListAndFetch(String url) {
        Intent intent = AddToReadingListService.newIntent(url);
        MyApplication.getAppContext().startService(intent);
        // The bookmark is recorded in History right away, while the fetch runs in
        // AddToReadingListService.
        History.getInstance().addToBookmarks(url);
    }

    public static void showToast(int source, final int length) {
        showToast(MyApplication.getAppContext().getString(source), length);
    }

    public static void showToast(final String text, final int length){
        // The Toast is posted to the main looper, so callers may be on any thread. The text is
        // shown later, not before this method returns.
        Handler mainHandler = new Handler(MyApplication.getAppContext().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getAppContext(), text, length).show();
            }
        };
        mainHandler.post(myRunnable);
    }

    static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    static void showSystemUi(Activity activity) {
        // The layout flags are kept while the hide flags are dropped, so content stays laid out
        // under the bars and does not jump when hideSystemUi and this method alternate.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static String getClippedUrl() {
        String url = null;
        ClipboardManager manager = (ClipboardManager) MyApplication
                .getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is checked, and only if it has text. Non-text
        // clips yield null.
        if (manager.hasPrimaryClip()) {
            CharSequence t = manager.getPrimaryClip().getItemAt(0).getText();
            if (t != null) {
                try {
                    // The whole clipped text must parse as a java.net.URL. Text that merely
                    // contains a link throws MalformedURLException, which is swallowed so the
                    // method returns null.
                    URL u = new URL(t.toString());
                    url = u.toString();
                } catch (MalformedURLException e) {

                }
            }
        }
        return url;
    }

    static boolean isDrawOverlaysPermissionGranted() {
        // Below API 23 the overlay permission is granted at install, so true is returned without
        // asking Settings.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(MyApplication
                .getAppContext());
    }

    static void startClipboardService(Context context) {
        // The "clipboard_link_detection" setting defaults to true, so the service starts unless
        // the user has turned the setting off.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clipboard_link_detection", true)) {
            // starting an already running service does no harm
            context.startService(new Intent(context, ClipboardService.class));
        }
    }

    static void logEvent(@NonNull @Size(min = 1, max = 32) String name) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
        analytics.logEvent(name, null);
    }

    public static void setBrightness(Activity activity) {
        WindowManager.LayoutParams l = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands control back to the system. Otherwise the stored 0-1
        // value from ViewSettings is applied to this window only.
        l.screenBrightness = ViewSettings.getInstance().isAutoBrightness() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : ViewSettings.getInstance().getBrightness();
        activity.getWindow().setAttributes(l);
    }

    public static String getCurrentUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("lastUrl", null);
        // Without a saved "lastUrl", the "welcome_article" key is returned instead of null.
        if (url == null) {
            url = "welcome_article";
        }
        return url;
    }

    /**
     * Returns from the first "http" up to the nearest space, quote or newline, or null when "http"
     * is absent. The text must not be null.
     */
    public static String findUrl(String text) {
        String result = null;
        int startAt = text.indexOf("http");
        if (startAt != -1) {
            String subString = text.substring(startAt);
            int endAt = subString.length();
            for (String delimiter : new String[]{" ", "'", "\n"}) {
                int at = subString.indexOf(delimiter);
                if (at != -1 && at < endAt) {
                    endAt = at;
                }
            }
            result = subString.substring(0, endAt);
        }
        return result;
    }

    public static void sendFeedback() {
        logEvent("Bookmark opened");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. Both parts are
        // URI-encoded so the space in the subject survives.
        String uriText = "mailto:" + Uri.encode("support@contact.example") +
                "?subject=" + Uri.encode("My feedback...");

        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);

        // The chooser is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        MyApplication.getAppContext().startActivity(Intent.createChooser(emailIntent, "Send feedback via...")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareArticle(String url) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check it out");
        shareIntent.setType("text/plain");
        // Like sendFeedback, this starts from the application context and so adds NEW_TASK.
        MyApplication.getAppContext().startActivity(Intent.createChooser(shareIntent, "Share Article")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
