/*
 * Zips the notepad folder into the backup folder when the AutoBackup and NeedBackup preferences
 * allow it, and posts a notification with the result. It then purges trash entries whose deletion
 * time is older than the configured number of days. The purge runs whether or not a backup was
 * attempted.
 */
package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public class AutoBackupReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Both preferences count as true when missing.
    if (prefs.getBoolean("AutoBackup", true)  &
        prefs.getBoolean("NeedBackup", true)) {
      String dbRootPath = App.getDbRootPath(context, prefs);
      FileEntry src = App.findNotepadFolder(context, dbRootPath);
      FileEntry dst = App.findBackupFolder(context);
      int messageId;
      // A missing source or destination folder, or a destination that cannot be written, is
      // reported as a permissions error without trying the zip.
      if ((src == null) || (dst == null) || !dst.canWrite()) {
        messageId = R.string.backup_error_permissions;
      } else {
        messageId = App.createBackupZip(context, src, dst) ? R.string.backup_successfully : R.string.backup_error;
      }

      // A successful backup is announced only when BackupInfoShow is on; every failure is always
      // announced.
      if (prefs.getBoolean("BackupInfoShow", true) || (messageId != R.string.backup_successfully)) {
        App.createNotificationChannel(context);
        App.showNoteNotification(context, null, context.getString(messageId), null);
      }
    }

    FileEntry trashFolder = App.getTrashFolder(context);

    // A negative value turns purging off. A non-numeric value makes parseInt throw
    // NumberFormatException.
    int keepDays = Integer.parseInt(prefs.getString("AutoDeleteFilesFromTrash", "7"));
    if (keepDays < 0) {
      return;
    }

    long now = new Date().getTime();
    now /= 1000;
    // The cutoff is now minus keepDays in seconds. For example, with now = 1000000 and keepDays =
    // 7, the cutoff is 1000000 - 604800 = 395200.
    final String thresholdStr = Integer.toString((int) now - keepDays * 86400);
    for (FileEntry f : trashFolder.listFiles()) {
      boolean isOutdated = false;
      String[] fileTitle = FileUtils.splitName(f.getName(), false);
      // после "_DEL_" в имени записано время удаления в секундах
      int delPos = fileTitle[0].lastIndexOf("_DEL_");
      if (delPos >= 0) {
        String dateStr = fileTitle[0].substring(delPos + 5);
        // The timestamp after "_DEL_" is compared as a string with the cutoff. "395200" against
        // "395100" gives a result of 0 or more, so that entry counts as outdated.
        isOutdated = (thresholdStr.compareTo(dateStr) >= 0);
      }
      if (isOutdated) {
        if (f.isDirectory()) {
          // Directories are emptied before the delete call.
          FileUtils.clearFolder(f);
        }
        f.delete();
      }
    }
  }
}
