/*
 * Creates, updates and builds home-screen shortcuts that open a note file in SingleTaskActivity
 * through a NotepadContentProvider URI. addPinnedShortcut asks the launcher to pin a new shortcut
 * with a fresh numeric id. updatePinnedShortcut finds an existing pin by its old URI and rebuilds
 * it under the same id. Both build their ShortcutInfo with buildShortcutInfo and get the manager
 * from getShortcutManager, which yields null whenever pinning cannot be requested.
 */
package app.listeners;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.NotepadContentProvider;
import ru.mivevan.notepad.SingleTaskActivity;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.lite.R;

public final class ShortcutHelper {
  public static void addPinnedShortcut(Context context, FileEntry file) {
    String error = null;
    // Without a file there is nothing for the shortcut to open, so the user gets a toast and no
    // request is made.
    if (file == null) {
      DialogUtils.showToast(context, context.getString(R.string.file_is_not_created), Toast.LENGTH_SHORT);
      return;
    }
    ShortcutManager shortcutManager = getShortcutManager(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        if (shortcutManager != null) {
          List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
          // The new shortcut id is one above the highest numeric id already pinned
          int id_max = 0;
          for (ShortcutInfo shortcut : shortcuts) {
            Integer numericId = 0; try { numericId = Integer.parseInt(shortcut.getId()); } catch (Exception ignored) { }
            if (id_max < numericId) id_max = numericId;
          }
          String id = String.valueOf(id_max + 1);
          ShortcutInfo shortcut = buildShortcutInfo(context, file, id);
          Intent intent = shortcutManager.createShortcutResultIntent(shortcut);
          // The result intent is wrapped in an immutable broadcast PendingIntent, whose sender the
          // system fires once the user accepts the pin.
          PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
          shortcutManager.requestPinShortcut(shortcut, pi.getIntentSender());
          return;
        }
      } catch (Exception ignored) {
      }
      // Reached when the manager is null or any step threw; both cases show the same failure
      // toast.
      error = context.getString(R.string.operation_failed);
    } else {
      error = context.getString(R.string.unsupported_android_version);
    }
    DialogUtils.showToast(context, error, Toast.LENGTH_SHORT);
  }

  /**
   * Finds the pinned shortcut whose intent data equals the database root URI followed by oldPath. It
   * then rebuilds that shortcut under the same id, so its label follows file. Nothing changes when no
   * shortcut matches. getShortcutManager returns null below API 26.
   */
  public static void updatePinnedShortcut(Context context, FileEntry file, String oldPath) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      App app = ((App) context.getApplicationContext());
      ShortcutManager shortcutManager = getShortcutManager(context);
      if (shortcutManager != null) {
        // Keeps the root URI's scheme and authority and sets its path to oldPath as
        // already-encoded text, to compare with each shortcut's intent data.
        String uriBase = NotepadContentProvider.buildUri(context, app.dbRoot).toString();
        Uri oldUri = Uri.parse(uriBase).buildUpon().encodedPath(oldPath).build();
        String id = "";
        List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcut : shortcuts) {
          Intent oldIntent = shortcut.getIntent();
          // The first matching pin wins; an id that stays empty means no pin matched.
          if (oldIntent.getData().equals(oldUri)) { id = shortcut.getId(); break; }
        }
        if (!id.isEmpty()) {
          shortcutManager = getShortcutManager(context);
          if (shortcutManager != null) {
            ShortcutInfo shortcut = buildShortcutInfo(context, file, id);
            // Updating under the same id changes the pinned shortcut in place instead of adding
            // another.
            shortcutManager.updateShortcuts(Arrays.asList(shortcut));
          }
        }
      }
    }
  }

  /**
   * The label is the first part split from the file name, or the app name when that part is empty.
   * The intent carries the action OpenNoteUri and the file's provider URI.
   */
  public static ShortcutInfo buildShortcutInfo(Context context, FileEntry file, String id) {
    String name = FileUtils.splitFileName(file)[0];
    String label = (name.isEmpty() ? context.getString(R.string.app_name) : name);
    Intent intent = new Intent(context, SingleTaskActivity.class);
    intent.setAction("OpenNoteUri");
    intent.setData(NotepadContentProvider.buildUri(context, file));
    return new ShortcutInfo.Builder(context, id)
        .setShortLabel(label)
        .setIntent(intent)
        .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
        .build();
  }

  public static ShortcutManager getShortcutManager(Context context) {
    // Needs API 26 and a launcher that supports pin requests; otherwise it returns null, which
    // callers treat as unavailable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
      if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
        return shortcutManager;
      }
    }
    return null;
  }
}
