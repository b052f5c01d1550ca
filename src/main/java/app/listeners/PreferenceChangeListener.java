package app.listeners;

import androidx.preference.Preference;

import java.util.Set;

import ru.mivevan.notepad.SettingsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    
    public final int kind;
    public final SettingsFragment f;

    public PreferenceChangeListener(SettingsFragment f, int k) { this.kind = k; this.f = f; }

    @Override
    public boolean onPreferenceChange(Preference preference, Object n) {
        // Kind 0 passes the negated boolean to dblClickEdit, and kind 1 requires a Set. Other
        // kinds refresh the auto-delete summary.
        switch (this.kind) {
            case 0: {
        f.findPreference("dblClickEdit").setVisible(!(Boolean) n);
        return true;

            }

            case 1: {
        f.updateAutoUrlSummary((Set) n);
        return true;

            }

            default: {
        f.updateListPreferenceSummary(f.autoDeletePref, n.toString());
        return true;

            }
        }
    }
}
