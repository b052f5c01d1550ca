/*
 * Lets the user pick a list view mode and five display options, then packs them into one int.
 * onCreateDialog builds one radio button per listViewMode entry and one checkbox per option from
 * the current fields. onClick copies each click into the fields at once, and getFlags combines
 * them.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public class ListViewDialog extends DialogFragment implements View.OnClickListener {

    public DialogInterface.OnClickListener listener;
    /**
     * Index of the chosen listViewMode entry; it fills the low bits of getFlags.
     */
    public int viewMode;
    public boolean showDate = false;
    public boolean showSize = false;
    public boolean showHidden = true;
    public boolean showProtected = true;
    public boolean showThumbnail = true;
    public CheckBox showDateBox;
    public CheckBox showSizeBox;
    public CheckBox showHiddenBox;
    public CheckBox showProtectedBox;
    public CheckBox showThumbnailBox;

    public ListViewDialog() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.listview_mode);
        FragmentActivity activity = getActivity();

        CharSequence[] viewModeItems;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup modeGroup = new RadioGroup(activity);
        layout.addView(modeGroup);
        viewModeItems = getResources().getTextArray(R.array.listViewMode);

        // Each radio is checked when its index equals viewMode, and it is tagged with that index,
        // which onClick reads back.
        for(int i = 0; i < viewModeItems.length; ++i) {
            RadioButton radio = new RadioButton(activity);
            radio.setText(viewModeItems[i]);
            radio.setOnClickListener(this);
            modeGroup.addView(radio);
            if (i == viewMode) {
                radio.toggle();
            }

            radio.setTag(new Integer(i));
        }

        View spacer = new Space(activity);
        layout.addView(spacer);
        // The spacer gets layout params only once it has been added, so its height is set after
        // addView.
        spacer.getLayoutParams().height = DialogUtils.dpToPx(activity, 12);
        showDateBox = new CheckBox(activity);
        showDateBox.setText(R.string.listViewShowDate);
        showDateBox.setChecked(showDate);
        showDateBox.setOnClickListener(this);
        layout.addView(showDateBox);
        showSizeBox = new CheckBox(activity);
        showSizeBox.setText(R.string.listViewShowSize);
        showSizeBox.setChecked(showSize);
        showSizeBox.setOnClickListener(this);
        layout.addView(showSizeBox);
        showHiddenBox = new CheckBox(activity);
        showHiddenBox.setText(R.string.listViewShowHiddenFiles);
        showHiddenBox.setChecked(showHidden);
        showHiddenBox.setOnClickListener(this);
        layout.addView(showHiddenBox);
        showProtectedBox = new CheckBox(activity);
        showProtectedBox.setText(R.string.listViewShowProtectedFiles);
        showProtectedBox.setChecked(showProtected);
        showProtectedBox.setOnClickListener(this);
        layout.addView(showProtectedBox);
        showThumbnailBox = new CheckBox(activity);
        showThumbnailBox.setText(R.string.listViewShowThumbnail);
        showThumbnailBox.setChecked(showThumbnail);
        showThumbnailBox.setOnClickListener(this);
        layout.addView(showThumbnailBox);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        // A ScrollView gives its child FrameLayout params, hence the cast; they exist only after
        // scroll.addView.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.topMargin = DialogUtils.dpToPx(activity, 12);
        layoutParams.leftMargin = layoutParams.rightMargin = DialogUtils.dpToPx(activity, 32);
        builder.setView(scroll);
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogForwardListener(this));
        return builder.create();
    }

    @Override
    public final void onClick(View view) {
        // The fields follow each click before OK or Cancel is pressed; a view that is none of the
        // checkboxes but has a tag is a mode radio.
        if(view == showDateBox) {
            showDate = showDateBox.isChecked();
        } else if(view == showSizeBox) {
            showSize = showSizeBox.isChecked();
        } else if(view == showHiddenBox) {
            showHidden = showHiddenBox.isChecked();
        } else if(view == showProtectedBox) {
            showProtected = showProtectedBox.isChecked();
        } else if(view == showThumbnailBox) {
            showThumbnail = showThumbnailBox.isChecked();
        } else if(view.getTag() != null) {
            viewMode = (Integer)view.getTag();
        }
    }

    public final int getFlags() {
        // Puts the mode index in the low bits, then adds the flags: date 256, hidden 512, size
        // 1024, thumbnail 2048 and protected 4096. Mode 2 with date and hidden gives 2 | 256 | 512
        // = 770. The mode must stay below 256 to keep clear of the flag bits.
        int flags = viewMode;
        if(showDate) {
            flags |= 256;
        }

        if(showSize) {
            flags |= 1024;
        }

        if(showHidden) {
            flags |= 512;
        }

        if(showProtected) {
            flags |= 4096;
        }

        if(showThumbnail) {
            flags |= 2048;
        }

        return flags;
    }
}
