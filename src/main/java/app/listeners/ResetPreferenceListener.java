package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class ResetPreferenceListener implements Preference.e_2 {
  public final SettingsFragment fragment;

  @Override
  public final boolean a(Preference preference) {
    // Clears the note font for fontKey by storing an empty string. Returning true marks the click
    // as handled.
    fragment.noteFontConfig.setValue(fragment.fontKey, "");
    return true;
  }

  public ResetPreferenceListener(SettingsFragment callFromInstance) {
    this.fragment = callFromInstance;
  }
}
