/*
 * Reacts to setting changes for SettingsFragment by kind and always accepts the new value. Kind 0
 * toggles dblClickEdit, kind 1 refreshes the auto-URL summary from a Set, and other kinds refresh
 * the auto-delete list summary.
 */
package app.listeners;

import androidx.preference.Preference;

import java.util.Set;

import ru.mivevan.notepad.SettingsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    
    public final int kind;
    public final SettingsFragment fragment;

    public PreferenceChangeListener(SettingsFragment fragment, int kind) { this.kind = kind; this.fragment = fragment; }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.kind) {
            case 0: {
        // dblClickEdit is visible only while the new Boolean is false.
        fragment.findPreference("dblClickEdit").setVisible(!(Boolean) newValue);
        return true;

            }

            case 1: {
        fragment.updateAutoUrlSummary((Set) newValue);
        return true;

            }

            default: {
        fragment.updateListPreferenceSummary(fragment.autoDeletePref, newValue.toString());
        return true;

            }
        }
    }
}
