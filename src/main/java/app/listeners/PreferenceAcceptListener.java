package app.listeners;

import androidx.preference.Preference;

public final class PreferenceAcceptListener implements Preference.e_2 {
    @Override
    public final boolean a(Preference preference) {
        return true;
    }
}
