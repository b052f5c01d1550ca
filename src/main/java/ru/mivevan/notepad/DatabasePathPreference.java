/*
 * An EditTextPreference whose click can be intercepted by an assignable listener before the
 * default edit dialog opens.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class DatabasePathPreference extends EditTextPreference {
  public DatabasePathPreference(Context context) {
    super(context);
  }

  public DatabasePathPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DatabasePathPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // нестандартный обработчик нажатия
  public Preference.OnPreferenceClickListener clickListener;

  /**
   * With no listener, or a listener that returns false, the default EditTextPreference click runs
   * and opens its edit dialog.
   */
  @Override
  public void onClick() {
    // если нестандартный обработчик есть и обработал нажатие - стандартный не вызываем
    if ((clickListener == null) || !clickListener.onPreferenceClick(this)) {
      super.onClick();
    }
  }

}
