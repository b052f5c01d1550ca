/*
 * Preference click handler for choosing a backup location, which first flags the backup path as
 * changed. If the backup place is the content provider, it asks the system document picker for a
 * folder tree. Otherwise, if storage permission is granted, it opens a directory picker rooted at
 * /sdcard whose choice goes to SettingsCallback. Without permission nothing opens.
 */
package ru.mivevan.notepad;

import android.content.Intent;

import androidx.preference.Preference;

import java.io.File;

import callbacks.SettingsCallback;
import storage.FileEntry;
import ru.mivevan.notepad.lite.R;

public final class StoragePickerListener implements Preference.OnPreferenceClickListener{
    public final SettingsFragment fragment;
    public StoragePickerListener(SettingsFragment fragment){
        this.fragment=fragment;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Set before any picker opens, so it stays set even if no location is then chosen.
        fragment.app.backupPathChanged=true;
        if(fragment.backupPlace.getValue().equals("contentProvider")){
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The result comes back to the activity under request code 1042.
            fragment.getActivity().startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.app_name)), 1042);
        }else if(App.hasStoragePermission(fragment.getActivity())) {
            FileEntry root = FileEntry.fromFile(new File("/sdcard"));
            DirectoryPickerDialog dlg = new DirectoryPickerDialog(fragment.getActivity(),
                    root,
                    root,
                    null,
                    null);
            dlg.setTitle();
            dlg.setButtonCaption();
            dlg.onSelectListener = new SettingsCallback(this);
            dlg.show();
        }
        return true;
    }
}
