package app.listeners;

import android.content.SharedPreferences;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.WidgetConfigFragment;

public final class WidgetThemeColorListener implements ColorPickerDialog.ColorSelectListener {
    public final WidgetConfigFragment fragment;
    public final int defaultColor;

    public WidgetThemeColorListener(WidgetConfigFragment fragment, int defaultColor) {
        this.fragment = fragment;
        this.defaultColor = defaultColor;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int presetId, int color) {
        WidgetConfigFragment fragment = this.fragment;

        SharedPreferences.Editor e = fragment.prefs.edit();
        // Picking the default color removes the key instead of storing it. The key exists only for
        // non-default colors, for example "WIDGET_THEME_COLOR_17" for widget 17.
        if (color == defaultColor) {
            e.remove("WIDGET_THEME_COLOR_" + fragment.appWidgetId);
        } else {
            e.putInt("WIDGET_THEME_COLOR_" + fragment.appWidgetId, color);
        }
        e.apply();

        // The preview and the widget are refreshed only after the edit is applied.
        fragment.updateColorPreview();
        WidgetUtils.updateWidget(fragment.requireContext(), fragment.appWidgetId);
        dlg.dismissDialog();
    }
}
