package callbacks;

import androidx.preference.Preference;

import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.SettingsFragment;
import ru.mivevan.notepad.StoragePickerListener;
import ru.mivevan.notepad.ThemeHelper;
import ru.mivevan.notepad.ThemePreferencesFragment;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

/**
 * Settings callback in two roles, chosen by the constructor: the folder picked for the backup
 * place (StoragePickerListener), or a change of the night mode preference (ThemePreferencesFragment).
 */
public final class SettingsCallback implements DirectoryPickerDialog.OnDirectorySelectedListener,
        Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    public final ThemePreferencesFragment settings;

    public SettingsCallback(StoragePickerListener listener) {
        this.fragment = listener.fragment;
        this.settings = null;
    }

    public SettingsCallback(ThemePreferencesFragment settings) {
        this.fragment = null;
        this.settings = settings;
    }

    @Override
    public void onDirectorySelected(FileEntry dir) {
        // Only a readable and writable folder is stored; otherwise the path stays unchanged.
        if (dir.canWrite() && dir.canRead()) {
            fragment.backupPath.setText(dir.getUri().getPath());
            fragment.updateBackupPath();
        } else {
            DialogUtils.showToastRes(fragment.getContext(), R.string.new_backup_path_error);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String mode = newValue.toString();
        settings.syncNightModeSummary(mode);
        // The black theme option only applies when the night theme can be used ("1" = always day).
        settings.richThemePref.setVisible(!mode.equals("1"));
        ThemeHelper.setDefaultNightMode(Integer.parseInt(mode));
        ThemePreferencesFragment.applyTheme(settings);
        return true;
    }
}
