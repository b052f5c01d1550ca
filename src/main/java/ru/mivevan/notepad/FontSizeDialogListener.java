package ru.mivevan.notepad;

import android.content.DialogInterface;

public final class FontSizeDialogListener implements DialogInterface.OnClickListener {
	public final FontSizeDialog fontSizeHolder;

	public FontSizeDialogListener(FontSizeDialog holder) {
		fontSizeHolder = holder;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Seek bar position 0 maps to a scale of 0.5
		fontSizeHolder.fontScale = (fontSizeHolder.sizeBar.getProgress() + 10f)
			* 0.05f;
		if (fontSizeHolder.sizeListener != null)
			fontSizeHolder.sizeListener.onSizeChanged(fontSizeHolder.fontScale);
		dialog.dismiss();
	}
}
