/*
 * Applies setting changes for SettingsFragment by kind and accepts every value. Kind 0 shows the
 * chosen typeface as the summary, and kind 1 refreshes all widgets and stores hideTitle. Kind 2
 * updates the date format summary, and other kinds switch the locale.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.SettingsFragment;

public final class PreferenceValueListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final SettingsFragment fragment;
    public PreferenceValueListener(SettingsFragment fragment, int kind) { this.fragment = fragment; this.kind = kind; }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.kind) {
            case 0: {
        String val = newValue.toString();
        if (val == null) val = fragment.app.prefs.getString("noteTypeFace", "Sans");
        fragment.noteTypeFacePref.setSummary(val);
        return true;

            }

            case 1: {
        WidgetUtils.updateAllWidgets(fragment.getActivity());
        App.hideTitle = (Boolean) newValue;
        return true;

            }

            case 2: {
        fragment.updateListPreferenceSummary(fragment.dateFormatPref, newValue.toString());
        return true;

            }

            default: {
        fragment.updateListPreferenceSummary(fragment.localePref, newValue.toString());
        // The app is marked dirty and the locale is applied before recreate, so the recreated
        // activity is built after the change.
        fragment.app.dirty = true;
        fragment.app.applyLocale(fragment.getActivity(), newValue.toString());
        fragment.getActivity().recreate();
        return true;

            }
        }
    }
}
