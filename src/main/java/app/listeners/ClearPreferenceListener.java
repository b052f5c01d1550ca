package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class ClearPreferenceListener implements Preference.e_2 {
  public final SettingsFragment fragment;

  @Override
  public final boolean a(Preference preference) {
    // Clears the preview font for fontKey by storing an empty string. Returning true marks the
    // click as handled.
    fragment.previewFontConfig.setValue(fragment.fontKey, "");
    return true;
  }

  public ClearPreferenceListener(SettingsFragment callFromInstance) {
    this.fragment = callFromInstance;
  }
}
