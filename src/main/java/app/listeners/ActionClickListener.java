/*
 * Handles clicks for several unrelated screens, picking the behaviour by the kind code given at
 * construction and casting target to the type that kind expects. Kind 0 selects a cell in a
 * ColorPickerDialog, and kind 1 toggles the controls of a FullscreenActivity. Kind 2 replays the
 * last search in a NoteFragment, and kind 3 saves received content from a ReceiveFragment into a
 * note and then closes its activity. Any other kind opens a color picker for a widget from a
 * WidgetConfigFragment. Target and kind must match, or the cast fails at click time.
 */
package app.listeners;

import android.view.View;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.ColorPalette;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.WidgetConfigFragment;
import ru.mivevan.notepad.lite.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Its type depends on kind, and it is cast again on every click.
     */
    public final Object target;

    public final int kind;

    public ActionClickListener(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: {
        ColorPickerDialog picker = (ColorPickerDialog)target;
        // Each grid cell carries its palette position as an Integer tag, and that position becomes
        // the new selection.
        int index = (Integer)v.getTag();
        // The previously selected cell is redrawn first so its selection mark clears; a negative
        // index means no cell was selected.
        if (picker.selectedIndex >= 0) picker.grid.getChildAt(picker.selectedIndex).invalidate();
        picker.selectedIndex = index;
        picker.grid.getChildAt(picker.selectedIndex).invalidate();
        // The listener gets the chosen color and its index; the 0 fallback covers a negative
        // selection.
        if (picker.listener != null)
            picker.listener.onColorSelected(picker, picker.selectedIndex >= 0 ? picker.colors[picker.selectedIndex] : 0, picker.selectedIndex);
        return;

            }

            case 1: {
        FullscreenActivity activity = (FullscreenActivity)target;
        // Visible controls are hidden; otherwise the fullscreen layout flags are set and the show
        // runnable is posted after 300 ms.
        if (activity.controlsVisible)
            activity.hideControls();
        else {
            activity.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.controlsVisible = true;
            // Cancelling the pending hide keeps an earlier scheduled hide from undoing this show.
            activity.handler.removeCallbacks(activity.hideRunnable);
            activity.handler.postDelayed(activity.showRunnable, 300L);
        }
        return;

            }

            case 2: {
        NoteFragment fragment = (NoteFragment)target;
        // Passing true submits the query again; clearing lastSearchText afterwards makes the
        // replay happen once.
        fragment.searchView.setQuery(fragment.lastSearchText, true);
        fragment.lastSearchText = "";
        return;

            }

            case 3: {
        // Three sources are tried in order: a single received file, then a list of files, then
        // plain subject and text.
        boolean failed = false;
        ReceiveFragment fragment = (ReceiveFragment)target;
        if (fragment.receivedFile != null) {
            int textResourceId = ReceiveFragment.saveToNote(fragment.requireContext(), fragment.receivedFile,
                    fragment.noteFile, fragment.insertToStart, fragment.insertDate, fragment.dateFormat) ?
                    R.string.operation_complete : R.string.operation_failed;
            DialogUtils.showToastRes(fragment.requireContext(), textResourceId);
        }
        else if (fragment.receivedFiles != null) {
            // Every file is attempted even after a failure, and a single failure is enough for the
            // failed toast.
            for (FileEntry f : fragment.receivedFiles)
                if (!ReceiveFragment.saveToNote(fragment.requireContext(), f,
                        fragment.noteFile, fragment.insertToStart, fragment.insertDate, fragment.dateFormat)) failed = true;
            DialogUtils.showToastRes(fragment.requireContext(),failed ? R.string.operation_failed : R.string.operation_complete);
        }
        else {
            // This text path shows no toast here.
            ReceiveFragment.saveToFile(fragment.requireContext(), fragment.subject, fragment.text,
                    fragment.noteFile, fragment.insertToStart, fragment.insertDate, fragment.dateFormat);
        }
        // The host activity finishes in all three cases.
        fragment.requireActivity().finish();
        return;

            }

            default: {
        WidgetConfigFragment fragment = (WidgetConfigFragment)target;
        ColorPickerDialog picker = new ColorPickerDialog();
        int noteColor = FileUtils.getColorIndex(fragment.requireContext(), fragment.currentNote);
        // a note without its own color falls back to the theme color
        int defaultColor = noteColor < 0 ? fragment.prefs.getInt("ThemePrimaryColor", -1) : noteColor;
        // The widget's current theme color index preselects a cell.
        picker.selectedIndex = WidgetUtils.getWidgetThemeColor(fragment.requireContext(), fragment.appWidgetId, fragment.currentNote, fragment.prefs);
        // Palette 8 is used with richTheme, otherwise 9 in night mode and 5 in day mode.
        picker.setColors(ColorPalette.getColors(ThemeHelper.richTheme ? 8 :
                        ThemeHelper.isNightModeActive(fragment.requireContext()) ? 9 : 5));
        picker.title = fragment.getString(R.string.select_color);
        picker.message = fragment.getString(R.string.default_color);
        // Dialog buttons go to a DialogClickHandler of kind 3, while a picked color goes to
        // WidgetThemeColorListener along with the default color worked out above.
        picker.clickListener = new DialogClickHandler(fragment, 3);
        picker.listener = new WidgetThemeColorListener(fragment, defaultColor);
        picker.showColorPicker(fragment.requireContext());
        return;

            }
        }
    }
}
