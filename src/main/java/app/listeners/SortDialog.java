/*
 * Holds the list sort choices and edits them in a dialog: one of three sort keys, ascending order,
 * folders below and, when enabled, an own sort mode. onCreateDialog builds the controls from the
 * fields, onClick copies the controls back on every click, and OK goes through DialogForwarder to
 * okListener. Switching own sort off stashes the current choices and shows the common ones from
 * preferences; switching it back on within the same showing restores the stash.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

// Sort (order) dialog
public final class SortDialog extends DialogFragment implements View.OnClickListener {
    /**
     * At most one of the three key flags is meant to be true; when all three are false the dialog
     * checks the time2 button.
     */
    public boolean sortByTitle = true;
    public boolean sortByTime = false;
    public boolean sortByTime2 = false;
    public boolean ascending;
    public boolean foldersBelow = false;
    public RadioButton sortByTitleButton;
    public RadioButton sortByTimeButton;
    public RadioButton sortByTime2Button;
    public CheckBox ascendingBox;
    public CheckBox foldersBelowBox;
    public CheckBox ownSortBox;
    public DialogInterface.OnClickListener okListener;
    public FileListFragment listFragment;
    /**
     * Set once own sort has been switched off in this showing, meaning the saved fields hold
     * values to restore.
     */
    public boolean restoring = false;
    public boolean ownSortMode;
    public boolean ownSortEnabled = false;
    public boolean savedSortByTitle;
    public boolean savedSortByTime;
    public boolean savedSortByTime2;
    public boolean savedAscending;
    public boolean savedFoldersBelow;

    public SortDialog(FileListFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup sortRGroup = new RadioGroup(activity);
        layout.addView(sortRGroup);
        sortByTitleButton = new RadioButton(activity);
        sortByTitleButton.setText(R.string.sort_by_title);
        sortByTitleButton.setOnClickListener(this);
        sortRGroup.addView(sortByTitleButton);
        sortByTimeButton = new RadioButton(activity);
        sortByTimeButton.setText(R.string.sort_by_time);
        sortByTimeButton.setOnClickListener(this);
        sortRGroup.addView(sortByTimeButton);
        sortByTime2Button = new RadioButton(activity);
        sortByTime2Button.setText(R.string.sort_by_time2);
        sortByTime2Button.setOnClickListener(this);
        sortRGroup.addView(sortByTime2Button);
        RadioButton checkedButton;
        // Title wins over time, and time2 is the fallback, including when all three flags are
        // false.
        if (sortByTitle) {
            checkedButton = sortByTitleButton;
        } else if (sortByTime) {
            checkedButton = sortByTimeButton;
        } else {
            checkedButton = sortByTime2Button;
        }

        checkedButton.toggle();
        View spacer = new Space(activity);
        layout.addView(spacer);
        spacer.getLayoutParams().height = DialogUtils.dpToPx(activity, 12);
        foldersBelowBox = new CheckBox(activity);
        foldersBelowBox.setText(R.string.sort_folders_below);
        foldersBelowBox.setChecked(foldersBelow);
        foldersBelowBox.setOnClickListener(this);
        layout.addView(foldersBelowBox);
        ascendingBox = new CheckBox(activity);
        ascendingBox.setText(R.string.sort_ascending);
        ascendingBox.setChecked(ascending);
        ascendingBox.setOnClickListener(this);
        layout.addView(ascendingBox);
        // ownSortBox exists only when ownSortEnabled is set, and onClick touches it only then.
        if (ownSortEnabled) {
            ownSortBox = new CheckBox(activity);
            ownSortBox.setText(R.string.own_sort_mode);
            ownSortBox.setChecked(ownSortMode);
            ownSortBox.setOnClickListener(this);
            layout.addView(ownSortBox);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.getString(R.string.action_sort));
        builder.setNegativeButton(android.R.string.cancel, null);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(layout);
        // The container is a LinearLayout, so the child's params are LinearLayout params; they
        // exist only after addView.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.topMargin = DialogUtils.dpToPx(activity, 12);
        layoutParams.leftMargin = layoutParams.rightMargin = DialogUtils.dpToPx(activity, 32);
        builder.setView(container);
        // OK reaches okListener through DialogForwarder, with this fragment's dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogForwarder(this));
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The values saved when own sort was switched off belong to this showing only; after it
        // the common settings are loaded and saved again.
        restoring = false;
    }

    /**
     * Setting true clears the other two keys; setting false leaves them alone, so all three can
     * end up false.
     */
    public final void setSortByTime2(boolean value) {
        sortByTime2 = value;
        if (value) {
            sortByTitle = false;
            sortByTime = false;
        }
    }

    @Override
    public final void onClick(View view) {
        // Every click reads all the controls, so the fields always match what the dialog shows.
        sortByTitle = sortByTitleButton.isChecked();
        sortByTime = sortByTimeButton.isChecked();
        sortByTime2 = sortByTime2Button.isChecked();
        ascending = ascendingBox.isChecked();
        foldersBelow = foldersBelowBox.isChecked();
        if (ownSortEnabled) {
            ownSortMode = ownSortBox.isChecked();
            if (view == ownSortBox) {
                if (ownSortMode) {
                    // Turning own sort back on restores the stash only if it was stashed in this
                    // showing. Within the RadioGroup, checking a radio unchecks the one checked
                    // before.
                    if (restoring) {
                        sortByTitleButton.setChecked(savedSortByTitle);
                        sortByTimeButton.setChecked(savedSortByTime);
                        sortByTime2Button.setChecked(savedSortByTime2);
                        ascendingBox.setChecked(savedAscending);
                        foldersBelowBox.setChecked(savedFoldersBelow);
                    }
                } else {
                    // When own sort mode is turned off, save the current state to restore it when turned on again
                    // and show the common sort settings
                    restoring = true;

                    savedSortByTitle = sortByTitle;
                    savedSortByTime = sortByTime;
                    savedSortByTime2 = sortByTime2;
                    savedAscending = ascending;
                    savedFoldersBelow = foldersBelow;

                    App app = (App) getContext().getApplicationContext();

                    // Defaults are those of loadListSettings: title true, date and date2 false.
                    sortByTitleButton.setChecked(app.prefs.getBoolean(listFragment.sortByTitleKey, true));
                    sortByTimeButton.setChecked(app.prefs.getBoolean(listFragment.sortByDateKey, false));
                    sortByTime2Button.setChecked(app.prefs.getBoolean(listFragment.sortByDate2Key, false));
                    // Ascending defaults to true and folders below to false when no value is
                    // stored.
                    ascendingBox.setChecked(app.prefs.getBoolean(listFragment.sortAscendingKey, true));
                    foldersBelowBox.setChecked(app.prefs.getBoolean(listFragment.sortFoldersBelowKey, false));
                }

                // Copies the controls just changed into the fields; with a null view the own-sort
                // branch is skipped, so this recurses only once. For example, unchecking own sort
                // while sorting by title descending stashes title and false, and checking it again
                // brings them back.
                onClick(null);
            }
        }
    }

    /**
     * Same rule as setSortByTime2: true clears title and time2, while false changes nothing else.
     */
    public final void setSortByTime(boolean value) {
        sortByTime = value;
        if (value) {
            sortByTitle = false;
            sortByTime2 = false;
        }

    }
}
