/*
 * A shared listener that copies the new Boolean value into the static NoteFragment.markdownEnabled
 * and always accepts the change.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.NoteFragment;

public final class NotificationPrefListener implements Preference.OnPreferenceChangeListener {

    public static final NotificationPrefListener INSTANCE = new NotificationPrefListener();

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        NoteFragment.markdownEnabled = (Boolean) newValue;
        return true;
    }
}
