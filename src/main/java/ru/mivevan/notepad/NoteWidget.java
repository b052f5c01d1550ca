/*
 * Home-screen widget provider that shows one note's text under a title bar. The chosen note is
 * kept per widget as a relative path under "WIDGET_NOTE_<id>", and its theme color under
 * "WIDGET_THEME_COLOR_<id>"; both are removed when the widget is deleted. Update broadcasts go
 * through onReceive to onUpdate, which redraws only the ids owned by this provider. drawWidget
 * builds the RemoteViews each time: layout and colors from the night-mode setting and the color
 * index, title and content from the note file, and click intents for configuring or opening the
 * note.
 */
package ru.mivevan.notepad;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.listeners.WidgetUtils;
import storage.FileEntry;
import util.FileUtils;

import ru.mivevan.notepad.lite.R;

public class NoteWidget extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
     {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Both per-widget keys are removed in one editor and committed with a single apply.
        for (int appWidgetId: appWidgetIds) {
            editor.remove("WIDGET_NOTE_" + Integer.toString(appWidgetId));
            editor.remove("WIDGET_THEME_COLOR_" + Integer.toString(appWidgetId));
        }
        editor.apply();

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
     {
        boolean bHandled = false;
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                // Only this custom extra is read here. If it is missing or empty, the broadcast
                // falls through to the base class.
                int[] appWidgetIds = extras.getIntArray("ru.mivevan.notepad.appWidgetIds");
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    bHandled = true;
                }
            } else {
                // an update without extras is treated as handled
                bHandled = true;
            }
        }

        if (bHandled == false) {
            super.onReceive(context, intent);
            DialogUtils.logDebug("onReceive");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ComponentName thisWidget = new ComponentName(context, NoteWidget.class);
        for (int appWidgetId: appWidgetIds) {
            // Ids registered to another provider are skipped, so only this widget class is
            // redrawn.
            if (thisWidget.equals(appWidgetManager.getAppWidgetInfo(appWidgetId).provider))
                this.drawWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
     {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        FileEntry root = App.findNotepadFolder(context, App.getDbRootPath(context, appPreferences));
        FileEntry note = FileUtils.findByPath(root, appPreferences.getString("WIDGET_NOTE_" + appWidgetId, ""));
        boolean bFollowSystem = ThemeHelper.shouldFollowSystemNightMode();
        Context appCtxt = context.getApplicationContext();
        boolean bIsNight = ThemeHelper.isNightModeActive(appCtxt);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int nColorFg = 0;
        int nColorBg = 0;
        int nTitleColorBg = 0;
        int nTitleColorFg = 0;
        int nNoteTextViewId = R.id.widget_note;
        int nLayoutId = R.layout.note_widget;
        // The index chooses a palette entry and, when following the system, the layout.
        int nColorIndex = WidgetUtils.getWidgetThemeColor(context, appWidgetId, note, prefs);

        // color index 19 gets the plain white layout and keeps the title background untouched
        if (bFollowSystem == true)
            nLayoutId =
                    nColorIndex == 19
                            ? R.layout.note_widget_day_night_white
                            : ColorPalette.shades[nColorIndex] <= 5
                                                                    ? R.layout.note_widget_day_night_dark_title
                                                                    : R.layout.note_widget_day_night_light_title;

        RemoteViews views = new RemoteViews(context.getPackageName(), nLayoutId);

        // Without system following, body colors are set explicitly. At night, the RichTheme
        // preference swaps the material dark background for pure black.
        if (bFollowSystem == false) {
            if (bIsNight)
            {
                nColorBg = prefs.getBoolean("RichTheme", false) ? Color.BLACK : context.getResources().getColor(R.color.background_material_dark);
                nColorFg = context.getResources().getColor(R.color.foreground_material_dark);
            }
            else
            {
                nColorBg = context.getResources().getColor(R.color.background_material_light);
                nColorFg = context.getResources().getColor(R.color.foreground_material_light);
            }

            views.setInt(R.id.widget_note_layout, "setBackgroundColor", nColorBg);
            views.setTextColor(R.id.widget_note, nColorFg);
        }

        // The palette row is 8 when following the system, otherwise 9 at night and 6 by day. The
        // same number is also the shade threshold for the title text color.
        int nTextTheme;
        if (bFollowSystem == true)
            nTextTheme = 8;
        else
            if (bIsNight == true)
                nTextTheme = 9;
            else
                nTextTheme = 6;

        nTitleColorBg = ColorPalette.getColors(nTextTheme)[nColorIndex];
        if (bFollowSystem == true) {
            // The mask clears the 0x10 bit of the alpha byte, so an opaque alpha of 0xFF becomes
            // 0xEF and the title turns slightly translucent.
            nTitleColorBg = nTitleColorBg & 0xEFFFFFFF;
        }
        // Color index 19 in fixed-theme mode uses the body background for the title.
        if ((bFollowSystem == false) && (nColorIndex == 19))
            nTitleColorBg = nColorBg;
        // The title background is left untouched only when following the system with index 19,
        // whose white layout keeps its own.
        if ((bFollowSystem == false) || (nColorIndex != 19))
            views.setInt(R.id.widget_title, "setBackgroundColor", nTitleColorBg);

        if (bFollowSystem == false) {
            // Shades at or below the row number get white text, others black. For example at night
            // (9), shade 9 is white and shade 10 black. The settings icon variant matches the text
            // color.
            nTitleColorFg =
                    ColorPalette.shades[nColorIndex] <= nTextTheme ? Color.WHITE : Color.BLACK;
            int nDrawableId =
                    nTitleColorFg == Color.BLACK ? R.drawable.ic_settings_black : R.drawable.ic_settings;
            views.setTextViewCompoundDrawables(R.id.widget_title, 0, 0, nDrawableId, 0);
            views.setTextColor(R.id.widget_title, nTitleColorFg);
        }

        String title = context.getString(R.string.app_name);
        // Directories and a missing note keep the app name as the title.
        if ((note != null) && !note.isDirectory())
            title = FileUtils.getDisplayTitle(root, note);
        views.setTextViewText(R.id.widget_title, title);

        CharSequence content = note == null ? "" : NoteFragment.readFileUtf8(context, note);
        String fileExt = note == null ? "" : FileUtils.splitFileName(note)[1];
        // Only a case-insensitive ".md" extension triggers Markdown rendering with the Markwon
        // instance from buildMarkwon. Any other file is shown as raw text.
        if (fileExt.equalsIgnoreCase(".md"))
            content = NoteFragment.buildMarkwon(context, 0, note.parent).toMarkdown(content.toString());

        views.setTextViewText(nNoteTextViewId, content);

        Intent intentConfigureNote = new Intent(context, SecondActivity.class);
        intentConfigureNote.setAction("WidgetConfigure");
        intentConfigureNote.putExtra("appWidgetID", appWidgetId);
        // The widget id is the request code, so each widget gets its own PendingIntent; the
        // intents differ only in extras, which PendingIntent matching ignores.
        PendingIntent pIntentConfigureNote = PendingIntent.getActivity(context, appWidgetId, intentConfigureNote, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.widget_title, pIntentConfigureNote);

        // With no note or a directory, tapping the body opens configuration too; otherwise it
        // opens the note in SingleTaskActivity.
        if ((note == null) || note.isDirectory()) {
            views.setOnClickPendingIntent(R.id.widget_note_layout, pIntentConfigureNote);
        } else {
            Intent intentOpenNote = new Intent(context, SingleTaskActivity.class);
            intentOpenNote.setAction("WidgetOpenNote");
            intentOpenNote.putExtra("appWidgetID", appWidgetId);
            PendingIntent pIntentOpenNote = PendingIntent.getActivity(context, appWidgetId, intentOpenNote, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_note_layout, pIntentOpenNote);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
