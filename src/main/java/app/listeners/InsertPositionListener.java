/*
 * Saves whether received text goes at the start of the note when the insert-position radio choice
 * changes. It then has the fragment reapply the position from the group.
 */
package app.listeners;

import android.widget.RadioGroup;

import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.lite.R;

public final class InsertPositionListener implements android.widget.RadioGroup.OnCheckedChangeListener {
    public final RadioGroup group;
    public final ReceiveFragment fragment;

    public InsertPositionListener(ReceiveFragment receiveFragment, RadioGroup radioGroup) {
        this.fragment = receiveFragment;
        this.group = radioGroup;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        ReceiveFragment fragment = this.fragment;
        // Stores true only when rbInsertToBegin is the checked button; any other id stores false.
        fragment.app.prefs.edit().putBoolean("SAVE_AS_FLD_INS_TO_START",
                checkedId == R.id.rbInsertToBegin).apply();
        fragment.initInsertPosition(this.group);
    }
}
