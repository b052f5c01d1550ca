package app.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import ru.mivevan.notepad.SecondActivity;
import ru.mivevan.notepad.SettingsFragment;

public final class ThemeSettingsClickListener implements Preference.e_2 {
  public final SettingsFragment fragment;

  @Override
  public final boolean a(Preference preference) {
    // Opens theme settings through the "ShowThemeSettings" action. Returning true marks the
    // preference click as handled.
    Intent intent = new Intent(fragment.p(), SecondActivity.class);
    intent.setAction("ShowThemeSettings");
    fragment.p().startActivity(intent);
    return true;
  }

  public ThemeSettingsClickListener(SettingsFragment callFromInstance) {
    this.fragment = callFromInstance;
  }
}
