/*
 * A checkbox that keeps its own integer state instead of the base checked flag and picks one of
 * three drawables from it. In three-state mode, toggle cycles indeterminate, unchecked, checked;
 * otherwise it switches between checked and unchecked.
 */
package app.listeners;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class TriStateCheckBox extends AppCompatCheckBox {
    // 0 unchecked, 1 checked, any other value indeterminate
    public int state = -1;
    public boolean useThreeState;


    public TriStateCheckBox(Context context) {
        super(context, null);
        // The box starts indeterminate because state begins at -1.
        updateDrawable();
        // Padding is 5 dp on every side.
        final int padding = DialogUtils.dpToPx(getContext(), 5);
        setPadding(padding, padding, padding, padding);
    }


    public void updateDrawable() {
        setButtonDrawable(state == 0 ? R.drawable.ic_check_box_outline :
                state == 1 ? R.drawable.ic_check_box_checked : R.drawable.ic_check_box_indeterminate);
    }


    public int getState() {
        return state;
    }


    @Override
    public boolean isChecked() {
        // Only state 1 counts as checked, so indeterminate reads as unchecked.
        return state == 1;
    }


    @Override
    public void setChecked(boolean checked) {
        setState(checked ? 1 : 0);
    }

    public void setState(int state) {
        // The drawable is reset only when the value actually changes.
        if (state != this.state) {
            this.state = state;
            updateDrawable();
        }
    }


    public void setUseThreeState(boolean useThreeState) {
        this.useThreeState = useThreeState;
    }


    @Override
    public void toggle() {
        if (useThreeState) {
            // An out-of-range value such as 5 goes to -1, while -3 goes to -2 and stays
            // indeterminate.
            state = state < 1 ? state + 1 : -1;
        }
        else state = state == 1 ? 0 : 1;
        updateDrawable();
    }
}
