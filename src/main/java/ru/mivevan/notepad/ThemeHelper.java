/*
 * Holds the app's theme state in static fields: registered themes, the chosen theme id, the night
 * mode and the rich-theme flag. applyTheme puts the chosen theme on a context, and
 * recreateIfChanged recreates an activity when these values no longer match the caller's. Night
 * mode follows the system configuration only on Android 10 and later in follow-system mode and
 * otherwise comes from defaultNightMode. The remaining helpers color the window, status bar,
 * navigation bar, task entry and menu icons from resolved theme attributes.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;

import ru.mivevan.notepad.lite.R;

public final class ThemeHelper {
	/**
	 * 0 means no theme chosen, in which case applyTheme leaves the context's theme alone.
	 */
	public static int themeResId = 0;
	public static final ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
	
	public static ThemeInfo currentTheme = null;
	
	/**
	 * applyTheme skips setTheme when themeResId equals this value.
	 */
	public static int appliedThemeResId = 0;
	public static int defaultNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
	public static boolean richTheme = false;

	/**
	 * False before Android 10 even in follow-system mode, so isNightModeActive then ignores the
	 * system configuration.
	 */
	public static boolean shouldFollowSystemNightMode() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && defaultNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
	}

	public static void setDefaultNightMode(int mode) {
		// Returns early on an unchanged mode, since AppCompatDelegate.setDefaultNightMode can
		// recreate running activities.
		if (mode == defaultNightMode)
			return;
		defaultNightMode = mode;
		AppCompatDelegate.setDefaultNightMode(mode);
	}

	public static void styleNavigationBar(Window window, boolean isNightTheme) {
		// Only day themes on Oreo and later get the light navigation bar color with dark
		// navigation icons.
		if (isNightTheme || !DialogUtils.isOreoOrLater()) 
			return;

		window.setNavigationBarColor(0xFFFAFAFA);
		int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
		window.getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
	}

	public static boolean recreateIfChanged(AppCompatActivity activity, int themeResId, boolean isNightTheme, boolean richTheme) {
		// A change of theme id, night mode or rich theme flag triggers recreate(); true means the
		// activity is being recreated.
		if (ThemeHelper.themeResId != themeResId || isNightTheme != isNightModeActive(activity)
				|| ThemeHelper.richTheme != richTheme) {
			activity.recreate();
			return true;
		}
		return false;
	}

	public static ThemeInfo findTheme(String currentThemeName) {
		for (final ThemeInfo info : themes) {
			if (info.name.equals(currentThemeName))
				return info;
		}
		return null;
	}

	public static int resolveThemeColor(Context context, int attribute) {
		final TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(attribute, tv, true);
		// An attribute that resolves to something other than a color int, such as a drawable,
		// yields Color.RED.
		if (tv.type < TypedValue.TYPE_FIRST_COLOR_INT || tv.type > TypedValue.TYPE_LAST_COLOR_INT) {
			return Color.RED;
		}
		return tv.data;
	}

	public static boolean isNightModeActive(Context context) {
		// E.g. follow-system mode on Android 9 gives false here, because the mode is not
		// MODE_NIGHT_YES.
		if (!shouldFollowSystemNightMode()) {
			return (defaultNightMode == AppCompatDelegate.MODE_NIGHT_YES);
		}
		return (context.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Names are not checked for duplicates; findTheme returns the first theme with a matching
	 * name, or null.
	 */
	public static void registerTheme(String name, int resId) {
		final ThemeInfo info = new ThemeInfo(name, resId);
		themes.add(info);
	}

	public static final class ThemeInfo {
		public final String name;
		public final int resId;

		public ThemeInfo(String themeName, int themeResId) {
			super();
			this.name = themeName;
			this.resId = themeResId;
		}
	}

	public static void updateTaskDescription(Activity activity, CharSequence title) {
		// An empty or null title leaves the task description unchanged.
		if (TextUtils.isEmpty(title))
			return;
		final Bitmap iconLarge = BitmapFactory.decodeResource(activity.getResources(), 
				R.mipmap.ic_launcher);
		// The task entry takes the theme's colorPrimary, or red when that attribute is not a
		// color.
		int bgColor = resolveThemeColor(activity, R.attr.colorPrimary);
		ActivityManager.TaskDescription descr = new ActivityManager.TaskDescription(title.toString(),
				iconLarge, bgColor);
		activity.setTaskDescription(descr);
	}

	public static int applyTheme(Context context) {
		if (themeResId != appliedThemeResId && themeResId != 0) {
			context.setTheme(themeResId);
		}
		return themeResId;
	}

	public static void tintMenuIcons(final Context context, Menu menu, Drawable homeDrawable) {
		// Icons are tinted only on API levels 24 and 25; on any other version the drawables are
		// left untouched.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
			return;
		final int tintColor = resolveThemeColor(context, R.attr.colorOnPrimary);
		if (homeDrawable != null) {
			homeDrawable.setTint(tintColor);
		}
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			Drawable drawable = item.getIcon();
			if (drawable != null) {
				drawable.setTint(tintColor);
			}
		}
	}

	public static void updateWindowColors(Activity activity, boolean setBackground) {
		if (setBackground) {
			// Night mode gives a black window background, day mode a white one.
			int color = isNightModeActive(activity) ? Color.BLACK : Color.WHITE;
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
		}
		updateStatusBarColors(activity);
	}

	private static void updateStatusBarColors(Activity activity) {
		// The status bar takes colorPrimaryVariant from the current theme.
		int themeColor = resolveThemeColor(activity, R.attr.colorPrimaryVariant);
		activity.getWindow().setStatusBarColor(themeColor);
	}
}
