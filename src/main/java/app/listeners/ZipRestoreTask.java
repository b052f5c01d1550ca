/*
 * Restores a zip into a target folder on a background thread. The archive is unpacked into tmp_zip
 * under the app's files directory, the target is emptied, the unpacked tree is copied in and the
 * temporary folder is deleted. notifyResult then runs on the UI thread to show a toast. If dbRoot
 * was the target it reloads settings and menus; otherwise it shows the target folder. Either way
 * it dismisses the progress dialog.
 */
package app.listeners;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.RestoreFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class ZipRestoreTask implements Runnable {
    public final Activity activity;
    public final RestoreFragment fragment;
    public final RestoreFragment resultFragment;
    public final FileEntry zipFile;
    public final FileEntry targetDir;
    /**
     * When false, a successful restore shows no toast; failures always show one.
     */
    public final boolean replace;
    public ZipRestoreTask(RestoreFragment fragment, FileEntry zipFile, FileEntry targetDir, Activity activity, boolean replace, RestoreFragment resultFragment) {
        this.fragment = fragment;
        this.zipFile  = zipFile;
        this.targetDir= targetDir;
        this.activity = activity;
        this.replace  = replace;
        this.resultFragment = resultFragment;
    }


    public void notifyResult(final boolean success) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int toastTextResourceId = success ? R.string.operation_complete : R.string.operation_failed;
                if (replace || !success) DialogUtils.showToastRes(activity, toastTextResourceId);
                if (success) {
                    // This is a reference comparison, so only the exact dbRoot object takes the
                    // settings reload path.
                    if (targetDir == fragment.app.dbRoot) {
                        MainActivity mainActivity = ((MainActivity) fragment.getActivity());
                        FileEntry settingsFile = fragment.app.dbRoot.findFile(".notepad.ini");
                        // reload only when the restored settings file differs from the loaded one
                        if ((settingsFile != null || fragment.app.settingsLastModified != 0)
                                && (settingsFile == null || settingsFile.lastModified() != fragment.app.settingsLastModified)) {
                            String oldPassword = fragment.app.encryptedPassword;
                            fragment.app.loadSettings();
                            // A changed stored password drops the cached keys and refreshes
                            // navigation.
                            if (!oldPassword.equals(fragment.app.encryptedPassword)) {
                                FileCrypto.clearKeys();
                                mainActivity.refreshNavigation();
                            }
                            // The three menus are rebuilt whenever settings were reloaded.
                            mainActivity.rebuildBookmarksMenu();
                            mainActivity.rebuildLabelsMenu();
                            mainActivity.rebuildQueriesMenu();
                        }
                    }
                    else resultFragment.showFolder(targetDir);
                }
                // The progress dialog is dismissed on success and failure alike.
                DialogUtils.dismissProgressDialog();
            }
        });
    }


    @Override
    public void run() {
        // It stays false on any exception; the catch swallows the exception, so notifyResult still
        // reports failure.
        boolean result = false;

        try (InputStream is = fragment.getContext().getContentResolver().openInputStream(zipFile.getUri());
             ZipInputStream zis = new ZipInputStream(is)) {

            File tmpDir = new File(fragment.getContext().getFilesDir(), "tmp_zip");
            // Leftovers from an earlier run are removed first so they are not copied into the
            // target.
            FileUtils.deleteRecursive(tmpDir);
            tmpDir.mkdirs();

            result = FileUtils.unzip(zis, tmpDir);
            if (result) {
                // The target is emptied only after unzip succeeds, so a bad archive leaves it as
                // it was.
                FileUtils.clearFolder(targetDir);
                result = FileUtils.copyFolder(fragment.getContext(), FileEntry.fromFile(tmpDir), targetDir);
            }

            FileUtils.deleteRecursive(tmpDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            notifyResult(result);
        }
    }
}
