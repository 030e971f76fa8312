package com.mirero.articlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.mirero.articlereader.data.HighlightsUtil;
import com.mirero.articlereader.events.ThemeChangedEvent;
import com.mirero.articlereader.util.ViewSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the reader's highlights and reading settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    private static final String PAGE = "<html><head><title>Foxes</title></head><body>"
            + "<p>One fox, two foxes. One den.</p><p>Four <b>five</b> cubs.</p></body></html>";
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** These singletons outlive a test and would keep a previous test's settings and files. */
    @Before
    @After
    public void resetSingletons() {
        Screens.resetSingletons();
    }

    /** Marks the highlights in the page; returns its body, and leaves dropped highlights out of the list. */
    private static String mark(String html, List<String> highlights) {
        Document marked = HighlightsUtil.processHighlights(Jsoup.parse(html), highlights);
        assertEquals("Foxes", marked.title());
        return marked.body().html().replace("\n", "").replace("</p> <p>", "</p><p>");
    }

    @Test
    public void highlightsMarkTheFirstMatchWithinOrAcrossElementsAsPlainText() {
        // Within one element only the first match is marked.
        assertEquals("<p>One <mark>fox</mark>, two foxes. One den.</p><p>Four <b>five</b> cubs.</p>",
                mark(PAGE, new ArrayList<>(Arrays.asList("fox"))));
        // A selection across paragraphs and into a bold word arrives from the page with escaped
        // line breaks; each element's part is marked.
        assertEquals("<p>One fox, two foxes. <mark>One den.</mark></p><p><mark>Four </mark><b><mark>five</mark></b> cubs.</p>",
                mark(PAGE, new ArrayList<>(Arrays.asList("One den.\\n\\nFour five"))));
        // Escaped quotes and entities compare as the text the reader sees; $ and brackets, matched
        // or not, are plain text.
        assertEquals("<p><mark>Tom &amp; Jerry</mark> <mark>say \"hi\"</mark> for <mark>$5 (about)</mark></p>",
                mark("<html><head><title>Foxes</title></head><body><p>Tom &amp; Jerry say \"hi\" for $5 (about)</p></body></html>",
                        new ArrayList<>(Arrays.asList("Tom & Jerry", "say \\\"hi\\\"", "$5 (about)"))));
        assertEquals("<p>Cubs <mark>(two</mark> or three)</p>", mark("<html><head><title>Foxes</title></head><body>"
                + "<p>Cubs (two or three)</p></body></html>", new ArrayList<>(Arrays.asList("(two"))));

        // Marking again starts from the plain text, so marks never nest; a text not in the page
        // changes nothing and stays in the article's list.
        List<String> highlights = new ArrayList<>(Arrays.asList("two foxes", "wolves"));
        String once = mark(PAGE, highlights);
        assertEquals(Arrays.asList("two foxes", "wolves"), highlights);
        assertEquals(once, mark("<html><head><title>Foxes</title></head><body>" + once + "</body></html>", highlights));
        assertEquals("<p>One fox, <mark>two foxes</mark>. One den.</p><p>Four <b>five</b> cubs.</p>", once);
        assertEquals("<p>One fox, two foxes. One den.</p><p>Four <b>five</b> cubs.</p>",
                mark("<html><head><title>Foxes</title></head><body>" + once + "</body></html>", new ArrayList<>()));
    }

    public static class ThemeEvents {
        int mCount;

        @Subscribe
        public void onThemeChanged(ThemeChangedEvent event) {
            mCount++;
        }
    }

    @Test
    public void readingSettingsStayInRangeAreStoredAndWriteTheStylesheet() {
        File css = new File(mApp.getFilesDir(), "styles.css");
        ViewSettings settings = ViewSettings.getInstance(mApp);
        assertEquals(ViewSettings.Theme.DAY, settings.getTheme());
        assertEquals(ViewSettings.FontStyle.ROMAN, settings.getFontStyle());
        assertEquals(1f, settings.getFontSizeMultiplier(), 0);
        assertTrue(settings.isAutoBrightness());
        assertTrue(Screens.waitFor(() -> read(css).startsWith("body {font-size: 120%;")));
        String dayText = String.format("body.day{color: #%06X;}", ViewSettings.Theme.DAY.getTextColor(mApp) & 0xffffff);
        assertTrue(read(css).contains(dayText));

        // The font size steps by 5% between 60% and 150%; the stylesheet follows each step.
        for (int i = 0; i < 15; i++) {
            step(settings, css, true);
        }
        assertEquals(1.5f, settings.getFontSizeMultiplier(), 0);
        assertTrue(read(css).startsWith("body {font-size: 180%;"));
        for (int i = 0; i < 20; i++) {
            step(settings, css, false);
        }
        assertEquals(0.6f, settings.getFontSizeMultiplier(), 0);
        assertTrue(read(css).startsWith("body {font-size: 72%;"));

        // A theme is announced (the reader restarts on it) only when it changes.
        ThemeEvents events = new ThemeEvents();
        EventBus.getDefault().register(events);
        settings.changeTheme(ViewSettings.Theme.SEPIA, mApp);
        settings.changeTheme(ViewSettings.Theme.SEPIA, mApp);
        assertEquals(1, events.mCount);
        settings.changeFontStyle(ViewSettings.FontStyle.SANS);

        // Brightness stays between 0 and 1.
        settings.setBrightness(1.7f);
        assertEquals(1f, settings.getBrightness(), 0);
        settings.setBrightness(-0.2f);
        assertEquals(0f, settings.getBrightness(), 0);
        settings.setAutoBrightness(false);

        // The next start reads all of it back; a stored size out of range is brought into range.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("preFontMultiplier", 40).commit();
        ReflectionHelpers.setStaticField(ViewSettings.class, "mInstance", null);
        ViewSettings next = ViewSettings.getInstance(mApp);
        assertEquals(ViewSettings.Theme.SEPIA, next.getTheme());
        assertEquals(ViewSettings.FontStyle.SANS, next.getFontStyle());
        assertEquals(0f, next.getBrightness(), 0);
        assertFalse(next.isAutoBrightness());
        assertEquals(1.5f, next.getFontSizeMultiplier(), 0);
        next.increaseFont(mApp);
        assertEquals(1.5f, next.getFontSizeMultiplier(), 0);
    }

    /** One press on a font size button; the stylesheet is written before the next press. */
    private void step(ViewSettings settings, File css, boolean up) {
        if (up) {
            settings.increaseFont(mApp);
        } else {
            settings.decreaseFont(mApp);
        }
        String size = "body {font-size: " + Math.round(settings.getFontSizeMultiplier() * 120) + "%;";
        assertTrue(Screens.waitFor(() -> read(css).startsWith(size)));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
