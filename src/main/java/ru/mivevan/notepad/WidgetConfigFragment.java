/*
 * Setup screen for a home-screen widget. It reads the widget id from the activity intent's
 * "appWidgetID" extra and finds the notes root from the stored database path. It then fills the
 * note field with the chosen note's title and the color field with the widget's theme color.
 * Clicks on the note field and its icons go to a SwitchClickListener, and clicks on the color
 * field to an ActionClickListener, both given this fragment. loadNote and updateColorPreview read
 * the preferences afresh each time and can be rerun to refresh the fields.
 */
package ru.mivevan.notepad;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import util.FileUtils;
import app.listeners.ActionClickListener;
import app.listeners.SwitchClickListener;
import app.listeners.WidgetUtils;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

public class WidgetConfigFragment extends Fragment {
	public SharedPreferences prefs;
	public int appWidgetId;
	public TextInputEditText noteEdit, colorEdit;
	public TextInputLayout noteLayout, colorLayout;
	public FileEntry notesRoot;
	public FileEntry currentNote;
	public String dbRootPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view=inflater.inflate(R.layout.fragment_widget_config, container, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		// A missing extra yields 0; with an id of 0 or less the note path is empty and the color
		// row is hidden.
		appWidgetId=requireActivity().getIntent().getIntExtra("appWidgetID", 0);
		dbRootPath=App.getDbRootPath(requireActivity(), prefs);
		notesRoot=App.findNotepadFolder(requireActivity(), dbRootPath);
		noteEdit=view.findViewById(R.id.edNote);
		noteLayout=view.findViewById(R.id.edNoteInputLayout);
		colorEdit=view.findViewById(R.id.edColor);
		colorLayout=view.findViewById(R.id.edColorInputLayout);
		loadNote();
		View.OnClickListener onNoteClickListener=new SwitchClickListener(this, 4);
		noteEdit.setOnClickListener(onNoteClickListener);
		noteLayout.setEndIconOnClickListener(onNoteClickListener);
		noteLayout.setStartIconOnClickListener(onNoteClickListener);
		if (appWidgetId>0) {
			View.OnClickListener onColorClickListener=new ActionClickListener(this, 4);
			colorEdit.setOnClickListener(onColorClickListener);
			colorLayout.setEndIconOnClickListener(onColorClickListener);
			updateColorPreview();
		} else colorLayout.setVisibility(View.INVISIBLE);
		return view;
	}

	public void loadNote() {
		// Each widget's note path is stored under "WIDGET_NOTE_" plus its id, for example
		// "WIDGET_NOTE_42".
		String widgetNoteKey=appWidgetId>0?"WIDGET_NOTE_"+Integer.toString(appWidgetId):"";
		String notePath=appWidgetId>0 ? prefs.getString(widgetNoteKey, "") : "";
		currentNote=FileUtils.findByPath(notesRoot, notePath);
		// With no note found, or a folder found, the field shows the hint instead of a title.
		String title=currentNote==null||currentNote.isDirectory()
				? getString(R.string.note_widget_hint) : FileUtils.getDisplayTitle(notesRoot, currentNote);
		noteEdit.setText(title);
		updateColorPreview();
	}

	public void updateColorPreview() {
		// The theme color is an index, used first into the color names and then into a palette
		// chosen by night mode, to tint the start icon.
		int color=WidgetUtils.getWidgetThemeColor(requireContext(), appWidgetId, currentNote, prefs);
		String[] colorNames=getResources().getStringArray(R.array.colorNames);
		colorEdit.setText(colorNames[color]);
		color=ColorPalette.getColors(ThemeHelper.isNightModeActive(requireContext()) ? 9 : 5)[color];
		colorLayout.setStartIconTintList(ColorStateList.valueOf(color));
	}

}
