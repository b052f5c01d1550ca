/*
 * Shows what another app shared with this one (subject, text, one stream or several) and lets the
 * user store it, either as copies in a chosen folder or as a header added to an existing note.
 * onCreateView reads the launching intent, resolves each stream Uri to a FileEntry through
 * getFileFromUri, builds a short preview, and loads the folder, note, date and position choices
 * from app.prefs into public fields that the click listeners read and update. The static helpers
 * do the writing: saveFileToFolder copies a file under a free name, and saveToFile rebuilds a note
 * through a temporary sibling file, with a header from writeHeader placed before or after the old
 * content. Each marks a backup as needed when it succeeds.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import app.listeners.ActionClickListener;
import app.listeners.DateFormatClickListener;
import app.listeners.FilePickClickListener;
import app.listeners.InsertDateDialogFragment;
import app.listeners.InsertDateListener;
import app.listeners.InsertPositionListener;
import app.listeners.ReceiveCopyClickListener;
import app.listeners.SwitchClickListener;
import util.FileUtils;

public class ReceiveFragment extends Fragment {

    public static final int ZERO = 0;

    /**
     * Assigned in onCreateView before any init method runs. The init methods read prefs and dbRoot
     * through it, so calling them earlier would fail.
     */
    public App app;

    /**
     * Filled from the launching intent. receivedFiles is set only for ACTION_SEND_MULTIPLE and
     * receivedFile only otherwise, so at most one of the two is non-null.
     */
    public String subject;
    public String text;
    public FileEntry receivedFile;
    public ArrayList<FileEntry> receivedFiles;

    /**
     * User choices loaded from preferences by the init methods; the listeners change them and the
     * save calls take them as arguments.
     */
    public int dateFormat;
    public boolean insertToStart;
    public boolean insertDate;

    /**
     * Targets resolved from stored paths. initNoteInput leaves noteFile null when the path does
     * not resolve or names a directory.
     */
    public FileEntry folderFile;
    public FileEntry noteFile;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receive, container, false);
        app = (App) getActivity().getApplication();
        getActivity().setTitle(R.string.receive_title);

        Intent intent = getActivity().getIntent();
        final String action = intent.getAction();
        subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Uris that resolve to no FileEntry are dropped, so receivedFiles can be empty even
            // when the extra list was not.
            ArrayList<Uri> receivedList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (receivedList != null) {
                receivedFiles = new ArrayList<>();
                for (Uri uri: receivedList) {
                    final FileEntry file = getFileFromUri(getContext(), uri);
                    if (file != null)
                        receivedFiles.add(file);
                }
            }
        } else {
            // A share without EXTRA_STREAM gives a null Uri, and getFileFromUri then returns null.
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            receivedFile = getFileFromUri(getContext(), streamUri);
        }

        StringBuilder sb = new StringBuilder();
        if (subject != null && !subject.isEmpty()) {
            sb.append("SUBJECT:")
              .append('\n')
              .append(subject)
              .append("\n\n");
        }
        if (text != null && !text.isEmpty()) {
            sb.append("TEXT:")
              .append('\n');
            // Only the preview is cut; the field keeps the full text. A 300-character text shows
            // its first 255 characters followed by an ellipsis.
            if (text.length() > 255) {
                sb.append(text.substring(0, 255)).append('\u2026');
            } else {
                sb.append(text);
            }
            sb.append("\n");
        }
        if (receivedFile != null) {
            sb.append("FILE:")
              .append('\n')
              .append(receivedFile.getName())
              .append("\n");
        }
        if (receivedFiles != null && receivedFiles.size() > 0) {
            sb.append("FILES:")
                    .append('\n');
            // At most five names are listed. With seven files, five names appear, followed by a
            // single ellipsis line.
            for (int j = 0; j < receivedFiles.size() && j < 5; j++) {
                sb.append(receivedFiles.get(j).getName())
                        .append('\n');
            }
            if (receivedFiles.size() > 5) {
                sb.append('\u2026').append('\n');
            }
            sb.append("\n");
        }
        TextView textView = v.findViewById(R.id.textView);
        textView.setText(sb.toString());

        TextInputEditText edFolder = v.findViewById(R.id.edFolder);
        TextInputLayout edFolderLayout = v.findViewById(R.id.edFolderInputLayout);
        initFolderInput(edFolder);
        ReceiveCopyClickListener folderListener = new ReceiveCopyClickListener(this, edFolder);
        edFolder.setOnClickListener(folderListener);
        edFolderLayout.setEndIconOnClickListener(folderListener);

        TextInputEditText edNote = v.findViewById(R.id.edNote);
        TextInputLayout edNoteLayout = v.findViewById(R.id.edNoteInputLayout);
        Button sendNote = v.findViewById(R.id.btSaveToNote);
        FilePickClickListener noteListener = new FilePickClickListener(this, edNote, sendNote);
        edNote.setOnClickListener(noteListener);
        edNoteLayout.setEndIconOnClickListener(noteListener);
        // Runs after the listener is attached; it enables the save-to-note button only when a
        // stored note was found.
        initNoteInput(edNote, sendNote);

        TextInputEditText edFormatDate = v.findViewById(R.id.edFormatDate);
        TextInputLayout edFormatDateLayout = v.findViewById(R.id.edFormatDateInputLayout);
        CheckBox chInsertDate = v.findViewById(R.id.chInsertDate);
        DateFormatClickListener dateListener = new DateFormatClickListener(
                this, edFormatDate, edFormatDateLayout, chInsertDate);
        edFormatDate.setOnClickListener(dateListener);
        edFormatDateLayout.setEndIconOnClickListener(dateListener);

        chInsertDate.setOnClickListener(new InsertDateListener(
                this, chInsertDate, edFormatDate, edFormatDateLayout));
        initDateViews(edFormatDate, edFormatDateLayout, chInsertDate);

        RadioGroup radioGroup = v.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener( new InsertPositionListener(this, radioGroup) );
        initInsertPosition(radioGroup);

        // Text-file settings only make sense when everything received is text
        boolean isText = true;
        // An entry's MIME type decides when it is known, and App.isTextNote decides otherwise.
        // Among several files, the first non-text one ends the loop and hides the settings.
        if (receivedFile != null) {
            isText = (receivedFile.getType() == null) ?
                    App.isTextNote(receivedFile) : receivedFile.getType().startsWith("text");
        } else if (receivedFiles != null) {
            for (FileEntry file : receivedFiles) {
                isText = (file.getType() != null) ? file.getType().startsWith("text") : App.isTextNote(file);
                if (!isText)
                    break;
            }
        } else {
            // With no resolved stream at all, the MIME type of the intent itself decides.
            String type = getActivity().getIntent().getType();
            isText = type.startsWith("text");
        }
        if (!isText) {
            // INVISIBLE keeps the block's space in the layout, so the buttons below do not move.
            v.findViewById(R.id.llTextFileSetting).setVisibility(View.INVISIBLE);
        }

        v.findViewById(R.id.btSaveAsFile).setOnClickListener(new SwitchClickListener(this, 3));
        v.findViewById(R.id.btSaveToNote).setOnClickListener(new ActionClickListener(this, 3));

        return v;
    }

    /**
     * Paths with the file scheme that lie inside the app's own data directory return null at once
     * and skip every fallback. Content Uris with the matching authority go through
     * NotepadContentProvider.resolveEntry. Anything unresolved so far is tried with
     * FileEntry.fromUri. Exceptions are printed and leave the result null.
     */
    public static FileEntry getFileFromUri(Context context, Uri uri) {
        FileEntry file = null;
        if (uri != null) {
            String scheme = uri.getScheme().toLowerCase();
            if (scheme.equals("file")) {
                if (isAppPrivateFile(context, uri))
                    return null;
                try {
                    String filePath = Uri.decode(uri.toString());
                    file = FileUtils.fromPath(context, filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (scheme.equals("content") && uri.getAuthority().equalsIgnoreCase("ru.someuser.notepad.lite.provider")) {
                file = NotepadContentProvider.resolveEntry(context, uri);
            }
            if (file == null) {
                try {
                    file = FileEntry.fromUri(context, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Both paths are canonicalised, so ".." segments and links are compared in resolved form. The
     * separator suffix keeps a sibling such as dataDir + "2" from matching. A null path or an
     * IOException counts as private, which makes the caller reject the Uri.
     */
    private static boolean isAppPrivateFile(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null)
            return true;
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Directories are never copied and return false. uniqueFileName picks a free name in the folder so
     * nothing existing is overwritten.
     */
    public static boolean saveFileToFolder(Context context, FileEntry file, FileEntry folder) {
        // splitName gives base name and extension, and uniqueFileName picks a name not already in
        // the folder. The copy goes into a new entry created under that name.
        if (file != null) {
            String[] separatedName = FileUtils.splitName(file.getName(), file.isDirectory());
            String fileName = FileUtils.uniqueFileName(folder,
                    separatedName[0], separatedName[1], file.isDirectory());
            if (!file.isDirectory()) {
                if (FileUtils.copyFile(context, file, folder.createFile("*/*", fileName))) {
                    App.markBackupNeeded(context);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the outcome of saveFileToFolder with a short toast that names the copied file on
     * success.
     */
    public static void showSaveResult(Context context, FileEntry file, FileEntry folder) {
        if (saveFileToFolder(context, file, folder)) {
            DialogUtils.showToast(context,
                    String.format(context.getString(R.string.file_received), file.getName()),
                    Toast.LENGTH_SHORT
            );
        } else {
            DialogUtils.showToast(context,
                    context.getString(R.string.operation_failed),
                    Toast.LENGTH_SHORT
            );
        }
    }


    /**
     * The source's name without its extension becomes the header subject, and its content read as
     * UTF-8 becomes the header text.
     */
    public static boolean saveToNote(Context context, FileEntry sourceFile, FileEntry noteFile, boolean insertToStart, boolean insertDate, int dateFormat) {
        String fileTitle = FileUtils.splitFileName(sourceFile)[0];
        String fileBody = NoteFragment.readFileUtf8(context, sourceFile);
        return saveToFile(context, fileTitle, fileBody, noteFile, insertToStart, insertDate, dateFormat);
    }

    /**
     * Writes the new note into "<name>.~tmp" in the same folder and then swaps it in. Any
     * exception, or a failed rename, returns false without marking a backup.
     */
    public static boolean saveToFile(Context context,
                                  String subject, String text, FileEntry file,
                                  boolean insertToStart, boolean insertDate, int dateFormat
                                 ) {
        try {
            // 1. Создаем временный файл
            String originalName = file.getName();
            String tempName = originalName + ".~tmp";
            FileEntry parentDir = file.parent;
            // A leftover temporary file from an earlier attempt is removed before a new one is
            // created.
            FileEntry existing = parentDir.findFile(tempName);
            if (existing != null && existing.exists()) {
                existing.delete();
            }
            FileEntry temp = parentDir.createFile("*/*", tempName);

            // 2. Пишем в него через 1 общий поток
            try (OutputStream out = FileCrypto.openEncryptingOutput(context, temp)) {
                // Записываем шапку если надо
                if (insertToStart) {
                    // At the start, the layout is: header, "---", a blank line, then the old
                    // content.
                    writeHeader(out, subject, text, insertDate, dateFormat);
                    out.write("---\n\n".getBytes(StandardCharsets.UTF_8));
                }

                // Копируем данные
                try (InputStream in = FileCrypto.openDecryptingInput(context, file)) {
                    FileUtils.copy(in, out);
                }

                // Записываем шапку в конец если надо
                if (!insertToStart) {
                    // At the end, the layout is: the old content, a newline, "---", then the
                    // header.
                    out.write("\n---\n".getBytes(StandardCharsets.UTF_8));
                    writeHeader(out, subject, text, insertDate, dateFormat);
                }
            }

            // 3. Заменяем старый файл
            file.delete();
            if (!temp.renameTo(originalName))
                return false;

            App.markBackupNeeded(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes up to three lines in a fixed order: the formatted current date when insertDate is
     * set, then the subject, then the text. A null subject or text is skipped along with its
     * newline.
     */
    public static void writeHeader(OutputStream out, String subject, String text, boolean insertDate, int dateFormat) throws IOException {
        if (insertDate) {
            // The stored format index is passed to formatDate as a string; with the default 4 this
            // is formatDate("4").
            String dateStr = InsertDateDialogFragment.formatDate(String.valueOf(dateFormat));
            out.write(dateStr.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        }
        if (subject != null) {
            out.write(subject.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        }
        if (text != null) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        }
    }

    /**
     * Defaults are format 4 and no date. The format field and its layout stay disabled until the
     * checkbox is checked.
     */
    public final void initDateViews(TextInputEditText edFormatDate, TextInputLayout edFormatDateLayout, CheckBox chInsertDate) {
        dateFormat = app.prefs.getInt("SAVE_AS_FLD_DATE_FORMAT", 4);
        edFormatDate.setText(InsertDateDialogFragment.formatDate(String.valueOf(dateFormat)));
        insertDate = app.prefs.getBoolean("SAVE_AS_FLD_INS_DATE", false);
        chInsertDate.setChecked(insertDate);
        edFormatDate.setEnabled(insertDate);
        edFormatDateLayout.setEnabled(insertDate);
    }

    public final void initFolderInput(TextInputEditText edFolder) {
        // An empty string is the default when no folder has been stored.
        final String prefPath = app.prefs.getString("SAVE_AS_FLD_FOLDER", "");
        folderFile = FileUtils.findByPath(app.dbRoot, prefPath);
        // A path that resolves to the root shows the app title; any other path shows its decoded
        // form.
        edFolder.setText(folderFile == app.dbRoot ? getString(R.string.app_title) : FileCrypto.decodePath(prefPath));
    }

    public final void initNoteInput(TextInputEditText edNote, Button sendNote) {
        final String prefPath = app.prefs.getString("SAVE_AS_FLD_NOTE", "");
        noteFile = FileUtils.findByPath(app.dbRoot, prefPath);
        // A directory cannot take a header, so it is treated as no note, which disables the
        // save-to-note button.
        if (noteFile != null && noteFile.isDirectory())
            noteFile = null;
        String noteName = noteFile != null ? FileCrypto.decodePath(prefPath) : "";
        edNote.setText(noteName);
        sendNote.setEnabled(noteFile != null);
    }

    public final void initInsertPosition(RadioGroup radioGroup) {
        // Defaults to inserting at the end when nothing is stored.
        insertToStart = app.prefs.getBoolean("SAVE_AS_FLD_INS_TO_START", false);
        radioGroup.check(insertToStart ? R.id.rbInsertToBegin : R.id.rbInsertToEnd);
    }
}
