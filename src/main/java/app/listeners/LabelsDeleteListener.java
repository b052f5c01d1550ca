/*
 * Deletes the checked labels after a positive confirmation. Labels live in the app's settings as
 * l0, l1, ... with no gaps, mirrored in app.labels. The unchecked ones are kept and renumbered
 * from l0, then the settings are saved and the list refreshed.
 */
package app.listeners;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Properties;

import ru.mivevan.notepad.LabelsFragment;

public final class LabelsDeleteListener implements DialogInterface.OnClickListener {
    public final LabelsFragment fragment;

    public LabelsDeleteListener(LabelsFragment labelsFragment) {
        this.fragment = labelsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button deletes.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        ArrayList keptLabels = new ArrayList();
        Properties properties = this.fragment.app.settings;
        SparseBooleanArray checkedItemPositions = this.fragment.listView.getCheckedItemPositions();
        int i = 0;
        int n = 0;
        // Collect the unchecked labels and clear all stored "l<n>" entries
        while (true) {
            if (n >= Integer.MAX_VALUE) {
                break;
            }
            // A missing or empty l<n> marks the end of the stored labels, so the scan stops at the
            // first gap.
            String property = properties.getProperty("l" + n, "");
            if (property.isEmpty()) {
                break;
            }
            // List position n is taken to be property l<n>, so the list rows must be in stored
            // order.
            if (!checkedItemPositions.get(n, false)) {
                keptLabels.add(property);
            }
            properties.remove("l" + n);
            n++;
        }
        this.fragment.app.labels.clear();
        // Kept labels are rewritten from l0 to close gaps: with l0=a, l1=b, l2=c and b checked,
        // the result is l0=a, l1=c.
        while (i < keptLabels.size()) {
            String label = (String) keptLabels.get(i);
            properties.setProperty("l" + i, label);
            this.fragment.app.labels.add(label);
            i++;
        }
        // Saves only after both settings and app.labels are rebuilt, so they match on disk.
        this.fragment.app.saveSettings();
        this.fragment.refreshList();
    }
}
