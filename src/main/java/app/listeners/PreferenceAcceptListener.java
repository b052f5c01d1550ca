/*
 * Consumes each click on its preference without any other action.
 */
package app.listeners;

import androidx.preference.Preference;

public final class PreferenceAcceptListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
