/*
 * Opens theme settings by starting SecondActivity with the ShowThemeSettings action from the
 * settings screen's activity; returning true marks the preference click as handled.
 */
package app.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import ru.mivevan.notepad.SecondActivity;
import ru.mivevan.notepad.SettingsFragment;

public final class ThemeSettingsClickListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment fragment;

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    Intent intent = new Intent(fragment.getActivity(), SecondActivity.class);
    intent.setAction("ShowThemeSettings");
    fragment.getActivity().startActivity(intent);
    return true;
  }

  public ThemeSettingsClickListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
