/*
 * Records a tri-state checkbox's new state in the labels dialog each time it is clicked.
 */
package app.listeners;

import android.view.View;

import ru.mivevan.notepad.LabelsDialog;

public final class ItemStateClickListener implements View.OnClickListener {
  public final LabelsDialog owner;

  @Override
  public final void onClick(View view) {
    TriStateCheckBox box = (TriStateCheckBox) view;
    // Keyed by the box's label text, so later clicks on the same label replace its earlier entry.
    owner.labelStates.put(box.getText().toString(), box.getState());
  }

  public ItemStateClickListener(LabelsDialog dialog) {
    this.owner = dialog;
  }
}
