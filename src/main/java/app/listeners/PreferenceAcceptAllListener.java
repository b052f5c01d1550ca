package app.listeners;

import androidx.preference.Preference;

public final class PreferenceAcceptAllListener implements Preference.e_2 {
    @Override
    public final boolean a(Preference preference) {
        // Returns true for every preference.
        return true;
    }
}
