/*
 * Checks three rules through the app's own calls and screens: Utils.getClippedUrl accepts only a
 * clip whose first item is exactly a URL; clipboard link detection stops or stays off when either
 * the overlay permission or the stored switch is off; and ReaderActivity applies the screen-sleep
 * and volume-scroll settings each time it is created. The clipboard, preference and settings-row
 * helpers come from StartScreensTest, so both test classes copy text and press switches the same
 * way. Screens.resetSingletons runs before and after every test.
 */
package com.mirero.articlereader;

import static com.mirero.articlereader.StartScreensTest.click;
import static com.mirero.articlereader.StartScreensTest.copy;
import static com.mirero.articlereader.StartScreensTest.isOn;
import static com.mirero.articlereader.StartScreensTest.launcherIntent;
import static com.mirero.articlereader.StartScreensTest.overlays;
import static com.mirero.articlereader.StartScreensTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.mirero.articlereader.service.ClipboardService;
import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.preferences.PreferencesActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;
import com.mirero.articlereader.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The rules and branches that the start screens, settings and link detection rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * The Robolectric application, fetched again in each setUp; the clipboard, service and intent
     * calls below go through it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and again in tearDown, so each test starts after the same reset,
        // whatever the previous test left.
        Screens.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons();
    }

    @Test
    public void onlyAWholeCopiedUrlCounts() {
        // Nothing has been copied in this test yet, so null is expected rather than an empty
        // string.
        assertNull(Utils.getClippedUrl(app));
        copy("http://127.0.0.1/a.html");
        assertEquals("http://127.0.0.1/a.html", Utils.getClippedUrl(app));
        // A URL inside longer text is rejected: the whole clip text has to be the URL.
        copy("see http://127.0.0.1/a.html");
        assertNull(Utils.getClippedUrl(app));
        copy("no link at all");
        assertNull(Utils.getClippedUrl(app));
        // Only the first item of the clip is read.
        ClipData clip = ClipData.newPlainText("copied", "two words");
        // The clip is set directly instead of through copy(), because copy() always builds a
        // one-item clip. Item 0 is plain words and item 1 is a URL, so the null result shows that
        // item 1 is ignored.
        clip.addItem(new ClipData.Item("http://127.0.0.1/b.html"));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        assertNull(Utils.getClippedUrl(app));
    }

    @Test
    public void detectionRunsOnlyWithPermissionAndSwitchOn() throws Exception {
        // Switch off: neither the app's start nor the service keep detection running.
        ShadowSettings.setCanDrawOverlays(true);
        // tourSeen and lastUrl put the app past its first start, so the only thing tested here is
        // the switch being off.
        prefs().edit().putBoolean("clipboard_link_detection", false).putBoolean("tourSeen", true)
                .putString("lastUrl", "welcome_article").commit();
        Screens.controller(MainActivity.class, launcherIntent()).setup();
        // The permission is granted, yet the main screen starts no service while the switch is
        // off.
        assertNull(shadowOf(app).getNextStartedService());
        ServiceController<ClipboardService> controller = Robolectric.buildService(ClipboardService.class).create();
        // Called directly so the returned mode can be checked. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));

        // The permission taken away while the service runs: a copied link stops it, no overlay.
        ShadowSettings.setCanDrawOverlays(false);
        copy("http://127.0.0.1/a.html");
        assertTrue(overlays().isEmpty());
        // isStoppedBySelf shows that the service called stopSelf on its own after seeing the
        // copied link. The test did not stop it.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        // A stored "on" does not outlive the lost permission: the settings show and store "off".
        prefs().edit().putBoolean("clipboard_link_detection", true).commit();
        // The switch was just stored as on, so the false read afterwards proves that opening the
        // settings rewrote it.
        PreferencesActivity settings = Screens.start(new Intent(app, PreferencesActivity.class));
        assertFalse(isOn(settings, "Copied link detection"));
        assertFalse(prefs().getBoolean("clipboard_link_detection", true));
    }

    @Test
    public void readerFollowsScreenSleepAndVolumeSwitches() throws Exception {
        // Round 0 runs on the defaults, where the screen is kept on and the volume keys scroll.
        // Between the rounds both switches are flipped in settings, so round 1 expects both to be
        // off.
        for (int round = 0; round < 2; round++) {
            ActivityController<ReaderActivity> reader = Screens.controller(ReaderActivity.class,
                    new Intent(app, ReaderActivity.class).putExtra(Intent.EXTRA_TEXT, "welcome_article")).setup();
            boolean keptOn = (reader.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            // onKeyDown returns true only when the reader consumes the volume key, which is how
            // scrolling is detected here.
            boolean volumeScrolls = reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertEquals(round == 0, keptOn);
            assertEquals(round == 0, volumeScrolls);
            // The reader is fully torn down, so the next round creates a new one that reads the
            // changed settings.
            reader.pause().stop().destroy();
            if (round == 0) {
                PreferencesActivity settings = Screens.start(new Intent(app, PreferencesActivity.class));
                click(settings, "Allow screen to sleep while reading");
                click(settings, "Scroll with volume buttons");
            }
        }
    }
}
