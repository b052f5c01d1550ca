/*
 * Copies a newly chosen list typeface into the settings list preference. When the new value reads
 * as null, it falls back to the stored listTypeFace value, with Sans as the default.
 */
package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class ListTypeFaceListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment fragment;

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    SettingsFragment fragment = this.fragment;
    String typeFace = newValue.toString();
    if (typeFace == null) {
      typeFace = fragment.app.prefs.getString("listTypeFace", "Sans");
    }

    fragment.listTypeFacePref.setValue(typeFace);
    // Returning true lets the preference library save the new value as well.
    return true;
  }

  public ListTypeFaceListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
