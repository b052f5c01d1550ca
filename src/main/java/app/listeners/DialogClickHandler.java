/*
 * Single click handler for four dialogs, picked by kind: list display settings, a directory
 * chooser, per-folder sort settings and resetting a widget's theme color. The target is cast to
 * the type that kind expects, so kind and target must be paired correctly at construction. Kind 2
 * acts only on the positive button; the other branches act on any button, and every branch that
 * acts then dismisses the dialog.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Properties;

import storage.FileEntry;

import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.ListFragment;
import ru.mivevan.notepad.WidgetConfigFragment;

import util.FileUtils;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Settings are saved before the comparator is rebuilt, and pages are refreshed
                // last so they sort with the new comparator.
                FileListFragment fragment = (FileListFragment) target;

                fragment.saveListSettings();
                fragment.updateComparator();
                fragment.refreshAllPages();
                dialog.dismiss();
                break;
            case 1:
                DirectoryPickerDialog dirChooserDlg = (DirectoryPickerDialog) target;
                // Forwards the directory the picker holds at click time to its selection listener.
                dirChooserDlg.onSelectListener.onDirectorySelected(dirChooserDlg.selectedDir);
                dialog.dismiss();
                break;
            case 2:
                ListFragment listFragment = (ListFragment) target;

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileEntry folder = listFragment.currentFolder;
                    SortDialog sortDialog = listFragment.listSettings;
                    Context context = listFragment.getContext();
                    // When the folder keeps its own sort, findCompanion runs with true before the
                    // folder's properties are loaded.
                    if (sortDialog.ownSortMode)
                        FileUtils.findCompanion(folder, true);

                    Properties metadata = FileUtils.loadProperties(context, folder);

                    // Own sort mode writes the six sort keys as strings, e.g. SortAscending
                    // becomes "true" or "false"; otherwise the same six keys are removed so the
                    // folder no longer carries its own sort.
                    if (sortDialog.ownSortMode) {
                        metadata.setProperty("OwnSortMode", "true");
                        metadata.setProperty("SortAscending", Boolean.toString(sortDialog.ascending));
                        metadata.setProperty("SortByTitle", Boolean.toString(sortDialog.sortByTitle));
                        metadata.setProperty("SortByDate", Boolean.toString(sortDialog.sortByTime));
                        metadata.setProperty("SortByDate2", Boolean.toString(sortDialog.sortByTime2));
                        metadata.setProperty("SortFoldersBelow", Boolean.toString(sortDialog.foldersBelow));
                    } else if (metadata != null) {
                        metadata.remove("OwnSortMode");
                        metadata.remove("SortAscending");
                        metadata.remove("SortByTitle");
                        metadata.remove("SortByDate");
                        metadata.remove("SortByDate2");
                        metadata.remove("SortFoldersBelow");
                    }

                    if (metadata != null)
                        FileUtils.saveProperties(listFragment.getContext(), folder, metadata);

                    // The shared list settings are saved only when the folder does not keep its
                    // own sort. Every page is then sorted again.
                    if (!listFragment.listSettings.ownSortMode) listFragment.saveListSettings();
                    listFragment.updateComparator();
                    listFragment.refreshAllPages();
                    dialog.dismiss();
                }
                break;
            default:
                // Any other kind resets a widget: removing the key for this widget id, e.g.
                // WIDGET_THEME_COLOR_7, is how the default color is expressed, as in
                // WidgetThemeColorListener; the preview and the widget are then redrawn.
                WidgetConfigFragment widgetFragment = (WidgetConfigFragment) target;

                widgetFragment.prefs.edit()
                .remove("WIDGET_THEME_COLOR_" + widgetFragment.appWidgetId)
                                .apply();
                        widgetFragment.updateColorPreview();
                WidgetUtils.updateWidget(widgetFragment.getContext(), widgetFragment.appWidgetId);
                dialog.dismiss();
                break;
        }
    }
}
