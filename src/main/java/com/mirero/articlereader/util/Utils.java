/*
 * Static helpers for an article-reading app, with no instances and only one piece of mutable
 * static state: the cached shortest screen side. They build and launch intents for the reader,
 * sharing, folder choosing, feedback email and the store page, and read flags from the default
 * SharedPreferences ("lastUrl", "clipboard_link_detection", "send_logs", "image_loading"). They
 * also size images to the screen and pull URLs out of free text or the clipboard. The remaining
 * helpers resolve hosts and favicons with java.net.URL and jsoup. Calling startExplanationActivity
 * turns off the preference that startClipboardService checks, so the clipboard service is not
 * started after that.
 */
package com.mirero.articlereader.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.Size;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.service.ClipboardService;
import com.mirero.articlereader.service.SaveArticleService;
import com.mirero.articlereader.ui.FoldersChooserActivity;
import com.mirero.articlereader.ui.OverlayExplanationActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.ui.webviewreader.WebReaderActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utils {
    public static final String TAG = "Utils";
    public static final String EXT_JPG = ".jpg";
    public static final String EXT_JPEG = ".jpeg";
    public static final String EXT_PNG = ".png";
    public static final String EXT_GIF = ".gif";

    public static final String TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String TYPE_IMAGE_PNG = "image/png";
    public static final String TYPE_IMAGE_GIF = "image/gif";

    /**
     * Name of the placeholder image asset, kept next to the image extension and MIME constants.
     */
    public static final String ASSET_FILE_EMPTY_PNG = "empty.png";

    /**
     * Authority passed to FileProvider.getUriForFile in sendFile; it has to equal the authority
     * the app declares for its FileProvider, or no content Uri can be built.
     */
    public static final String FILEPROVIDER = "com.mirero.articlereader.fileprovider";
    public static final String UTF_8 = "UTF-8";
    public static final String SHA_1 = "SHA1";
    public static final String TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Returns the last stored article URL, or the sentinel "welcome_article" when the "lastUrl"
     * preference has never been written, so callers never receive null.
     */
    public static String getCurrentUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("lastUrl", null);

        if (url == null) {
            url = "welcome_article";
        }

        return url;
    }

    /**
     * Scales an image so that its width fills the shortest screen side minus 16dp. For example, at
     * density 2 with a 1080px shortest side the target width is 1048px, so a 500x300 image gets
     * 300 * 1048/500 = 628.8, rounded to 629. A zero width gives an infinite ratio, which
     * Math.round turns into Integer.MAX_VALUE.
     */
    public static int calculateNewHeight(int originalWidth, int originalHeight, Context context) {
        // subtract 16dp of horizontal padding
        float horizontalPadding = 16 * getDensityMultiplier(context);
        // The shortest side is used instead of the current width, so the result is the same in
        // portrait and landscape.
        float displayWidth = getScreenShortestSide(context) * 1.0F - horizontalPadding;
        float ratio = displayWidth / (float) originalWidth;
        float newHeight = ratio * (float) originalHeight;
        return Math.round(newHeight);
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return displayMetrics.widthPixels;
    }

    /**
     * Cache for getScreenShortestSide; -1 means not yet measured. It lives for the whole process
     * and is filled from whichever context asks first.
     */
    private static int sScreenShortestSide = -1;

    /**
     * Measures once and returns the cached value afterwards. Taking the smaller of width and
     * height makes the value independent of rotation. If the window manager was unavailable, the
     * zeroed metrics cache 0, and since that is not -1 there is no retry.
     */
    public static int getScreenShortestSide(Context context) {
        if (sScreenShortestSide == -1) {
            DisplayMetrics displayMetrics = getDisplayMetrics(context);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            sScreenShortestSide = height > width ? width : height;
        }
        return sScreenShortestSide;
    }

    @NonNull
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Pixels per dp; multiplying a dp value by this gives pixels, e.g. 16dp at density 3 is 48px.
     */
    public static float getDensityMultiplier(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Activity variant: because the caller is an activity, no NEW_TASK flag is needed. CLEAR_TOP
     * reuses an existing reader on the back stack instead of stacking another one.
     */
    public static void openArticle(Activity context, String url, String text) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);

        if (text != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
        }

        // Marks the launch as coming from inside the app rather than from an external share; the
        // key has to match what the reader reads.
        intent.putExtra("extra_opened_internaly", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // The web reader is closed after handing off to the native reader, so back does not return
        // to the web view of the same article.
        if (context instanceof WebReaderActivity) {
            context.finish();
        }
    }

    /**
     * Switching "clipboard_link_detection" off here means later startClipboardService calls do
     * nothing until the preference is set back to true.
     */
    public static void startExplanationActivity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("clipboard_link_detection", false).apply();

        context.startActivity(new Intent(context, OverlayExplanationActivity.class));
    }

    /**
     * Variant for non-activity contexts such as services; starting an activity from outside an
     * activity requires FLAG_ACTIVITY_NEW_TASK, which is why it is added here. Callers holding an
     * Activity reach the other overload instead.
     */
    public static void openArticle(Context context, String url, @Nullable String text) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);

        if (text != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
        }

        intent.putExtra("extra_opened_internaly", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(int msgStringId, int duration, Context context) {
        String msg = context.getString(msgStringId);
        showToast(msg, duration, context);
    }

    /**
     * Posts to the main looper so the toast can be requested from background threads such as
     * services. A null context is silently ignored.
     */
    public static void showToast(final String msg, final int duration, final Context context) {
        if (context != null) {
            new Handler(context.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
        }
    }

    /**
     * Queues the background download first, then records the URL as a bookmark in the shared
     * History instance.
     */
    public static void addToReadingListAndFetch(String id, Context context) {
        saveArticle(id, context);
        History.getInstance(context).addToBookmarks(id, context);
    }

    /**
     * Hands the URL to SaveArticleService through its own intent factory, so the extra keys stay
     * defined in one place.
     */
    public static void saveArticle(@NonNull String url, Context context) {
        Intent intent = SaveArticleService.newIntent(url, context);
        context.startService(intent);
    }

    /**
     * Immersive-sticky fullscreen: bars hide, and a swipe shows them only briefly. The LAYOUT_*
     * flags keep the content laid out as if the bars were absent.
     */
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Brings the bars back but keeps the same LAYOUT_* flags as hideSystemUi, so the content does
     * not jump when toggling between the two.
     */
    public static void showSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Clears every flag, so the layout shrinks to fit inside the visible bars, unlike
     * showSystemUi.
     */
    public static void showSystemTrimContent(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Only the first clip item is looked at. Its text is returned in the form produced by
     * java.net.URL when it parses, and null otherwise. Plain words fail to parse, while any
     * protocol URL knows, not only http, passes.
     */
    public static String getClippedUrl(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager != null && clipboardManager.getPrimaryClip() != null) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item clip = clipData.getItemAt(0);
            CharSequence clippedText = clip.getText();

            if (clippedText != null) {
                try {
                    URL url = new URL(clippedText.toString());
                    return url.toString();
                } catch (MalformedURLException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Below Android M the overlay permission is granted at install time, so the runtime check is
     * skipped.
     */
    public static boolean isDrawOverlaysPermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Does nothing when the user or startExplanationActivity has turned link detection off; the
     * preference defaults to on. From Android O the service must be started as a foreground
     * service, and it then has to call startForeground soon after.
     */
    public static void startClipboardService(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("clipboard_link_detection", true)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, ClipboardService.class));
            } else {
                context.startForegroundService(new Intent(context, ClipboardService.class));
            }
        }
    }

    public static void logEvent(@NonNull @Size(min = 1, max = 32) String eventName, Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.getBoolean("send_logs", true)) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(eventName, null);
        }
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE returns control to the system setting; otherwise the window takes
     * the stored manual level, which the platform reads as 0 to 1.
     */
    public static void setBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = ViewSettings.getInstance(activity).isAutoBrightness() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : ViewSettings.getInstance(activity).getBrightness();
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns null when there is no "http". The URL ends at the nearest space, quote or newline.
     * str must not be null.
     */
    public static String findUrl(String str) {
        int offset = str.indexOf("http");

        if (offset != -1) {
            str = str.substring(offset);

            // Starts at the tail's full length so the URL runs to the end of the string when no
            // delimiter follows; the loop keeps the smallest delimiter index.
            offset = str.length();

            for (String delimiter : new String[]{" ", "'", "\n"}) {
                int end = str.indexOf(delimiter);
                if (end != -1 && end < offset) {
                    offset = end;
                }
            }

            str = str.substring(0, offset);

            return str;
        }

        return null;
    }

    /**
     * Opens a mail composer through a chooser. The ACTION_SENDTO plus mailto combination limits
     * the choices to email apps, and the address and subject are URI-encoded into the mailto
     * query.
     */
    public static void sendFeedback(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" +
                Uri.encode("contact@mail.example") +
                "?subject=" + Uri.encode("My feedback...")));

        activity.startActivity(Intent.createChooser(emailIntent,
                "Send feedback via..."));
    }

    /**
     * Looks up the stored title in History. The message is the title, a blank line and the URL, or
     * only the URL when the title is empty or null.
     */
    public static void shareArticle(String articleUrl, Activity activity) {
        History history = History.getInstance(activity);
        String title = history.getItemByUrl(articleUrl).getTitle();
        String message;

        if (!TextUtils.isEmpty(title)) {
            message = title + "\n\n" + articleUrl;
        } else {
            message = articleUrl;
        }

        shareText(activity, message, activity.getString(R.string.check_it_out), activity.getString(R.string.share_article));
    }

    public static void shareApp(Activity activity) {
        String message = activity.getString(R.string.share_app_text);
        String subject = activity.getString(R.string.check_it_out_app);
        shareText(activity, message, subject, activity.getString(R.string.share_app_title));
    }

    /**
     * createChooser always shows the picker with the given title, even if the user has set a
     * default app for sharing plain text.
     */
    private static void shareText(Activity activity, String message, String subject, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType(TYPE_TEXT_PLAIN);
        activity.startActivity(Intent.createChooser(sendIntent, title));
    }

    public static void openFolderChooser(Activity activity, String url) {
        Intent intent = FoldersChooserActivity.newIntent(activity, url);
        activity.startActivity(intent);
    }

    /**
     * Resolves url against the article URL the way java.net.URL does: an absolute url comes back
     * unchanged, "img/a.png" is taken relative to the article's directory, and "/a.png" relative
     * to its host. A malformed base throws MalformedURLException, which is an IOException.
     */
    public static String getAbsoluteUrl(String url, String articleUrl) throws IOException {
        URL encodedBaseUrl = new URL(articleUrl);
        URL absoluteUrl = new URL(encodedBaseUrl, url);
        return absoluteUrl.toString();
    }

    //determines the image type from an extension found anywhere in the url
    public static String containImageExtension(String url, boolean returnExtension) {
        String result = null;

        if (url.contains(EXT_JPG)) {
            if (returnExtension) {
                result = EXT_JPG;
            } else {
                result = TYPE_IMAGE_JPEG;
            }
        } else if (url.contains(EXT_JPEG)) {
            if (returnExtension) {
                result = EXT_JPEG;
            } else {
                result = TYPE_IMAGE_JPEG;
            }
        } else if (url.contains(EXT_PNG)) {
            if (returnExtension) {
                result = EXT_PNG;
            } else {
                result = TYPE_IMAGE_PNG;
            }
        } else if (url.contains(EXT_GIF)) {
            if (returnExtension) {
                result = EXT_GIF;
            } else {
                result = TYPE_IMAGE_GIF;
            }
        }

        return result;
    }

    /**
     * Being given an Activity, this calls the Activity overload of openArticle, so a web reader
     * caller is finished as well.
     */
    public static void openClippedUrl(Activity activity) {
        String url = getClippedUrl(activity);
        if (url == null) {
            Toast.makeText(activity, R.string.couldnt_find_url, Toast.LENGTH_SHORT).show();
        } else {
            openArticle(activity, url, null);
        }
    }

    public static boolean isImageLoadingOn(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("image_loading", true);
    }

    /**
     * The mail body is the stored "lastUrl" preference rather than the articleUrl argument.
     * Subject and body are URI-encoded into the mailto query.
     */
    public static void reportArticle(Activity activity, String articleUrl) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" +
                Uri.encode("contact@mail.example") +
                "?subject=" + Uri.encode("This article doesn't look correct")
                + "&body=" + Uri.encode(
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("lastUrl", null))));

        activity.startActivity(Intent.createChooser(emailIntent,
                "Send feedback via..."));
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean isDrawOverlaysPermissionGrantedOnAndroidMAndO(Context context) {
        // If the official check passes it returns at once. Otherwise it probes by adding a
        // zero-size, transparent, non-touchable, non-focusable view of the overlay window type and
        // removing it again. Success means the system accepts overlay windows from the app, and
        // any exception is taken as not granted.
        if (Settings.canDrawOverlays(context)) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false;
            View viewToAdd = new View(context);
            int type;
            // Android O and later only allow TYPE_APPLICATION_OVERLAY for app overlays; M and N
            // use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shares a file through a content Uri from FileProvider instead of a file path.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read that Uri.
     */
    public static void sendFile(Activity context, File file, String mime, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileProvider.getUriForFile(context, FILEPROVIDER, file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mime);

        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void rateThisApp(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        // The market scheme needs a store app. Without one an ActivityNotFoundException is thrown,
        // and the same page is opened as a web link instead.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Tries three sources in turn: any link whose href matches ".ico", then an element whose rel
     * value is exactly "icon" (so "shortcut icon" is not matched by this step), then
     * "favicon.ico". The result is then made absolute against the article's scheme and authority.
     */
    public static String getFavicon(@NonNull Document document, String articleUrl) {
        String iconHref = null;
        //Look for an .ico icon first
        Elements elements = document.getAllElements();
        // jsoup's ~= matches the regex anywhere in the href, and first() takes the earliest match
        // in document order.
        Element element = elements.select("link[href~=.*\\.ico]").first();
        if (element != null) {
            iconHref = element.attr("href");
        }

        //Fall back to an element whose rel attribute is "icon"
        if (iconHref == null) {
            element = document.getElementsByAttributeValue("rel", "icon").first();
            if (element != null) {
                iconHref = element.attr("href");
            }
        }

        //Take a risk and try to point to the default location for ico
        if (iconHref == null) {
            iconHref = "favicon.ico";
        }

        //Turn site relative locations to absolute. A base tag, if any, is ignored.
        if (!iconHref.startsWith("http")) {
            if (iconHref.startsWith("//")) {
                int doubleSlash = articleUrl.indexOf("/");
                //Add the scheme of the article url to the front of the url
                if (doubleSlash > 0) {
                    iconHref = articleUrl.substring(0, doubleSlash) + iconHref;
                } else {
                    iconHref = "https:" + iconHref;
                }
            } else {
                // Any other relative href is resolved against the site root, not the page's
                // directory, so "img/fav.ico" becomes the root plus "/img/fav.ico".
                if (!iconHref.startsWith("/")) {
                    iconHref = "/" + iconHref;
                }
                iconHref = getBaseUrl(articleUrl, true) + iconHref;
            }
        }
        return iconHref;
    }

    /**
     * Splits "a=1&b=2" into {a=1, b=2}. A pair without exactly one "=" ("a", "a=", "a=b=c") is
     * dropped, a repeated key keeps its last value, and a null query gives an empty map. Values
     * are not decoded here.
     */
    private static Map<String, String> getQueryMap(String query) {
        String[] params;
        if (query == null) {
            params = new String[0];
        } else {
            params = query.split("&");
        }
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String[] entry = param.split("=");
            if (entry.length == 2) {
                map.put(entry[0], entry[1]);
            }
        }
        return map;
    }

    /**
     * Host only, with no scheme or port, and the percent-decoded "url" query parameter wins when it
     * is present.
     */
    public static String getOriginalHost(String articleUrl) {
        return getBaseUrl(articleUrl, false);
    }

    /**
     * When the query has a "url" parameter, its percent-decoded value is used as the real article
     * address. stripUrl selects scheme plus authority (with any port) for resolving paths,
     * otherwise only the host. If either URL fails to parse, the input string is returned
     * unchanged.
     */
    private static String getBaseUrl(String articleUrl, boolean stripUrl) {
        try {
            URL url = new URL(articleUrl);
            String query = url.getQuery();
            Map<String, String> queryMap = Utils.getQueryMap(query);
            String value = queryMap.get("url");
            if (!queryMap.isEmpty() && value != null) {
                URL decodedUrl = new URL(Uri.decode(value));
                if (stripUrl) {
                    articleUrl = decodedUrl.getProtocol() + "://" + decodedUrl.getAuthority();
                } else {
                    articleUrl = decodedUrl.getHost();
                }
            } else {
                if (stripUrl) {
                    articleUrl = url.getProtocol() + "://" + url.getAuthority();
                } else {
                    articleUrl = url.getHost();
                }
            }
        } catch (MalformedURLException e) {
            //No need to print
        }
        return articleUrl;
    }

    public static void printErrorInLog(String postfix, Exception e) {
    }
}
