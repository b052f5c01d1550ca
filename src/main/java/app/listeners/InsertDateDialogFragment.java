/*
 * Builds an AlertDialog listing the current date and time in five locale formats. Row taps go
 * through ForwardingClickListener to the public listener field, and items keeps the same strings
 * in row order. formatDate turns a stored format code into a date string outside any dialog.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.mivevan.notepad.lite.R;

public class InsertDateDialogFragment extends DialogFragment {
    public int titleRes;
    public DialogInterface.OnClickListener listener;
    /**
     * Row texts in display order; DialogClickListener kind 1 reads them by the tapped index.
     */
    public ArrayList<CharSequence> items;

    public InsertDateDialogFragment() {
        this.titleRes = 0;
        this.items = new ArrayList<>();
    }

    public InsertDateDialogFragment(int titleRes) {
        this.titleRes = 0;
        this.items = new ArrayList<>();
        this.titleRes = R.string.dateFormat;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // A titleRes of 0 means none was given, so the insert-date title is used.
        if (this.titleRes == 0) {
            this.titleRes = R.string.action_insert_date;
        }

        builder.setTitle(this.titleRes);

        // One Date feeds every row, so all rows show the same moment.
        Date date = new Date();
        DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat mediumDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat longDate = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat fullDate = DateFormat.getDateInstance(DateFormat.FULL);
        // Android's getTimeFormat follows the device's 12/24-hour setting, while the date parts
        // use java.text locale styles.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(requireActivity());
        // Row 0 is short date plus time and rows 1 to 4 are the SHORT, MEDIUM, LONG and FULL
        // dates.
        this.items.add(shortDate.format(date) + " " + timeFormat.format(date));
        this.items.add(shortDate.format(date));
        this.items.add(mediumDate.format(date));
        this.items.add(longDate.format(date));
        this.items.add(fullDate.format(date));
        builder.setItems(this.items.toArray(new CharSequence[this.items.size()]), new ForwardingClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Codes 0 to 3 are java.text.DateFormat styles FULL, LONG, MEDIUM and SHORT, so "2" gives a
     * medium date. Any other number, non-numeric text or null (parseInt throws and is caught)
     * gives a short date plus short time.
     */
    public static String formatDate(String format) {
        Date date = new Date();
        try {
            int fmtCode = Integer.parseInt(format);
            if (fmtCode >= 0 && fmtCode < 4) {
                DateFormat fmt = DateFormat.getDateInstance(fmtCode);
                return fmt.format(date);
            }
        } catch (Exception ignored) {
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
