/*
 * Runs a first launch from start to finish under Robolectric. MainActivity is started with the
 * launcher intent and must start the overlay explanation and then the tour. The test pages through
 * the tour, returns to the same MainActivity, and checks that it opens the reader on the welcome
 * article, or on the page named by the url system property. It then waits for the reader's WebView
 * to receive article HTML and prints it. A second launch must start only the overlay. Each screen
 * is printed along the way.
 */
package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.mirero.articlereader.ui.MainActivity;
import com.mirero.articlereader.ui.OverlayExplanationActivity;
import com.mirero.articlereader.ui.TourActivity;
import com.mirero.articlereader.ui.reader.ReaderActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * Starts the app from the launcher on a fresh install, as the README's start command does, and
 * prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * MainActivity is built with this intent, so it sees the same start the launcher gives it.
     */
    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mirero.articlereader");
    }

    @Before
    public void freshInstall() {
        // Resetting the app's singletons before the test gives the state of a fresh install.
        Screens.resetSingletons();
    }

    @Test
    public void firstStartShowsTourThenMainScreenAndWelcomeArticle() throws Exception {
        ActivityController<MainActivity> main = Screens.controller(MainActivity.class, launcherIntent()).setup();
        List<Intent> started = Screens.startedBy(main.get());
        // On a first start the overlay comes first and the tour second.
        assertEquals(OverlayExplanationActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(TourActivity.class.getName(), started.get(1).getComponent().getClassName());
        // Pausing and stopping the main screen matches it going under the tour.
        main.pause().stop();

        TourActivity tour = Screens.start(started.get(1));
        View button = tour.findViewById(R.id.tutorial_button);
        ViewPager pager = tour.findViewById(R.id.tour_pager);
        // One click per pager page. The click on the last page must finish the tour, which the
        // next assertion checks.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            Screens.print(tour);
            button.performClick();
        }
        assertTrue(tour.isFinishing());
        Intent again = shadowOf(tour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

        // MainActivity is singleTask: the one below the tour comes back.
        main.newIntent(again).restart().resume();
        Screens.print(main.get());
        List<String> texts = Screens.texts(main.get());
        // Both tab labels must appear among the screen's texts. The list is included in the
        // failure message to show what was there instead.
        assertTrue(texts.toString(), texts.contains("Saved") && texts.contains("Folders"));
        started = Screens.startedBy(main.get());
        // The reader is expected to be the last activity the main screen started.
        Intent reader = started.get(started.size() - 1);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The welcome article is named by the key "welcome_article" in EXTRA_TEXT rather than by a
        // web address.
        assertEquals("welcome_article", reader.getStringExtra(Intent.EXTRA_TEXT));

        // The start command's -Durl=... opens that page instead, as a link opened in the app.
        String url = System.getProperty("url");
        if (url != null) {
            // A VIEW intent with the page as its data, aimed straight at ReaderActivity.
            reader = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(main.get(), ReaderActivity.class);
        }
        ReaderActivity readerActivity = Screens.start(reader);
        ShadowWebView webView = shadowOf((WebView) readerActivity.findViewById(R.id.fragment_reader_webview));
        // The article loads asynchronously. waitFor polls until the WebView has been given HTML,
        // and the test fails if it returns false.
        assertTrue(Screens.waitFor(() -> webView.getLastLoadDataWithBaseURL() != null));
        Document article = Jsoup.parse(webView.getLastLoadDataWithBaseURL().data);
        String text = article.body().text();
        // Prints at most the first 300 characters. Math.min keeps substring in range when the text
        // is shorter.
        System.out.println("== ReaderActivity: " + article.title() + "\n   " + text.substring(0, Math.min(300, text.length())));
        assertTrue(text.length() > 0);

        // The next start shows neither the tour nor the welcome article again.
        MainActivity next = Screens.controller(MainActivity.class, launcherIntent()).setup().get();
        // Any other started screen fails the test, and a start with no screens at all also passes.
        for (Intent intent : Screens.startedBy(next)) {
            assertEquals(OverlayExplanationActivity.class.getName(), intent.getComponent().getClassName());
        }
    }
}
