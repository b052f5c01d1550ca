/*
 * Static helpers for note home-screen widgets: choosing a widget's color, asking every NoteWidget
 * to update through a broadcast, and redrawing one widget directly.
 */
package app.listeners;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import storage.FileEntry;

import ru.mivevan.notepad.NoteWidget;

import util.FileUtils;

public final class WidgetUtils {
    // Widget-specific color first, then the note's color, then the app theme color
    public static int getWidgetThemeColor(Context context, int appWidgetId, FileEntry fileEntry, SharedPreferences prefs) {
        // -1 is the unset default, so any negative stored value falls through to the note color.
        int widgetColor = prefs.getInt("WIDGET_THEME_COLOR_" + appWidgetId, -1);
        if (widgetColor >= 0) {
            return widgetColor;
        }
        int noteColor = FileUtils.getColorIndex(context, fileEntry);
        if (noteColor >= 0) {
            return noteColor;
        }
        // Still -1 when the theme color was never stored, so callers must handle a negative
        // result.
        return prefs.getInt("ThemePrimaryColor", -1);
    }

    public static void updateAllWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, NoteWidget.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        // With no placed widgets no broadcast is sent.
        if (appWidgetIds.length != 0) {
            Intent intent = new Intent();
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            // Explicit, so it still reaches the manifest receiver on API 26+ (implicit broadcasts are not delivered there)
            intent.setComponent(componentName);
            // The ids go under this app-specific key, so the receiver must read that key to find
            // them.
            intent.putExtra("ru.mivevan.notepad.appWidgetIds", appWidgetIds);
            intent.putExtra("appWidgetProvider", componentName);
            context.sendBroadcast(intent);
        }
    }

    public static void updateWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetInfo is null for an id not bound to any widget, so such ids are skipped.
        if (appWidgetManager != null && appWidgetManager.getAppWidgetInfo(widgetId) != null) {
            ComponentName provider = appWidgetManager.getAppWidgetInfo(widgetId).provider;
            ComponentName componentName = new ComponentName(context, NoteWidget.class);
            // Only widgets whose provider is NoteWidget are drawn; ids of other providers are
            // ignored.
            if (componentName.equals(provider)) {
                NoteWidget.drawWidget(context, appWidgetManager, widgetId);
            }
        }
    }
}
