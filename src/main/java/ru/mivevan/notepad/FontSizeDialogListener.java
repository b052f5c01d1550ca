/*
 * Applies an OK press in a FontSizeDialog: it turns seek bar progress into fontScale, notifies the
 * optional listener, and dismisses the dialog.
 */
package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class FontSizeDialogListener implements DialogInterface.OnClickListener {
	public final FontSizeDialog fontSizeDialog;

	public FontSizeDialogListener(FontSizeDialog fontSizeDialog) {
		this.fontSizeDialog = fontSizeDialog;
	}

	/**
	 * Progress 10 gives (10 + 10) × 0.05 = 1.0, the unscaled size; each step adds 0.05.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Seek bar position 0 maps to a scale of 0.5
		fontSizeDialog.fontScale = (fontSizeDialog.sizeBar.getProgress() + 10f)
			* 0.05f;
		// The scale is stored even when no listener is set.
		if (fontSizeDialog.sizeListener != null)
			fontSizeDialog.sizeListener.onSizeChanged(fontSizeDialog.fontScale);
		dialog.dismiss();
	}
}
