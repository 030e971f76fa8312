/*
 * Process-wide singleton that loads reading settings from default SharedPreferences and persists
 * each change: font size step, theme, font style, and brightness with an auto flag. Changes to the
 * theme, font style and brightness are announced on the default EventBus. Font-size and theme
 * changes also rebuild the article stylesheet on a background thread and hand it to
 * OfflineArticleHandler. That stylesheet carries text colors for every theme and both font
 * families, keyed by the body classes that the enums' getStyleClass return. Only the body size and
 * the link color depend on the current settings.
 */
package com.mirero.articlereader;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.mirero.articlereader.Events.BrightnessChangedEvent;
import com.mirero.articlereader.Events.ThemeChangedEvent;
import com.mirero.articlereader.Events.ViewStyleChangedEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ViewSettings {
    /**
     * The instance is created eagerly when the class loads, so MyApplication.getAppContext() must
     * already return a context at that point.
     */
    private static ViewSettings mInstance = new ViewSettings();
    /**
     * This is an integer step kept within 12-30, with 20 meaning normal size.
     */
    private int mFontSizeMultiplier;
    private static final String PREF_FONT_MULTIPLIER = "preFontMultiplier";
    private static final String PREF_THEME = "prefThem";
    private static final String PREF_FONT_STYLE = "prefFontStyle";
    private static final String PREF_BRIGHTNESS = "prefBrightness";
    private static final String PREF_AUTOBRIGHTNESS = "prefAutobrightness";
    private SharedPreferences mPrefs;
    private Theme mTheme;
    private FontStyle mFontStyle;
    private float mBrightness;
    private boolean mIsAutoBrightness;

    private ViewSettings() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // Out-of-range stored values are clamped; for example, a stored 40 becomes 30.
        mFontSizeMultiplier = mPrefs.getInt(PREF_FONT_MULTIPLIER, 20);
        if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
        if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;
        // Enum.valueOf throws IllegalArgumentException if the stored string is not one of the
        // constant names.
        mTheme = Theme.valueOf(mPrefs.getString(PREF_THEME, Theme.DAY.name()));
        mFontStyle = FontStyle.valueOf(mPrefs.getString(PREF_FONT_STYLE, FontStyle.ROMAN.name()));
        mBrightness = mPrefs.getFloat(PREF_BRIGHTNESS, 0.5f);
        mIsAutoBrightness = mPrefs.getBoolean(PREF_AUTOBRIGHTNESS, true);
        generateCss();
    }

    public static ViewSettings getInstance() {
        return mInstance;
    }

    public void increaseFont() {
        // The check stops at 30 without writing prefs or rebuilding the CSS. The clamp below keeps
        // the value in range even so.
        if (mFontSizeMultiplier != 30) {
            mFontSizeMultiplier++;
            if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;
            saveFontMultiplier();
        }

    }

    public void decreaseFont() {
        if (mFontSizeMultiplier != 12) {
            mFontSizeMultiplier--;
            if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
            saveFontMultiplier();
        }


    }

    public float getFontSizeMultiplier() {
        // 12-30 maps to 0.6-1.5, with the default 20 giving 1.0.
        return mFontSizeMultiplier / 20f;
    }

    /**
     * Posts only on a real change. commit() writes synchronously, so the stored theme is already
     * current when subscribers react. The CSS is rebuilt for the new theme's link color.
     */
    public synchronized void changeTheme(Theme theme) {
        if (mTheme != theme) {
            mTheme = theme;
            mPrefs.edit().putString(PREF_THEME, mTheme.name()).commit();
            generateCss();
            EventBus.getDefault().post(new ThemeChangedEvent());
        }
    }

    public Theme getTheme() {
        return mTheme;
    }

    /**
     * Unlike changeTheme, this posts even when the style is unchanged. The CSS is not rebuilt
     * because body.roman and body.sans are both always present in it.
     */
    public void changeFontStyle(FontStyle fontStyle) {
        mFontStyle = fontStyle;
        mPrefs.edit().putString(PREF_FONT_STYLE, fontStyle.name()).commit();
        EventBus.getDefault().post(new ViewStyleChangedEvent());
    }

    public FontStyle getFontStyle() {
        return mFontStyle;
    }


    /**
     * apply() persists asynchronously, while generateCss reads the in-memory field, so it does not
     * depend on the write finishing.
     */
    private synchronized void saveFontMultiplier() {
        mPrefs.edit().putInt(PREF_FONT_MULTIPLIER, mFontSizeMultiplier).apply();
        generateCss();
    }

    private static final float TEXT_SIZE_REGULAR = 1.4f;
    private static final float TEXT_SIZE_H1 = 1.3f * TEXT_SIZE_REGULAR;
    private static final float TEXT_SIZE_H2 = 1.2f * TEXT_SIZE_REGULAR;
    private static final float TEXT_SIZE_H3 = 1.0f * TEXT_SIZE_REGULAR;
    public static final float TEXT_SIZE_SMALL = 0.75f * TEXT_SIZE_REGULAR;


    /**
     * Each call starts a new thread that reads mFontSizeMultiplier and mTheme when it runs, so it
     * uses whatever values are current at that moment. For example, step 20 gives bodySize
     * round(120 * 1.0) = 120, while steps 12 and 30 give 72 and 180.
     */
    private void generateCss() {
        new Thread(){
            @Override
            public void run() {
                int bodySize = Math.round(120 * getFontSizeMultiplier());
                float multiplier = mFontSizeMultiplier * 0.1f;
                float regularFontSize = TEXT_SIZE_REGULAR * multiplier;
                float h1FontSize = TEXT_SIZE_H1 * multiplier;
                float h2FontSize = TEXT_SIZE_H2 * multiplier;
                float h3FontSize = TEXT_SIZE_H3 * multiplier;
                float smallFontSize = regularFontSize * 0.9f;

                String linksColor = intToHex(mTheme.getLinksColor());

                // The argument order must match the CSS placeholders: body size, link color, the
                // h2 a and h3 a sizes (80 and 90), then the day, sepia, grey and night text
                // colors. Locale.US keeps the numbers in ASCII digits whatever the device locale.
                String style = String.format(Locale.US, CSS, bodySize, linksColor,
                        80, 90,
                        intToHex(Theme.DAY.getTextColor()),
                        intToHex(Theme.SEPIA.getTextColor()),
                        intToHex(Theme.GREY.getTextColor()),
                        intToHex(Theme.NIGHT.getTextColor()));
                OfflineArticleHandler.getInstance(MyApplication.getAppContext()).saveCss(style);
            }
        }.start();

    }

    private String intToHex(int color) {
        // The alpha byte is masked off and the result padded to six digits, so 0xFF336699 becomes
        // "#336699" and 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public void setBrightness(float brightness) {
        // Out-of-range input is clamped, for example -0.2 to 0 and 1.5 to 1, so
        // Utils.setBrightness always receives a valid window brightness.
        if (brightness < 0) {
            brightness = 0;
        } else if (brightness > 1) {
            brightness = 1;
        }
        mBrightness = brightness;
        saveBrightness();

        // The event flag is false here and true in setAutoBrightness, letting subscribers tell the
        // two kinds of change apart.
        EventBus.getDefault().post(new BrightnessChangedEvent(false));
    }

    private synchronized void saveBrightness() {
        mPrefs.edit().putFloat(PREF_BRIGHTNESS, mBrightness).apply();
    }

    public void setAutoBrightness(boolean isAutobrightness) {
        mIsAutoBrightness = isAutobrightness;
        mPrefs.edit().putBoolean(PREF_AUTOBRIGHTNESS, isAutobrightness).apply();

        EventBus.getDefault().post(new BrightnessChangedEvent(true));
    }

    public boolean isAutoBrightness() {
        return mIsAutoBrightness;
    }

    public float getBrightness() {
        return mBrightness;
    }


    /**
     * "%%" produces a literal percent sign. The ten placeholders are filled by generateCss in
     * order. The body.day, body.sepia, body.grey, body.night, body.roman and body.sans rules match
     * the strings returned by the enums' getStyleClass.
     */
    public static final String CSS = "body {font-size: %d%%; word-wrap: break-word; font-weight: 400;}h1 {font-size: 140%%; font-weight: 400; padding-top: 1em;}h2 {font-size: 125%%; font-weight: 400; margin-top: 1em;}h3 {font-size: 112%%; font-weight: 600; margin-top: 1em;}h4 {font-size: 100%%; font-weight: 600; margin-top: 1em;}h5 {font-size: 100%%; font-weight: 600; margin-top: 1em;}h6 {font-size: 100%%; font-weight: 600; margin-top: 1em;}strong {font-weight: 600;}hr {display: none}p {font-weight: 400;}small {font-size: 80%%;}small.sitename {border-bottom: 1px solid rgba(107, 107, 107, 0.9); display: block; padding-bottom: 0.5em; margin-top: 1em; opacity: 0.7;}a {color: %s; text-decoration: none;}h2 a {font-size: %d%%;}h3 a {font-size: %d%%;}img {width: 100%%; margin: 1em auto;} span {word-wrap: break-word;}blockquote {border-left: 3px solid rgba(107, 107, 107, 0.5); font-style: italic; margin-left: 1em; padding-left: 0.5em}ul {margin-left: -0.5em;}ol {margin-left: -0.5em;}li {padding-top: 0.5em;}figcaption * {font-size: 75%%; opacity: 0.7;}table, th, td {}td {padding: 10px;}body.day{color: %s;}body.sepia{color: %s;}body.grey{color: %s;}body.night{color: %s;}body.roman{font-family: serif; line-height: 1.5;}body.sans{font-family: sans-serif; line-height: 1.5; }";


    /**
     * Each constant supplies its colors from app resources and a style class that matches a body
     * rule in CSS. Only DAY, SEPIA and GREY share the dark link color.
     */
    public enum Theme {
        DAY {
            @Override
            int getTextColor() {
                return sResources.getColor(R.color.colorDarkText);
            }

            @Override
            int getLinksColor() {
                return sResources.getColor(R.color.colorDarkLinks);
            }

            @Override
            int getBackgroundColor() {
                return sResources.getColor(R.color.colorLightBackground);
            }

            @Override
            String getStyleClass() {
                return "day";
            }
        },
        SEPIA {
            @Override
            int getTextColor() {
                return sResources.getColor(R.color.colorSepiaText);
            }

            @Override
            int getLinksColor() {
                return sResources.getColor(R.color.colorDarkLinks);
            }

            @Override
            int getBackgroundColor() {
                return sResources.getColor(R.color.colorSepiaBackground);
            }

            @Override
            String getStyleClass() {
                return "sepia";
            }
        }, GREY {
            @Override
            int getTextColor() {
                return sResources.getColor(R.color.colorGreyText);
            }

            @Override
            int getLinksColor() {
                return sResources.getColor(R.color.colorDarkLinks);
            }

            @Override
            int getBackgroundColor() {
                return sResources.getColor(R.color.colorGreyBackground);
            }

            @Override
            String getStyleClass() {
                return "grey";
            }
        }, NIGHT {
            @Override
            int getTextColor() {
                return sResources.getColor(R.color.colorLightText);
            }

            @Override
            int getLinksColor() {
                return sResources.getColor(R.color.colorLightLinks);
            }

            @Override
            int getBackgroundColor() {
                return sResources.getColor(R.color.colorBlackBackground);
            }

            @Override
            String getStyleClass() {
                return "night";
            }
        };
        /**
         * Enum constants are initialized before this static field, but the getters read it only
         * when called, which is after class initialization.
         */
        private static Resources sResources = MyApplication.getAppContext().getResources();
        abstract int getBackgroundColor();
        abstract int getTextColor();

        abstract String getStyleClass();

        abstract int getLinksColor();
    }

    /**
     * The style class selects body.roman (serif) or body.sans (sans-serif) in CSS, both with a
     * line height of 1.5.
     */
    public enum FontStyle {
        ROMAN {
            @Override
            String getStyleClass() {
                return "roman";
            }
        }, SANS {
            @Override
            String getStyleClass() {
                return "sans";
            }
        };


        abstract String getStyleClass();
    }

}
