/*
 * Dialog fragment for assigning labels, with one tri-state check box for each label known to the
 * app. labelStates maps a label to 1 (checked), 0 (unchecked) or -1 (mixed). Callers fill it, for
 * example with applyCheckedLabels, before showing the dialog, and each box's clicks go to
 * ItemStateClickListener. fillCheckedLabels later copies the result into a target set. Adding a
 * label and pressing OK both notify the optional listener.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.TreeMap;
import java.util.TreeSet;

import app.listeners.DialogConfirmListener;
import app.listeners.ItemStateClickListener;
import app.listeners.TriStateCheckBox;
import ru.mivevan.notepad.lite.R;

public final class LabelsDialog extends DialogFragment {

    /**
     * Per-label state: 1 checked, 0 unchecked, -1 mixed. fillCheckedLabels unboxes each value, so
     * every label in app.labels must have an entry.
     */
    public TreeMap<String, Integer> labelStates;
    public App app;
    public Activity activity;
    public LabelsChangedListener listener=null;

    public LabelsDialog(Activity activity){
        this.activity=activity;
        // The App instance is taken from the activity's application context.
        app = (App) activity.getApplicationContext();
        labelStates = new TreeMap<String, Integer>();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.labels));

        LinearLayout labelsLayout = new LinearLayout(activity);
        labelsLayout.setOrientation(LinearLayout.VERTICAL);

        int padding = DialogUtils.dpToPx(getContext(),5);
        for (String label : app.labels) {
            TriStateCheckBox checkBox = new TriStateCheckBox(activity);
            checkBox.setState(labelStates.get(label));
            // The third state is enabled only for labels that start mixed (-1).
            checkBox.setUseThreeState(checkBox.getState() == -1);
            checkBox.setText(label);
            checkBox.setOnClickListener(new ItemStateClickListener(this));
            checkBox.setPadding(padding * 4, padding, padding, padding);
            checkBox.setTextAppearance(activity, R.style.TextAppearance_AppCompat_Body1);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            labelsLayout.addView(checkBox);
        }

        // Pixels per dp, from the horizontal dpi over the 160 dpi baseline, rounded; at 480 dpi
        // this gives 3, so the side padding is 72 px.
        int pxPerDp = Math.round(activity.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 1.0f);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(labelsLayout);
        labelsLayout.setPadding(pxPerDp * 24, pxPerDp * 12, pxPerDp * 24, pxPerDp * 12);
        builder.setView(scrollView);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.add_label, new DialogConfirmListener(this));
        builder.setPositiveButton(android.R.string.ok, new LabelsOkListener(this));

        return builder.create();
    }

    /**
     * Opens the add-label dialog. When a name is entered, the labels menu is rebuilt if the host
     * is MainActivity, the new label is stored as checked, and the listener is told.
     */
    public final void addLabel() {
        LabelsFragment.showAddLabelDialog(activity, false, new DialogUtils.TextInputListener() {
            @Override
            public final void onTextEntered(String name) {
                // refresh menu with new circumstances
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).rebuildLabelsMenu();
                }
                // The new name is marked checked, so fillCheckedLabels will add it to the target
                // set.
                labelStates.put(name, 1);

                if (listener != null) {
                    listener.onLabelsChanged();
                }
            }
        });
    }
    public final void fillCheckedLabels(TreeSet<String> dst){
        // Labels in state 1 are added and labels in state 0 removed; mixed labels keep dst's state.
        for (String label : app.labels) {
            int state = labelStates.get(label);
            if (state == 1) {
                dst.add(label);
            } else if (state == 0) {
                dst.remove(label);
            }
        }
    }
    /**
     * Resets every known label to 1 or 0 from its membership in dst, so no label is left mixed;
     * entries for names outside app.labels are untouched.
     */
    public final void applyCheckedLabels(TreeSet<String> dst){
        for (String label : app.labels) {
            int state = dst.contains(label) ? 1 : 0;
            labelStates.put(label, state);
        }
    }

    public interface LabelsChangedListener{
        void onLabelsChanged();
    }
}
