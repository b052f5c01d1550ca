/*
 * Saves the theme color picked for one home screen widget and redraws both the preview and the
 * widget.
 */
package app.listeners;

import android.content.SharedPreferences;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.WidgetConfigFragment;

public final class WidgetThemeColorListener implements ColorPickerDialog.ColorSelectListener {
    public final WidgetConfigFragment fragment;
    public final int defaultIndex;

    public WidgetThemeColorListener(WidgetConfigFragment fragment, int defaultIndex) {
        this.fragment = fragment;
        this.defaultIndex = defaultIndex;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        SharedPreferences.Editor editor = fragment.prefs.edit();
        // The default choice is stored as an absent key rather than as its index: choosing
        // defaultIndex for widget id 7 removes WIDGET_THEME_COLOR_7, while any other index is
        // stored under that key.
        if (index == defaultIndex) {
            editor.remove("WIDGET_THEME_COLOR_" + fragment.appWidgetId);
        } else {
            editor.putInt("WIDGET_THEME_COLOR_" + fragment.appWidgetId, index);
        }
        editor.apply();

        fragment.updateColorPreview();
        WidgetUtils.updateWidget(fragment.requireContext(), fragment.appWidgetId);
        dlg.dismissDialog();
    }
}
