/*
 * Builds and shows a properties dialog for one or more selected entries, and offers static helpers
 * that open the colour picker and the encrypt or decrypt confirmations. showProperties fills the
 * public widget fields and hands this instance to SwitchClickListener and FileActionClickListener,
 * so those listeners receive the same object that built the dialog. Names are shown decoded
 * through FileCrypto, so encrypted entries show readable names only while a key is held.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.listeners.ActionDialogClickListener;
import app.listeners.DeleteConfirmListener;
import app.listeners.DeleteSelectedListener;
import app.listeners.DialogCancelListener;
import app.listeners.FileActionClickListener;
import app.listeners.SwitchClickListener;
import app.listeners.TriStateCheckBox;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public final class PropertiesDialog {

	/**
	 * Created only when exactly one item is selected, and null otherwise.
	 */
	public EditText nameEdit;
	public Activity activity;
	/**
	 * encryptedCheckBox is created only while FileCrypto holds a key, so code reading it must
	 * allow for null.
	 */
	public TriStateCheckBox hiddenCheckBox, encryptedCheckBox;
	public ArrayList<FileEntry> items;
	public NoteActionListener callback;
	public static boolean showHiddenFilesHint = true;

	public PropertiesDialog(Activity activity, ArrayList<FileEntry> items,
			NoteActionListener callback) {
		this.items = items;
		this.activity = activity;
		this.callback = callback;
	}

	public static void showColorPicker(final Activity activity,
			final ArrayList<FileEntry> items, NoteActionListener callback) {

		// -1 means no preselected colour, used when several items are selected.
		int index;
		if (items.size() == 1) {
			index = FileUtils.getColorIndex(activity, items.get(0));
		} else {
			index = -1;
		}

		final ColorPickerDialog picker = new ColorPickerDialog();
		// Eight colours with the rich theme, otherwise five.
		int[] colors = ColorPalette.getColors(ThemeHelper.richTheme
				? 8 : 5);
		picker.setColors(colors);
		picker.selectedIndex = index;
		picker.title = activity.getString(R.string.select_color);

		ActionDialogClickListener clickListener = new ActionDialogClickListener(items, activity, callback, 0);
		DeleteSelectedListener listener = new DeleteSelectedListener(items, activity, callback);
		picker.message = activity.getString(R.string.default_color);
		picker.clickListener = clickListener;
		picker.listener = listener;
		picker.showColorPicker(activity);
	}

	public static void confirmDecrypt(Activity activity,
			ArrayList<FileEntry> items, NoteActionListener callback) {

		// No question is asked unless at least one item is locked.
		boolean locked = false;
		for (FileEntry item : items) {
			if (App.isLocked(item)) {
				locked = true;
				break;
			}
		}

		if (!locked)
			return;

		DialogUtils.showYesNoMessageRes(activity, R.string.unencrypt_query,
				new ActionDialogClickListener(activity, items, callback));
	}

	public static void confirmEncrypt(Activity activity,
			ArrayList<FileEntry> items, NoteActionListener callback) {

		// No question is asked unless at least one item is still unlocked.
		boolean unlocked = false;
		for (FileEntry item : items) {
			if (!App.isLocked(item)) {
				unlocked = true;
				break;
			}
		}

		if (!unlocked)
			return;

		DialogUtils.showYesNoDialogRes(activity, R.string.attention,
				R.string.encrypt_query,
				new DeleteConfirmListener(activity, items, callback));
	}

	public final void showProperties() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		FileEntry entry = null;

		if (items.size() == 1) {
			entry = items.get(0);
		}
		// The pixels per dp, rounded: an xdpi of 320 gives 320 / 160 = 2, so the 24-dp margins
		// below become 48 px.
		int dpInPixels = Math.round(activity.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 1);

		builder.setTitle(activity.getString(R.string.properties));

		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		if (entry != null) {
			nameEdit = new EditText(activity);
			nameEdit.setText(entry.getName());

			String[] nameParts = FileCrypto.splitName(entry.getName(), entry.isDirectory());
			// Replaces the full name set just above with the decoded first part from splitName.
			nameEdit.setText(nameParts[0]);

			TextWatcher watcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {

					String name = editable.toString();
					// A name with a leading dot marks the entry hidden, so the checkbox follows
					// what the user types.
					boolean hidden = name.startsWith(".");
					hiddenCheckBox.setChecked(hidden);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			};

			// Added after setText, so the initial text does not fire the watcher while
			// hiddenCheckBox, created further down, is still null.
			nameEdit.addTextChangedListener(watcher);
			linearLayout.addView(nameEdit);
		}

		TextView textView = new TextView(activity);
		// Assumes a non-empty list whose items share the first item's parent.
		String pathName = items.get(0).parent.getUri().getPath();

		StringBuilder sb = new StringBuilder();

		sb.append(activity.getString(R.string.location));
		sb.append("\n");
		sb.append(pathName);
		sb.append("\n\n");

		// These counts cover only the selected entries, not their contents.
		if (items.size() > 1) {

			int folderCount = 0;
			for (FileEntry item : items) {
				if (item.isDirectory()) {
					folderCount++;
				}
			}

			sb.append(activity.getString(R.string.folders));
			sb.append(folderCount);
			sb.append("\n");
			sb.append(activity.getString(R.string.files));
			sb.append(items.size() - folderCount);
		} else if (entry.isDirectory()) {
			sb.append(activity.getString(R.string.number_of_subfolders));
			sb.append(FileUtils.countSubfolders(entry));
			sb.append("\n");
			sb.append(activity.getString(R.string.number_of_files));
			sb.append(FileUtils.countFiles(entry));
			sb.append("\n");
		} else {
			
			if (App.isTextNote(entry)) {
				// The words are counted first, and the line and character totals are then read
				// from NoteFragment's static fields.
				int words = NoteFragment.countWords(activity, entry);
				
				sb.append(activity.getString(R.string.number_of_lines));
				sb.append(NoteFragment.totalLines);
				sb.append("\n");
				
				sb.append(activity.getString(R.string.number_of_words));
				sb.append(words);
				sb.append("\n");
				
				sb.append(activity.getString(R.string.number_of_chars));
				sb.append(NoteFragment.totalChars);
				sb.append("\n");
				
				sb.append("\n");
			}
			
			sb.append(activity.getString(R.string.size));
			sb.append(entry.length());
			sb.append(" ");
			sb.append(activity.getString(R.string.bytes));
		}

		if (entry != null) {
			sb.append("\n");
			sb.append(activity.getString(R.string.last_modified));

			Date modified = new Date(entry.lastModified());

			DateFormat format = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			sb.append(format.format(modified));
		}
		sb.append("\n");

		textView.setText(sb.toString());

		if (DialogUtils.isMarshmallowOrLater()) {
			textView.setTextAppearance(
					android.R.style.TextAppearance_Widget_TextView);
		} else {
			textView.setTextAppearance(activity,
					android.R.style.TextAppearance_Widget_TextView);
		}

		linearLayout.addView(textView);

		hiddenCheckBox = new TriStateCheckBox(activity);
		hiddenCheckBox.setText(R.string.hidden);

		
		// getting string value for comparison
		FileEntry firstItem = items.get(0);
		String firstName = FileCrypto.decodeName(firstItem.getName(), firstItem.isDirectory());
		boolean firstHidden = firstName.startsWith(".");

		// 1 = checked, 0 = unchecked, -1 = mixed
		int checkState = firstHidden ? 1 : 0;

		// Compares each item with the first one; for example, names ".a" and "b" give -1.
		for (FileEntry item : items) {
			String name = FileCrypto.decodeName(item.getName(), item.isDirectory());
			boolean hidden = name.startsWith(".");
			if (firstHidden != hidden) {
				// mixed hidden/unhidden state
				checkState = -1;
				break;
			}
		}

		// Only a multi-item selection can show the mixed state.
		hiddenCheckBox.setUseThreeState(items.size() > 1);
		hiddenCheckBox.setState(checkState);

		hiddenCheckBox.setOnClickListener(new SwitchClickListener(this, 1));

		linearLayout.addView(hiddenCheckBox);

		if (!FileCrypto.isLocked()) {
			encryptedCheckBox = new TriStateCheckBox(activity);
			encryptedCheckBox.setText(R.string.encrypted);

			boolean firstEncrypted = App.isLocked(items.get(0));
			checkState = firstEncrypted ? 1 : 0;
			for (FileEntry item : items) {
				if (firstEncrypted != App.isLocked(item)) {
					// Mixed lock states
					checkState = -1;
					break;
				}
			}
			encryptedCheckBox.setUseThreeState(items.size() > 1);
			encryptedCheckBox.setState(checkState);
			linearLayout.addView(encryptedCheckBox);
		}

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(linearLayout);

		// The cast holds because adding to the vertical LinearLayout gave linearLayout
		// LinearLayout.LayoutParams; before addView this would be null.
		LinearLayout.LayoutParams parameters =
				(LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		parameters.topMargin = 12 * dpInPixels;
		parameters.leftMargin = 24 * dpInPixels;
		parameters.rightMargin = 24 * dpInPixels;

		builder.setView(ll);
		// Codes 0 and 1 tell the shared listener class which button was pressed.
		builder.setNeutralButton(R.string.change_color, new FileActionClickListener(this, 0));
		builder.setNegativeButton(android.R.string.cancel, DialogCancelListener.CANCEL_FIRST);
		builder.setPositiveButton(android.R.string.ok,
				new FileActionClickListener(this, 1));
		builder.show();
	}

}
