/*
 * One click listener class serves five screens: kind picks the behaviour and target holds the
 * screen it acts on. Kind 0 asks a directory picker for a new folder name. Kind 1 syncs a
 * properties dialog's hidden flag into the file name, and kind 2 opens the keyboard on a note.
 * Kind 3 saves whatever a receive screen got and closes it, and any other kind opens a file picker
 * for widget setup.
 */
package app.listeners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import callbacks.DialogResultHandler;

import storage.FileEntry;

import util.FileUtils;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.DirectoryPickerDialog;
import ru.mivevan.notepad.FileCrypto;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.PropertiesDialog;
import ru.mivevan.notepad.ReceiveFragment;
import ru.mivevan.notepad.DialogUtils;
import ru.mivevan.notepad.WidgetConfigFragment;
import ru.mivevan.notepad.lite.R;

public final class SwitchClickListener implements View.OnClickListener {
  /**
   * Must be the type that kind expects, or the cast in onClick fails.
   */
  public final Object target;
  public final int kind;
  
  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        DirectoryPickerDialog dialog = (DirectoryPickerDialog) target;
        // The name prompt appears only when denyIfEncrypted returns false for the selected folder;
        // DialogResultHandler then receives the entered name.
        if (!FileCrypto.denyIfEncrypted(dialog.context, dialog.selectedDir)) {
          DialogUtils.showTextInputDialogRes(dialog.context, R.string.new_folder, "", new DialogResultHandler(dialog)); }
        break;
      }
      case 1: {
        PropertiesDialog propertiesDialog = (PropertiesDialog) target;
        // The hint shows at most once per process, because the static flag is cleared on every
        // click whether or not the hint showed.
        if (propertiesDialog.hiddenCheckBox.isChecked() && PropertiesDialog.showHiddenFilesHint) {
          DialogUtils.showToastRes(propertiesDialog.activity, R.string.hint_hidden_files); }
        PropertiesDialog.showHiddenFilesHint = false;
        if(propertiesDialog.nameEdit != null) {
          String name = propertiesDialog.nameEdit.getText().toString();
          // Hidden files are marked by a leading dot
          if (propertiesDialog.hiddenCheckBox.isChecked()) {
            if (!name.startsWith(".")) { name = "." + name; }
          } else {
            // Unchecking removes every leading dot, so ..notes becomes notes; checking adds a
            // single dot only when none is there.
            while (name.startsWith(".")) { name = name.substring(1); }
          }
          propertiesDialog.nameEdit.setText(name);
        }
        break;
      }
      case 2: {
        NoteFragment noteFragment = (NoteFragment) target;
        // The keyboard opens only when the note editor has a key listener.
        if (noteFragment.et_note.getKeyListener() != null) { noteFragment.showKeyboard(true); }
        break;
      }
      case 3: {
        ReceiveFragment receiveFragment = (ReceiveFragment) target;
        // Only one branch runs, in this order of priority: a single file, then a file list, then
        // shared text.
        if (receiveFragment.receivedFile != null) {
          ReceiveFragment.showSaveResult(receiveFragment.getContext(), receiveFragment.receivedFile, receiveFragment.folderFile);
        } else if (receiveFragment.receivedFiles != null) {
          Context context = receiveFragment.getContext();
          boolean error = false;
          // Every file is attempted even after a failure, and any single failed save turns the
          // final toast into the failure message.
          for (FileEntry src : receiveFragment.receivedFiles) {
            if (!ReceiveFragment.saveFileToFolder(context, src, receiveFragment.folderFile))
              error = true;
          }
          String message = context.getString(error ? R.string.operation_failed : R.string.operation_complete);
          DialogUtils.showToast(context, message, Toast.LENGTH_SHORT);
        } else if (receiveFragment.text != null) {
          Context context = receiveFragment.getContext();
          String subject = receiveFragment.subject;
          String text = receiveFragment.text;
          FileEntry folderFile = receiveFragment.folderFile;
          if (text != null) {
            // A subject that is not a valid file name is kept as the first line of the text
            if (subject == null || subject.isEmpty()) {
              subject = NoteFragment.makeTitle(text);
            } else {
              String title = NoteFragment.makeTitle(subject);
              if (!title.equals(subject)) {
                text = subject + "\n" + text;
                subject = title; } }
            // uniqueFileName chooses a name that avoids overwriting an existing file in the
            // folder.
            FileEntry newFile = folderFile.createFile("*/*", FileUtils.uniqueFileName(folderFile, subject, ".txt", false));
            if (newFile != null && newFile.exists()) {
              try {
                try (OutputStream output = FileUtils.openOutputStream(context, newFile)) {
                  // getBytes uses the platform default charset, which is UTF-8 on Android.
                  output.write(text.getBytes());
                }
                // The backup flag is set only after the write has closed without an IOException.
                App.markBackupNeeded(context);
                DialogUtils.showToast(context, String.format(context.getString(R.string.file_received), newFile.getName()), Toast.LENGTH_SHORT);
              } catch (IOException e) {
                DialogUtils.showToast(context, context.getString(R.string.operation_failed), Toast.LENGTH_SHORT);
                e.printStackTrace(); }
            } else {
              DialogUtils.showToast(context, context.getString(R.string.unable_to_create_file), Toast.LENGTH_SHORT); } }
        }
        // The activity closes in every case, including after failures.
        receiveFragment.getActivity().finish();
        break;
      }
      default: {
        WidgetConfigFragment configFragment = (WidgetConfigFragment) target;
        // notesRoot is passed as both folder arguments, and the handler receives the picked
        // result.
        DialogUtils.showDirectoryPicker(configFragment.getActivity(), R.string.select_file, configFragment.notesRoot, configFragment.notesRoot, false, new DialogResultHandler(configFragment));
      }
    }
  }
  
  public SwitchClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }
}
