package app.listeners;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.lite.R;

public final class WaitDialog extends ProgressDialog {
  /**
   * Cannot be cancelled. context builds the dialog; themeContext supplies the theme's window
   * background colour.
   */
  public WaitDialog(Context context, Context themeContext) {
    super(context);
    setCancelable(false);
    int windowBackground = ThemeHelper.resolveThemeColor(themeContext, android.R.attr.windowBackground);
    getWindow().setBackgroundDrawable(new ColorDrawable(windowBackground));
    setTitle(R.string.wait_message);
  }
}
