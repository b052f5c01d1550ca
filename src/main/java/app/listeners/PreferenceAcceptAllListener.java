/*
 * Reports every click on its preference as handled, doing nothing else.
 */
package app.listeners;

import androidx.preference.Preference;

public final class PreferenceAcceptAllListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
