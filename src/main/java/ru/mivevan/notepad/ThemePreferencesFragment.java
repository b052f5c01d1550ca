/*
 * Settings screen for appearance: primary and accent theme colours, night mode, the rich theme
 * option, the default folder colour and the custom colour mode. onCreatePreferences binds each
 * preference to its listener and builds three colour pickers, whose selected indices are read from
 * app.prefs. The pickers' listeners write their changes back through the static
 * setDefaultFolderColor and applyTheme. Colour choices are stored as palette indices, and a theme
 * is looked up by a key built from the primary and accent colour names.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.os.Bundle;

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

public class ThemePreferencesFragment extends PreferenceFragmentCompat {
    public App app;
    public Preference primaryColorPref;
    public Preference accentColorPref;
    public ListPreference nightModePref;
    public CheckBoxPreference richThemePref;
    public ColorPickerDialog primaryColorPicker;
    public ColorPickerDialog accentColorPicker;
    /**
     * Palette index used when no primary or accent colour is stored.
     */
    public static final int DEFAULT_INDEX = 0;

    public Preference folderColorPref;
    public ListPreference customColorModePref;
    public ColorPickerDialog folderColorPicker;

    /**
     * Lookup keys for the first 20 palette colours, indexed like the picker indices and filled in
     * onCreatePreferences.
     */
    public String[]colorKeys=new String[20];

    public final void syncNightModeSummary(String newValue){
        if(newValue==null){
            newValue=nightModePref.getValue();
        }
        int index = nightModePref.findIndexOfValue(newValue);
        // An unknown value falls back to the second entry rather than failing.
        String s=(index>=0?nightModePref.getEntries()[index]:nightModePref.getEntries()[1]).toString();
        nightModePref.setSummary(s);


    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // App must be set first, because the pickers and listeners below read app.prefs.
        app = (App) getActivity().getApplication();
        for(int i=0;i<=19;++i){
            // Keys are lowercase with spaces removed, so a name like "Deep Orange" becomes
            // "deeporange". NAMES needs at least 20 entries.
            colorKeys[i]=ColorPalette.NAMES[i].toLowerCase().replace(" ","");
        }

        addPreferencesFromResource(R.xml.pref_theme);
        SettingsFragment.tintPreferenceIcons(getContext(), getPreferenceScreen());
        primaryColorPref = findPreference("ThemePrimaryColor");
        primaryColorPref.setOnPreferenceClickListener(new PrimaryColorPreferenceListener(this));

        accentColorPref = findPreference("ThemeAccentColor");
        accentColorPref.setOnPreferenceClickListener(new AccentColorPreferenceListener(this));

        nightModePref = findPreference("ThemeNightMode");
        nightModePref.setOnPreferenceChangeListener(new SettingsCallback(this));
        syncNightModeSummary(null);


        richThemePref = findPreference("RichTheme");
        richThemePref.setOnPreferenceClickListener(new DefaultSettingsPreferenceListener(this));
        // Visibility is set here only from the stored night mode value; it is hidden when that
        // value is "1".
        richThemePref.setVisible(!nightModePref.getValue().equals("1"));



        primaryColorPicker = new ColorPickerDialog();
        primaryColorPicker.selectedIndex = app.prefs.getInt("ThemePrimaryColor", DEFAULT_INDEX);
        primaryColorPicker.listener = new ThemePrimaryColorListener(this);

        accentColorPicker = new ColorPickerDialog();
        accentColorPicker.selectedIndex = app.prefs.getInt("ThemeAccentColor", DEFAULT_INDEX);
        accentColorPicker.listener = new ThemeAccentColorListener(this);

        final String[] colorNames = getResources().getStringArray(R.array.colorNames);
        // colorNames must have an entry for every stored index, or this lookup throws.
        primaryColorPref.setSummary(colorNames[primaryColorPicker.selectedIndex]);
        accentColorPref.setSummary(colorNames[accentColorPicker.selectedIndex]);

        folderColorPref = findPreference("DefFolderColor");
        folderColorPref.setOnPreferenceClickListener(new FolderColorPreferenceListener(this));

        folderColorPicker = new ColorPickerDialog();
        // With nothing stored, the default folder colour is index 13, unlike the theme colours'
        // default of 0.
        folderColorPicker.selectedIndex = app.prefs.getInt("DefFolderColor", 13);
        folderColorPicker.listener = new DefFolderColorListener(this);
        updateFolderColorSummary();

        customColorModePref = findPreference("CustomColorMode");
        customColorModePref.setOnPreferenceChangeListener(new FolderPathChangeListener(this));
        updateCustomColorSummary(null);

    }


    public final void updateFolderColorSummary() {
        final String[] colorNames = getResources().getStringArray(R.array.colorNames);
        folderColorPref.setSummary(colorNames[folderColorPicker.selectedIndex]);
    }

    public final void updateCustomColorSummary(String newValue) {
        // A null newValue means the stored value is used, defaulting to "full".
        String mode = newValue != null ? newValue : app.prefs.getString("CustomColorMode", "full");
        // Unlike night mode there is no fallback, so mode must be one of the preference's values.
        int index = customColorModePref.findIndexOfValue(mode);
        String s = customColorModePref.getEntries()[index].toString();
        customColorModePref.setSummary(s);
        // Only the "full" mode turns on index colouring in BitmapUtils.
        BitmapUtils.useIndexColor = mode.equals("full");
    }

    /**
     * Persists the folder colour index, reapplies the theme settings and drops the cached folder
     * icon so that it has to be built again with the new colour.
     */
    public static void setDefaultFolderColor(ThemePreferencesFragment tpf, int colorIndex) {
        tpf.app.prefs.edit().putInt("DefFolderColor", colorIndex).apply();
        tpf.app.applyThemeSettings();
        App.cachedFolderIcon = null;
    }

    public static void applyTheme(ThemePreferencesFragment tpf) {
        // Joins the primary and accent keys; for example, names Deep Orange and Teal would give
        // "deeporange_teal".
        String newThemeKey=tpf.colorKeys[tpf.primaryColorPicker.selectedIndex]+"_"+tpf.colorKeys[tpf.accentColorPicker.selectedIndex];
        // The key is saved even when no theme matches it.
        tpf.app.prefs.edit().putString("AppThemeKey2", newThemeKey).apply();

        Activity activity = tpf.getActivity();
        // try to find theme for this color combination
        ThemeHelper.ThemeInfo foundTheme = ThemeHelper.findTheme(newThemeKey);
        // if found theme - change currentTheme
        if (foundTheme != null) {
            ThemeHelper.currentTheme = foundTheme;
            // Apply theme
            ThemeHelper.themeResId = foundTheme.resId;
            // The activity is recreated only when a matching theme exists, so the new theme
            // resource takes effect; widgets and theme settings are updated either way.
            activity.recreate();
        }
        WidgetUtils.updateAllWidgets(tpf.getActivity());
        tpf.app.applyThemeSettings();
    }
}
