package ru.mivevan.notepad;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import callbacks.SettingsCallback;
import app.listeners.AccentColorPreferenceListener;
import app.listeners.DefaultSettingsPreferenceListener;
import app.listeners.FolderColorPreferenceListener;
import app.listeners.FolderPathChangeListener;
import app.listeners.PrimaryColorPreferenceListener;
import app.listeners.WidgetUtils;
import ru.mivevan.notepad.lite.R;
import v3.ColorUtils;

/**
 * Theme settings screen. The primary and accent selections are combined into a key that selects
 * the app theme.
 */
public class ThemePreferencesFragment extends PreferenceFragmentCompat {
    public App app;
    public Preference primaryColorPref;
    public Preference accentColorPref;
    public ListPreference nightModePref;
    public CheckBoxPreference richThemePref;
    public ColorPickerDialog primaryColorPicker;
    public ColorPickerDialog accentColorPicker;
    public static final int DEFAULT_INDEX = 0;

    public Preference folderColorPref;
    public ListPreference customColorModePref;
    public ColorPickerDialog folderColorPicker;

    public String[]colorKeys=new String[20];

    public final void syncNightModeSummary(String newValue){
        if(newValue==null){
            newValue=nightModePref.X;
        }
        // A value with no match (index below 0) falls back to element 1.
        int index = nightModePref.E(newValue);
        String s=(index>=0?nightModePref.V[index]:nightModePref.V[1]).toString();
        nightModePref.A(s);


    }

    @Override
    public final void v0() {
        app = (App) p().getApplication();
        for(int i=0;i<=19;++i){
            // Keys are lowercase with spaces removed, so a name like "Deep Orange" becomes
            // "deeporange". COLOR_NAMES needs at least 20 entries.
            colorKeys[i]=ColorUtils.COLOR_NAMES[i].toLowerCase().replace(" ","");
        }

        u0(R.xml.pref_theme);
        SettingsFragment.tintPreferenceIcons(s(), W.g);
        primaryColorPref = i("ThemePrimaryColor");
        primaryColorPref.h = new PrimaryColorPreferenceListener(this);

        accentColorPref = i("ThemeAccentColor");
        accentColorPref.h = new AccentColorPreferenceListener(this);

        nightModePref = (ListPreference)i("ThemeNightMode");
        nightModePref.g = new SettingsCallback(this);
        syncNightModeSummary(null);


        richThemePref = (CheckBoxPreference)i("RichTheme");
        richThemePref.h = new DefaultSettingsPreferenceListener(this);
        richThemePref.y(!nightModePref.X.equals("1"));



        primaryColorPicker = new ColorPickerDialog();
        // Primary and accent default to index 0, and the folder color defaults to 13.
        primaryColorPicker.selectedIndex = app.prefs.getInt("ThemePrimaryColor", DEFAULT_INDEX);
        primaryColorPicker.listener = new ThemePrimaryColorListener(this);

        accentColorPicker = new ColorPickerDialog();
        accentColorPicker.selectedIndex = app.prefs.getInt("ThemeAccentColor", DEFAULT_INDEX);
        accentColorPicker.listener = new ThemeAccentColorListener(this);

        final String[] colorNames = B().getStringArray(R.array.colorNames);
        primaryColorPref.A(colorNames[primaryColorPicker.selectedIndex]);
        accentColorPref.A(colorNames[accentColorPicker.selectedIndex]);

        folderColorPref = i("DefFolderColor");
        folderColorPref.h = new FolderColorPreferenceListener(this);

        folderColorPicker = new ColorPickerDialog();
        folderColorPicker.selectedIndex = app.prefs.getInt("DefFolderColor", 13);
        folderColorPicker.listener = new DefFolderColorListener(this);
        updateFolderColorSummary();

        customColorModePref = (ListPreference) i("CustomColorMode");
        customColorModePref.g = new FolderPathChangeListener(this);
        updateCustomColorSummary(null);

    }


    public final void updateFolderColorSummary() {
        final String[] colorNames = B().getStringArray(R.array.colorNames);
        // selectedIndex must lie within colorNames.
        folderColorPref.A(colorNames[folderColorPicker.selectedIndex]);
    }

    public final void updateCustomColorSummary(String newValue) {
        String v = newValue != null ? newValue : app.prefs.getString("CustomColorMode", "full");
        // Unlike night mode there is no fallback, so v must be one of the preference's values.
        int index = customColorModePref.E(v);
        String s = customColorModePref.V[index].toString();
        customColorModePref.A(s);
        // Index coloring is on only in "full" mode, which is also the default.
        BitmapUtils.useIndexColor = v.equals("full");
    }

    public static void setDefaultFolderColor(ThemePreferencesFragment tpf, int color) {
        tpf.app.prefs.edit().putInt("DefFolderColor", color).apply();
        tpf.app.applyThemeSettings();
        // The cached icon is dropped so the old color is not reused.
        App.cachedFolderIcon = null;
    }

    public static void applyTheme(ThemePreferencesFragment tpf) {
        // Key format is primary_accent, for example "deeporange_teal".
        java.lang.String newThemeKey=tpf.colorKeys[tpf.primaryColorPicker.selectedIndex]+"_"+tpf.colorKeys[tpf.accentColorPicker.selectedIndex];
        // The key is saved even when no theme matches it.
        tpf.app.prefs.edit().putString("AppThemeKey2", newThemeKey).apply();

        Activity activity = tpf.p();
        // try to find theme for this color combination
        AppTheme.ThemeInfo foundTheme = AppTheme.findTheme(newThemeKey);
        // if found theme - change currentTheme
        if (foundTheme != null) {
            AppTheme.currentTheme = foundTheme;
            // Apply theme
            AppTheme.themeResId = foundTheme.resId;
            // The activity is recreated only when a matching theme exists, while widgets and theme
            // settings refresh either way.
            activity.recreate();
        }
        WidgetUtils.updateAllWidgets(tpf.p());
        tpf.app.applyThemeSettings();
    }
}
