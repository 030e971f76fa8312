/*
 * Keeps the reader's display preferences (theme, font style, font size step, brightness and
 * auto-brightness) in one lazily created instance, loaded from the default SharedPreferences. Font
 * size and theme changes rebuild a stylesheet from the CSS template and pass it to
 * OfflineArticleHandler.saveCss. Theme, font style and brightness changes post EventBus events so
 * listeners can redraw. The Theme and FontStyle enums supply resource colors and the class names
 * that the body selectors in the stylesheet match. Every instance method depends on getInstance
 * having built the object first, because that is where the stored values are loaded.
 */
package com.mirero.articlereader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.BrightnessChangedEvent;
import com.mirero.articlereader.events.ThemeChangedEvent;
import com.mirero.articlereader.events.ViewStyleChangedEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ViewSettings {

	private static ViewSettings	mInstance;

	private Theme               mTheme;
	private FontStyle mFontStyle;
	/**
	 * Integer size step kept within 12..30, where 20 means a scale of 1.0.
	 */
	private int mFontSizeMultiplier;
	private float               mBrightness;
	private boolean             mIsAutoBrightness;

	private static final String PREF_FONT_MULTIPLIER = "preFontMultiplier";
	private static final String PREF_THEME = "prefThem";
	private static final String PREF_FONT_STYLE = "prefFontStyle";
	private static final String PREF_BRIGHTNESS = "prefBrightness";
	private static final String PREF_AUTOBRIGHTNESS = "prefAutobrightness";

	/**
	 * The format arguments go in this order: body font-size %d, link color %s, the h2 a and h3 a
	 * sizes %d, then the day, sepia, grey and night text colors. generateCss must pass them in the
	 * same order. Each %% gives a literal percent sign.
	 */
	public static final String CSS = "body {font-size: %d%%; " +
			"word-wrap: break-word; " +
			"font-weight: 400; " +
			"padding-right:0.2em; " +
			"padding-left:0.2em; " +
			"padding-bottom:4em; }" +
			"h1 {font-size: 140%%; " +
			"font-weight: 400; " +
			"padding-top: 1em;}" +
			"h2 {font-size: 125%%; " +
			"font-weight: 400; " +
			"margin-top: 1em;}" +
			"h3 {font-size: 112%%; " +
			"font-weight: 600; " +
			"margin-top: 1em;}" +
			"h4 {font-size: 100%%; " +
			"font-weight: 600; " +
			"margin-top: 1em;}" +
			"h5 {font-size: 100%%; " +
			"font-weight: 600; " +
			"margin-top: 1em;}" +
			"h6 {font-size: 100%%; " +
			"font-weight: 600; " +
			"margin-top: 1em;}" +
			"strong {font-weight: 600;}" +
			"hr {display: none}" +
			"p {font-weight: 400;}" +
			"small {font-size: 80%%;}" +
			"small.sitename {border-bottom: 1px solid rgba(107, 107, 107, 0.9); " +
				"display: block; " +
				"padding-bottom: 0.5em; " +
				"margin-top: 1em; " +
				"opacity: 0.7;}" +
			"a {color: %s; " +
			"text-decoration: none;}" +
			"h2 a {font-size: %d%%;}" +
			"h3 a {font-size: %d%%;}" +
			"img {width: 100%%; margin: 1em auto;} " +
			"picture {width: 100%%; margin: 1em auto;} " +
			"span {word-wrap: break-word;}" +
			"blockquote {border-left: 3px solid rgba(107, 107, 107, 0.5); font-style: italic;" +
				" margin-left: 1em; padding-left: 0.5em}" +
			"ul {margin-left: -0.5em;}" +
			"ol {margin-left: -0.5em;}" +
			"li {padding-top: 0.5em;}" +
			"figcaption * {font-size: 75%%; opacity: 0.7;}" +
			"table, th, td {}" +
			"td {padding: 10px;}" +
			"body.day{color: %s;}" +
			"body.sepia{color: %s;}" +
			"body.grey{color: %s;}" +
			"body.night{color: %s;}" +
			"body.roman{font-family: serif; line-height: 1.5;}" +
			"body.sans{font-family: sans-serif; line-height: 1.5; }";

	private SharedPreferences mPrefs;

	public static final float TEXT_SIZE_SMALL = 1.05f;
	private static final float TEXT_SIZE_REGULAR = 1.4f;
	private static final float TEXT_SIZE_H3 = 1.4f;
	private static final float TEXT_SIZE_H2 = 1.6800001f;
	private static final float TEXT_SIZE_H1 = 1.8199999f;

	/**
	 * The stored step is clamped again here because the preference value is read back without
	 * checks.
	 */
	private ViewSettings(Context context){
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mFontSizeMultiplier = mPrefs.getInt(PREF_FONT_MULTIPLIER, 20);
		if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
		if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;
		// valueOf throws IllegalArgumentException for a stored name that no constant matches.
		// Renaming a Theme or FontStyle constant would therefore break saved settings.
		mTheme = Theme.valueOf(mPrefs.getString(PREF_THEME, Theme.DAY.name()));
		mFontStyle = FontStyle.valueOf(mPrefs.getString(PREF_FONT_STYLE, FontStyle.ROMAN.name()));
		mBrightness = mPrefs.getFloat(PREF_BRIGHTNESS, 0.5f);
		mIsAutoBrightness = mPrefs.getBoolean(PREF_AUTOBRIGHTNESS, true);
		// Builds the stylesheet at construction so the saved CSS matches the loaded preferences
		// before any change is made.
		generateCss(context);
	}

	/**
	 * Double-checked creation under the class lock. Only the context of the first call is used to
	 * read the preferences.
	 */
	public static ViewSettings getInstance(Context context) {
		if (mInstance == null) {
			synchronized (ViewSettings.class) {
				if (mInstance == null) {
					mInstance = new ViewSettings(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * At 30 the method returns without saving. Otherwise it steps by one and regenerates the CSS.
	 * For example, 20 becomes 21, which gives a scale of 1.05 and a body size of 126%.
	 */
	public void increaseFont(Context context){
		if (mFontSizeMultiplier == 30) return;
		mFontSizeMultiplier += 1;
		if (mFontSizeMultiplier > 30) mFontSizeMultiplier = 30;
		saveFontMultiplier(context);
	}

	public void decreaseFont(Context context){
		if (mFontSizeMultiplier == 12) return;
		mFontSizeMultiplier -= 1;
		if (mFontSizeMultiplier < 12) mFontSizeMultiplier = 12;
		saveFontMultiplier(context);
	}

	/**
	 * The cast forces float division. Step 12 gives 0.6, 20 gives 1.0 and 30 gives 1.5.
	 */
	public float getFontSizeMultiplier() {
		return (float) mFontSizeMultiplier / 20;
	}

	/**
	 * Saves, rewrites the stylesheet for the new link color and posts only when the theme actually
	 * changes. commit() writes before the event goes out.
	 */
	public synchronized void changeTheme(Theme theme, Context context){
		if (mTheme != theme){
			mTheme = theme;
			mPrefs.edit().putString(PREF_THEME, mTheme.name()).commit();
			generateCss(context);
			EventBus.getDefault().post(new ThemeChangedEvent());
		}
	}

	public Theme getTheme() {
		return mTheme;
	}

	/**
	 * Unlike changeTheme, this posts even when the style is unchanged and does not regenerate the
	 * CSS. The body.roman and body.sans rules are fixed in the template, so only the body class
	 * has to change.
	 */
	public void changeFontStyle(FontStyle fontStyle){
		mFontStyle = fontStyle;
		mPrefs.edit().putString(PREF_FONT_STYLE, mFontStyle.name()).commit();
		EventBus.getDefault().post(new ViewStyleChangedEvent());
	}

	public FontStyle getFontStyle() {
		return mFontStyle;
	}

	/**
	 * Uses apply(), which writes asynchronously, unlike the commit() in changeTheme. The
	 * regenerated stylesheet does not wait for that write.
	 */
	private synchronized void saveFontMultiplier(Context context) {
		mPrefs.edit().putInt(PREF_FONT_MULTIPLIER, mFontSizeMultiplier).apply();
		generateCss(context);
	}

	/**
	 * Text colors for all four themes are baked in, so switching the body class alone recolors
	 * text. Only the link color depends on the current theme, which is why changeTheme has to
	 * rebuild.
	 */
	private void generateCss(Context context) {
		//Color
		int colorDayText = Theme.DAY.getTextColor(context);
		String colorLinks = intToHex(mTheme.getLinksColor(context));

		int colorSepiaText = Theme.SEPIA.getTextColor(context);
		int colorGreyText = Theme.GREY.getTextColor(context);
		int colorNightText = Theme.NIGHT.getTextColor(context);

		//Size body font in percentage. Default = 120;
		int sizeFont = Math.round(getFontSizeMultiplier() * 120);

		//Size font In header link
		int sizeFontLinkH2 = 80;
		int sizeFontLinkH3 = 90;

		//Generate css
		String css = String.format(Locale.US, CSS,
				sizeFont,
				colorLinks,
				sizeFontLinkH2,
				sizeFontLinkH3,
				intToHex(colorDayText),
				intToHex(colorSepiaText),
				intToHex(colorGreyText),
				intToHex(colorNightText));

		//Save css
		OfflineArticleHandler.getInstance(context).saveCss(css);
	}

	/**
	 * The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
	 */
	private String intToHex(int color) {
		return String.format("#%06X", color & 0xffffff);
	}

	/**
	 * Values outside 0..1 are clamped to the nearest bound. The auto-brightness flag is left as it
	 * is. The event carries false here and true in setAutoBrightness, so listeners can tell which
	 * of the two setters posted it.
	 */
	public void setBrightness(float brightness) {
		if (brightness < 0){
			brightness = 0;
		} else if (brightness > 1) {
			brightness = 1;
		}
		mBrightness = brightness;
		saveBrightness();
		EventBus.getDefault().post(new BrightnessChangedEvent(false));
	}

	private synchronized void saveBrightness() {
		mPrefs.edit().putFloat(PREF_BRIGHTNESS, mBrightness).apply();
	}

	public void setAutoBrightness(boolean isAuto) {
		mIsAutoBrightness = isAuto;
		mPrefs.edit().putBoolean(PREF_AUTOBRIGHTNESS, mIsAutoBrightness).apply();
		EventBus.getDefault().post(new BrightnessChangedEvent(true));
	}

	public boolean isAutoBrightness() {
		return mIsAutoBrightness;
	}

	public float getBrightness() {
		return mBrightness;
	}

	/**
	 * Each constant maps to color resources and to a style class that matches a body.<class>
	 * selector in CSS. DAY, SEPIA and GREY share the dark link color, and NIGHT uses the light
	 * one.
	 */
	public enum Theme {
		DAY {
			@Override
			public int getTextColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorDarkText);
			}

			@Override
			public int getBackgroundColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorLightBackground);
			}

			@Override
			public int getLinksColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorDarkLinks);
			}

			@Override
			public String getStyleClass() {
				return "day";
			}
		},
		SEPIA {
			@Override
			public int getTextColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorSepiaText);
			}

			@Override
			public int getBackgroundColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorSepiaBackground);
			}

			@Override
			public int getLinksColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorDarkLinks);
			}

			@Override
			public String getStyleClass() {
				return "sepia";
			}
		},
		GREY {
			@Override
			public int getTextColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorGreyText);
			}

			@Override
			public int getBackgroundColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorGreyBackground);
			}

			@Override
			public int getLinksColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorDarkLinks);
			}

			@Override
			public String getStyleClass() {
				return "grey";
			}
		},
		NIGHT {
			@Override
			public int getTextColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorLightText);
			}

			@Override
			public int getLinksColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorLightLinks);
			}

			@Override
			public int getBackgroundColor(Context context) {
				return ContextCompat.getColor(context, R.color.colorBlackBackground);
			}

			@Override
			public String getStyleClass() {
				return "night";
			}
		};

		public abstract int getTextColor(Context context);

		public abstract int getBackgroundColor(Context context);

		public abstract int getLinksColor(Context context);

		public abstract String getStyleClass();

	}

	/**
	 * The style class names match the body.roman and body.sans rules at the end of CSS.
	 */
	public enum FontStyle {
		ROMAN{
			@Override
			public String getStyleClass() {
				return "roman";
			}
		},
		SANS{
			@Override
			public String getStyleClass() {
				return "sans";
			}
		};

		public abstract String getStyleClass();
	}
}
