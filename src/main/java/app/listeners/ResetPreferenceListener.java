package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class ResetPreferenceListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment fragment;

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    // Shows the note font size dialog; FontSizeSliderHandler stores the chosen ratio. Returning
    // true marks the click as handled.
    fragment.noteFontConfig.show(fragment.getParentFragmentManager(), "");
    return true;
  }

  public ResetPreferenceListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
