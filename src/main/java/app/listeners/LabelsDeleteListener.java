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
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button (-1) deletes.
        if (i != -1) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        Properties properties = this.fragment.app.settings;
        SparseBooleanArray checkedItemPositions = this.fragment.listView.getCheckedItemPositions();
        int i2 = 0;
        int i3 = 0;
        // Collect the unchecked labels and clear all stored "l<n>" entries
        while (true) {
            if (i3 >= Integer.MAX_VALUE) {
                break;
            }
            // The scan stops at the first missing or empty l<n>, so labels must be stored
            // contiguously from l0. List position n must match key l<n>.
            String property = properties.getProperty("l" + i3, "");
            if (property.isEmpty()) {
                break;
            }
            if (!checkedItemPositions.get(i3, false)) {
                arrayList.add(property);
            }
            properties.remove("l" + i3);
            i3++;
        }
        this.fragment.app.labels.clear();
        // The kept labels are renumbered from l0 in their old order. For example, l0 to l3 with l1
        // checked becomes l0, l1, l2 holding the old l0, l2, l3.
        while (i2 < arrayList.size()) {
            String str = (String) arrayList.get(i2);
            properties.setProperty("l" + i2, str);
            this.fragment.app.labels.add(str);
            i2++;
        }
        this.fragment.app.saveSettings();
        this.fragment.refreshList();
    }
}
