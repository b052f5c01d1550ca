/*
 * Button handler that cancels its own dialog; showNumericInputDialog uses it for Cancel.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.cancel();
    }
}
