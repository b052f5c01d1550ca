/*
 * Handles a change of its preference: any value except "contentProvider" turns on immediate
 * search, which commit saves at once. The fragment is then told of the new place and
 * updateDatabasePath is posted to run later; returning true accepts the value.
 */
package app.listeners;

import android.os.Handler;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.SettingsFragment;

public final class SearchModeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public SearchModeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        App.searchImmediate = !newValue.equals("contentProvider");
        this.fragment.app.prefs.edit().putBoolean("search_immediate", App.searchImmediate).commit();
        SettingsFragment fragment = this.fragment;
        fragment.app.dbPathChanged = true;
        fragment.onDatabasePlaceChanged(newValue.toString());
        (new Handler()).post(() -> this.fragment.updateDatabasePath());
        return true;
    }
}
