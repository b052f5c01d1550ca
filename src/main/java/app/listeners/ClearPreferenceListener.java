package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.SettingsFragment;

public final class ClearPreferenceListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment fragment;

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    // Shows the list font size dialog; ListFontSizeListener stores the chosen ratio. Returning true
    // marks the click as handled.
    fragment.previewFontConfig.show(fragment.getParentFragmentManager(), "");
    return true;
  }

  public ClearPreferenceListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
