/*
 * Builds ListView adapters that show a folder's entries as FileItem rows. A build method first
 * fills a list with collectFiles, which can search subfolders by text, regex or label. It then
 * sorts that list with the given comparator and passes it to createAdapter, whose getView fills
 * each row with a name, a preview, an icon, size and date text, and label chips. The static
 * context, thumbnail size and dateFormat are shared by every item and adapter. The build methods
 * set context, and FileItem and getView read it later. The options bitmask carries the number of
 * preview lines in its low byte, with flags for date (0x100), dot files (0x200), size (0x400), no
 * icons (0x800) and locked files (0x1000).
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public final class BackupListAdapter {
    /**
     * Chooses between the two layout families in getRowLayout: the standard title rows, or the
     * top-glyph variants when false.
     */
    public static boolean useStandardLayout = true;
    /**
     * Shared by all items and adapters. buildFileAdapter and buildLimitedAdapter overwrite it, so
     * the most recent build's context is the one later used by getColorIndex, loadIcon, addTag,
     * collectFiles and the cached icons.
     */
    public static Context context;
    /**
     * Formats the last-modified time shown in a row's info text as a short date plus a short time
     * in the default locale.
     */
    public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Both thumbnail sizes stay 0 until the first loadIcon call computes them, and a thumbWidth of
     * 0 is what triggers that computation.
     */
    public static int thumbHeight;
    public static int thumbWidth;

    // Класс элемента файлового адаптера
    public static final class FileItem {
        /**
         * The storage entry this row stands for. For the back row it is the parent folder, not a
         * child.
         */
        public final FileEntry file;
        /**
         * Lower-cased extension including its dot, such as ".zip", set by splitName. It stays ""
         * for items built with a parentName and for entries with an empty name.
         */
        public String extension = "";
        public boolean isDirectory;
        public boolean isEncrypted;
        public String name;
        /**
         * Filled lazily by getLastModified. Null means storage has not been asked yet.
         */
        public Long lastModified;
        /**
         * Null means not read yet. -1 means no usable color, and any other value is an index into
         * App.folderColors.
         */
        public Integer colorIndex;
        /**
         * The companion "<name>.ini" entry found by collectFiles. It holds the color and labels,
         * and is null when no such file exists.
         */
        public FileEntry infoFile;
        /**
         * Cached note preview built by readText, so the file is read at most once per item.
         */
        public String previewText;
        /**
         * Set by loadIcon only for image and video files. When it is null, getView falls back to
         * the shared type icons.
         */
        public BitmapDrawable icon = null;
        /**
         * Cached size text: "dirs/files" for folders, or a rounded-down size for files. getView
         * computes it on first display.
         */
        public String sizeText;

        /**
         * A non-null parentName becomes the display name as-is and splitName is skipped.
         * buildFileAdapter uses this for the ".." back row, which therefore keeps an empty
         * extension.
         */
        public FileItem(FileEntry entry, String parentName) {
            file = entry;
            isDirectory = entry.isDirectory();
            isEncrypted = App.isLocked(entry);
            if (parentName != null) {
                name = parentName;
            } else {
                splitName();
            }
        }

        /**
         * Caches the timestamp so the comparators, which call this for every comparison during a
         * sort, query storage only once per item.
         */
        public final long getLastModified() {
            if (lastModified == null) {
                lastModified = file.lastModified();
            }
            return lastModified;
        }

        /**
         * Reads the "color" property from infoFile once and caches it. It returns -1 when there is
         * no info file, the properties can't be read, the value is not an integer, or the value is
         * at least App.folderColors.length. For example, color=3 with eight folder colors gives 3,
         * and color=9 gives -1. Negative values are kept as they are, and getView treats any
         * negative value as no color.
         */
        public final int getColorIndex() {
            if (infoFile == null)
                return -1;
            if (colorIndex == null) {
                // Set before reading so that every failure below leaves -1 cached, and a broken
                // info file is not re-read on every row redraw.
                colorIndex = -1;
                Properties prop = FileUtils.readProperties(context, infoFile);
                if (prop != null) {
                    String val = prop.getProperty("color", "-1");
                    try {
                        colorIndex = Integer.parseInt(val);
                        if (colorIndex >= App.folderColors.length)
                            colorIndex = -1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return colorIndex;
        }

        /**
         * Runs only while icon is null, so whichever mode loads first is kept. With loadImage a
         * full-width thumbnail is loaded; otherwise a thumbnail loaded with width 0 is turned into
         * a round drawable. Files that are neither image nor video keep a null icon.
         */
        public final void loadIcon(boolean loadImage) {
            if (icon == null) {
                // Example: a display 1080 px wide with an image_margin of 16 px gives thumbWidth =
                // 1080 - 32 = 1048. thumbHeight is 38 dp converted to pixels.
                if (thumbWidth == 0) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int spaceX = (int) context.getResources().getDimension(R.dimen.image_margin);
                    thumbWidth = dm.widthPixels - spaceX * 2;
                    thumbHeight = DialogUtils.dpToPx(context, 38);
                }

                if (FileUtils.isImageExtension(extension)) {
                    if (loadImage) {
                        icon = BitmapUtils.loadScaledThumbnail(context, this, thumbWidth);
                    } else {
                        icon = BitmapUtils.loadScaledThumbnail(context, this, 0);
                        icon = BitmapUtils.toCircleDrawable(context, icon);
                    }
                } else if (FileUtils.isVideoExtension(extension)) {
                    if (loadImage) {
                        icon = BitmapUtils.getVideoThumbnail(context, this, thumbWidth);
                    } else {
                        icon = BitmapUtils.getVideoThumbnail(context, this, 0);
                        icon = BitmapUtils.toCircleDrawable(context, icon);
                    }
                }
            }
        }

        public final void splitName() {
            if (!file.getName().isEmpty()) {
                String[] names = FileCrypto.splitName(file.getName(), isDirectory);
                // A ".locked" name can be decrypted only while FileCrypto is unlocked. The delete
                // mark is stripped first, and if decryption throws, the original split is kept.
                if (!FileCrypto.isLocked() && names[1].equalsIgnoreCase(".locked")) {
                    // попытка расшифровать название файла
                    try {
                        name = FileCrypto.decryptString(TrashFragment.stripDeleteMark(names[0]));
                        // Re-splitting the decrypted name lets the real extension, not ".locked",
                        // pick the display name, icon and search handling.
                        names = FileUtils.splitName(name, isDirectory);
                    } catch (RuntimeException ex) {
                    }
                }
                // Lower-casing here lets the later equals checks and getFileIconRes match ".ZIP"
                // and ".zip" alike.
                names[1] = names[1].toLowerCase();
                if (App.isTextExtension(names[1])) {
                    name = names[0];
                } else if (names[1].equals(".zip")) {
                    name = names[0];
                } else if (isDirectory && isEncrypted && !FileCrypto.isLocked()) {
                    name = names[0];
                } else if (isEncrypted && !FileCrypto.isLocked()) {
                    name = names[0] + names[1];
                } else {
                    name = file.getName();
                }
                extension = names[1];
            }
        }

        /**
         * Returns the display name, which is what ArrayAdapter shows when a layout relies on
         * toString.
         */
        @Override
        public final String toString() {
            return name;
        }
    }

    /**
     * Carries the comparator and folder the list was built with. This class only stores them and
     * does not use them.
     */
    public static class FileListAdapter<T> extends ArrayAdapter<T> {
        public Comparator comparator;
        public FileEntry folder;

        public FileListAdapter(Context context, int layoutId, ArrayList list, FileEntry folder, Comparator comparator) {
            super(context, layoutId, list);
            this.comparator = comparator;
            this.folder = folder;
        }
    }

    /**
     * Returns null when curFolder is null. The ".." row is added after sorting at index 0, so it
     * stays on top whatever the comparator does. It is skipped on the first level, for a folder
     * without a parent, and when curFolder is the very same object as originalFolder (a reference
     * check, not equals).
     */
    public static FileListAdapter buildFileAdapter(Context context, final ListView listView,
            FileEntry originalFolder, FileEntry curFolder, final FileEntry curFile,
            String searchText, Pattern searchPattern, String labelSearch,
            Comparator<FileItem> comparator, final int options, boolean isFirstLevel) {
        if (curFolder == null)
            return null;
        BackupListAdapter.context = context;
        ArrayList<FileItem> fileList = new ArrayList<>();
        collectFiles(curFolder, searchText, searchPattern, labelSearch, fileList, "", options);
        Collections.sort(fileList, comparator);
        if (!isFirstLevel && curFolder.parent != null && curFolder != originalFolder) {
            // Добавляем во все списки каталогов кроме первого
            FileItem backRef = new FileItem(curFolder.parent, "..");
            fileList.add(0, backRef);
        }
        return createAdapter(context, listView, fileList, curFolder,
                getRowLayout(options), options, originalFolder, curFile, comparator);
    }

    /**
     * Lists curFolder without text search, sorts it, and when curFolder equals originalFolder
     * deletes entries until at most maxFiles remain. For example, with maxFiles 5 and 7 entries,
     * two are deleted.
     */
    public static FileListAdapter buildLimitedAdapter(Context context, ListView listView,
            FileEntry originalFolder, FileEntry curFolder,
            String labelSearch, int maxFiles, Comparator<FileItem> comparator, int options) {
        if (curFolder == null)
            return null;
        BackupListAdapter.context = context;
        ArrayList<FileItem> fileList = new ArrayList<>();
        collectFiles(curFolder, "", null, labelSearch, fileList, "", options);
        Collections.sort(fileList, comparator);
        // Each round compares only the first and last entries of the sorted list and deletes the
        // one with the older last-modified time, choosing last on a tie. The entry leaves the list
        // whatever delete returns.
        while (originalFolder.equals(curFolder) && fileList.size() > maxFiles) {
            FileItem last = fileList.get(fileList.size() - 1);
            FileItem first = fileList.get(0);
            FileItem oldest = last.file.lastModified() > first.file.lastModified() ? first : last;
            oldest.file.delete();
            fileList.remove(oldest);
        }
        return createAdapter(context, listView, fileList, curFolder,
                getRowLayout(options), options, originalFolder, null, comparator);
    }

    /**
     * Builds a plain listing without a list view, current file or search. Because isFirstLevel is
     * false, a ".." row is still added when curFolder has a parent and is not originalFolder.
     */
    public static FileListAdapter buildAdapter(Context context, FileEntry originalFolder, FileEntry curFolder,
            Comparator<FileItem> comparator, final int options) {
        return buildFileAdapter(context, null, originalFolder, curFolder, null, "", null, "", comparator, options, false);
    }

    /**
     * The theme flags are read once here, so rows keep the theme that was active when the adapter
     * was created.
     */
    public static FileListAdapter createAdapter(Context context, final ListView listView, ArrayList<FileItem> fileList,
            FileEntry curFolder,
            final int layoutId, final int options, final FileEntry originalFolder, final FileEntry curFile, Comparator<FileItem> comparator) {
        final boolean nightTheme = ThemeHelper.richTheme;
        final boolean isNight = ThemeHelper.isNightModeActive(context);
        return new FileListAdapter<FileItem>(context, layoutId, fileList,
                curFolder, comparator) {
            // Builds one row. It inflates a new view or reuses convertView, then sets the title or
            // preview text, the current-file tint, the icon and its selection click, the info line
            // and the label chips. Each of these steps reads the options captured by this adapter.
            @Override
            public final View getView(final int position, View convertView, ViewGroup parent) {
                View rowView;
                View v = convertView;
                boolean loadIcons = isIconsEnabled(options);
                // loadIcon caches its result on the item, so scrolling back to a row does not
                // reload the thumbnail.
                final FileItem item = getItem(position);
                item.loadIcon(loadIcons);

                // Example: options 0x502 gives desc 2, with both date and size shown.
                int desc = options & 0xff; // число строк описания

                int resId = layoutId;
                // With icons on, a fresh row is inflated every time, because an item with a
                // thumbnail needs a different layout than the recycled view may have. A row tinted
                // as the current file is not reused either, so the tint cannot stay on another file.
                if (v == null || loadIcons || v.getBackground() instanceof ColorDrawable) {
                    // Only a loaded thumbnail switches to an image layout. list_item_title maps to
                    // its image variant, and every other base layout maps to
                    // list_item_title_4image_info.
                    if (item.icon != null && loadIcons) {
                        if (resId == R.layout.list_item_title)
                            resId = R.layout.list_item_title_4image;
                        else
                            resId = R.layout.list_item_title_4image_info;
                    }
                    LayoutInflater li = LayoutInflater.from(getContext());
                    rowView = li.inflate(resId, parent, false);
                } else {
                    rowView = v;
                }

                TextView tv1 = rowView.findViewById(android.R.id.text1);
                tv1.setText(item.name);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.listFontSize);
                tv1.setTypeface(App.listTypeface);

                // Подсвечиваем текущий файл в списке
                if (curFile != null && curFile.getPath().equals(item.file.getPath()) && !listView.isItemChecked(position)) {
                    if (nightTheme && isNight)
                        rowView.setBackgroundColor(0x2F888888);
                    else
                        rowView.setBackgroundColor(0x1F888888);
                }
                // The line limit is (desc + 1) * desc + 1: desc 0 gives 1 line and no preview,
                // desc 1 gives 3, desc 2 gives 7.
                int maxLines = desc + 1;
                maxLines = maxLines * desc + 1;
                if (maxLines > 1) {
                    tv1.setMaxLines(maxLines);
                    tv1.setEllipsize(TextUtils.TruncateAt.END);
                    // выводим заголовок жирным и первые строки заметки
                    if (!item.isDirectory && App.isTextExtension(item.extension))
                        tv1.setText(BackupListAdapter.readText(context, item.file, item, maxLines), TextView.BufferType.SPANNABLE);
                }

                // Добавки для выбора пиктограммы папки цветом папки
                ImageView imageView = rowView.findViewById(R.id.imageView);
                if (imageView != null) {
                    BitmapDrawable drawable = null;
                    // изменяем пиктограмму папки/файла, если там назначен цвет
                    if (item.getColorIndex() >= 0 && item.icon == null) {
                        int icon = BackupListAdapter.getFileIconRes(item);
                        drawable = BitmapUtils.createColorIcon(getContext(), item.getColorIndex(), icon);
                    } else {
                        // используем общие пиктограммы по типу файла
                        drawable = item.icon;
                        if (drawable == null) {
                            String extension = item.extension;
                            if (extension != null)
                                extension = extension.toLowerCase();
                            // Без назначенного цвета
                            if (item.name.equals(".") || item.name.equals("..")) {
                                int icon = BackupListAdapter.getFileIconRes(item);
                                drawable = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                            } else if (item.isDirectory) {
                                // The shared type icons live in static App fields, are made once
                                // with color -1, and are reused by every row of every adapter.
                                if (App.cachedFolderIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedFolderIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedFolderIcon;
                            } else if (App.isMarkdown(extension)){
                                if (App.cachedMarkdownIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedMarkdownIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedMarkdownIcon;
                            } else if (App.isTextExtension(extension)) {
                                if (App.cachedNoteIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedNoteIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedNoteIcon;
                            } else if (extension.equalsIgnoreCase(".zip")) {
                                if (App.cachedZipIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedZipIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedZipIcon;
                            } else if (FileUtils.isImageExtension(extension)) {
                                if (App.cachedImageIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedImageIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedImageIcon;
                            } else if (extension.equals(".locked")) {
                                if (App.cachedLockIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedLockIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedLockIcon;
                            } else {
                                if (App.cachedFileIcon == null) {
                                    int icon = BackupListAdapter.getFileIconRes(item);
                                    App.cachedFileIcon = BitmapUtils.createColorIcon(BackupListAdapter.context, -1, icon);
                                }
                                drawable = App.cachedFileIcon;
                            }
                        }
                    }

                    imageView.setImageDrawable(drawable);
                    final boolean hasListView = listView != null;
                    // Tapping the icon toggles selection, but not on the "." and ".." rows, not on
                    // thumbnail layouts, and not when the adapter has no ListView.
                    if (hasListView && !item.name.equals(".") && !item.name.equals("..")
                            && resId != R.layout.list_item_title_4image && resId != R.layout.list_item_title_4image_info) {
                        // включаем выбор элементов по нажатию на пиктограмму
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first icon tap switches the list to multiple choice,
                                // clearing any earlier choices so selection starts empty.
                                if (listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                                    listView.clearChoices();
                                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                }
                                listView.setItemChecked(position, !listView.isItemChecked(position));
                            }
                        });
                    }
                }
                // выводим количество папок/файлов или размер файла и дату
                TextView textInfo = rowView.findViewById(R.id.textInfo);
                if (textInfo != null) {
                    textInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.listFontSize);
                    textInfo.setTypeface(App.listTypeface);
                    // These use reference comparison. They match the back row because
                    // buildFileAdapter passes the ".." literal, and equal string literals are the
                    // same interned String.
                    boolean isParent = item.name == "..";
                    boolean isRoot = item.name == ".";
                    if (isParent) {
                        // The back row shows where it leads, as a path label of the parent
                        // relative to originalFolder.
                        String pathLabel = FileCrypto.getPathLabel(originalFolder, item.file, true);
                        textInfo.setText(DialogUtils.createSmallText(pathLabel));
                    } else if (isRoot) {
                        textInfo.setText("");
                    } else {
                        boolean showSize = (options & 0x400) != 0;
                        boolean showDate = (options & 0x100) != 0;
                        String val = "";
                        if (showSize) {
                            if (item.sizeText == null) {
                                FileEntry fileInFolder = item.file;
                                if (item.isDirectory) {
                                    // For a folder the text is "dirs/files". For example, 2
                                    // subfolders and 5 files give "2/5".
                                    FileEntry[] children = fileInFolder.listFiles();
                                    int countDir = 0;
                                    for (int i = 0; i < children.length; i++)
                                        if (children[i].isDirectory()) countDir++;
                                    item.sizeText = String.valueOf(countDir) + "/" + String.valueOf(children.length - countDir);
                                } else {
                                    // Units use integer division, so the value rounds down: 1536
                                    // bytes shows "1KB" and 5,000,000 bytes shows "4MB".
                                    long len = fileInFolder.length();
                                    if (len >= 1024 * 1024 * 1024)
                                        item.sizeText = Long.toString(len / 1024 / 1024 / 1024) + "GB";
                                    else if (len >= 1024 * 1024)
                                        item.sizeText = Long.toString(len / 1024 / 1024) + "MB";
                                    else if (len >= 1024)
                                        item.sizeText = Long.toString(len / 1024) + "KB";
                                    else item.sizeText = Long.toString(len) + "B";
                                }
                            }
                            val = item.sizeText;
                        }
                        if (showSize && showDate) {
                            // The separator is added only when both parts are present, so a lone
                            // date or size has no leading comma.
                            val = val + ",   ";
                        }
                        if (showDate) {
                            val = val + dateFormat.format(Long.valueOf(item.getLastModified()));
                        }
                        if (item.isEncrypted) {
                            // Files counted as locked get a padlock emoji in front of the info
                            // text.
                            val = "\uD83D\uDD12 " + val;
                        }
                        textInfo.setText(DialogUtils.createSmallText(val));
                    }
                }

                // Добавляем в строку ярлыки
                if (App.displayLabels && item.infoFile != null) {
                    // Rows may be reused when icons are off, so old chips are removed before this
                    // item's labels are added.
                    ViewGroup chipGroup = rowView.findViewById(R.id.chipGroup);
                    if (chipGroup != null) {
                        chipGroup.removeAllViews();
                        // A TreeSet sorts the labels and drops duplicates before they are shown.
                        TreeSet<String> labels = new TreeSet<>();
                        LabelsFragment.parseLabels(FileUtils.readProperties(context, item.infoFile), labels);
                        final int listLimit = 1;
                        int tagsCnt = 0;
                        int cnt = labels.size();
                        for (String label : labels) {
                            BackupListAdapter.addTag(chipGroup, label);
                            tagsCnt++;
                            // With listLimit 1 at most two labels appear before the counter.
                            // Labels {a, b, c} show a, b, "+1". Labels {a, b} show both with no
                            // counter, because the second label is also the last one.
                            if (tagsCnt > listLimit && cnt != listLimit && tagsCnt != labels.size()) {
                                // добавляем тэг "+ число ярлыков"
                                BackupListAdapter.addTag(chipGroup, "+" + String.valueOf(cnt - tagsCnt));
                                break;
                            }
                        }
                    }
                }
                return rowView;
            }
        }; // end new FileListAdapter()
    } // end createAdapter()

    /**
     * Creates one chip at 90% of the list font size with 18 dp side padding, using theme colors.
     * The cast requires the tags_rounded_corners background to inflate as a GradientDrawable.
     */
    public static void addTag(ViewGroup viewGroup, String tag) {
        TextView tagView = new TextView(context);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.listFontSize * 0.9f);
        int padding = DialogUtils.dpToPx(context, 18);
        tagView.setPadding(padding, 0, padding, 0);
        tagView.setText(tag);
        int mainColor = ThemeHelper.resolveThemeColor(context, R.attr.chipBackColor);
        int textColor = ThemeHelper.resolveThemeColor(context, R.attr.chipTextColor);
        tagView.setBackgroundResource(R.drawable.tags_rounded_corners);
        ((GradientDrawable)tagView.getBackground()).setColor(mainColor);// set tag color
        tagView.setTextColor(textColor);
        tagView.setSingleLine();
        tagView.setTypeface(App.listTypeface);
        viewGroup.addView(tagView);
    }

    public static boolean isIconsEnabled(int options) {
        // Icons are on unless bit 0x800 is set, so options 0 shows icons.
        return (options & 0x800) != 0x800;
    }

    public static int getRowLayout(int options) {
        // 0x100 - дата, 0x400 - размер
        if (BackupListAdapter.useStandardLayout) {
            // 0x500 is date|size together. If either bit is set, the layout with an info line is
            // used.
            return (options & 0x500) != 0
                ? R.layout.list_item_title_info : R.layout.list_item_title;
        } else {
            return (options & 0x500) != 0
                    ? R.layout.list_item_title_info_top_glyph : R.layout.list_item_title_top_glyph;
        }
    }

    /**
     * Adds dir's visible entries to fileList. Without any search, only direct children are added
     * and nothing recurses. With a search or label filter, every subfolder is searched and matches
     * are named with a "parent > " path.
     */
    public static void collectFiles(FileEntry dir, String searchText, Pattern searchPattern, String labelSearch,
            ArrayList<FileItem> fileList, String path, int options) {
        // Dot files are hidden unless 0x200 is set, and locked files are hidden unless 0x1000 is
        // set.
        boolean hideDotFiles = (options & 0x200) != 0x200;
        boolean hideLocked = (options & 0x1000) != 0x1000;
        // Читаются сначала все .ini файлы, а потом все остальные
        TreeMap<String, FileEntry> inis = new TreeMap<>();
        FileEntry[] files = dir.listFiles();
        for (final FileEntry f : files) {
            final String name = f.getName();
            if (name.endsWith(".ini"))
                inis.put(name, f);
        }
        boolean doLabel = !labelSearch.isEmpty();
        for (final FileEntry f : files) {
            final String name = f.getName();
            if (name.length() == 0)
                continue;
            if (name.endsWith(".ini"))
                continue;
            // Entries ending in ".locked" are hidden only while FileCrypto is locked. After
            // unlocking they appear with decrypted names.
            if (FileCrypto.isLocked() && hideLocked && name.endsWith(".locked"))
                continue;
            if ((name.charAt(0) == '.') && hideDotFiles) {
                continue;
            }
            final FileItem item = new FileItem(f, null);
            item.infoFile = inis.get(f.getName() + ".ini");
            if (searchText.isEmpty() && labelSearch.isEmpty()) {
                fileList.add(item);
            } else {
                boolean insert = false;
                String extension = item.extension;
                // Recursion runs before the folder's own checks, so a folder that doesn't match is
                // still searched, and matching children are added before their folder.
                if (item.isDirectory) {
                    collectFiles(f, searchText, searchPattern, labelSearch, fileList, path + name + " > ", options);
                }
                boolean labelFound = !doLabel;
                if (doLabel) {
                    if (item.infoFile != null) {
                        Properties infoProp = FileUtils.readProperties(context, item.infoFile);
                        if (infoProp != null) {
                            // Labels are read as l0, l1, ... until the first missing key, so a gap
                            // hides any later labels. Example: with l0=work and l1=home, searching
                            // "home" matches at i = 1.
                            for (int i = 0;; i++) {
                                String label = infoProp.getProperty("l" + i);
                                if (label == null || label.equals(labelSearch)) {
                                    if (label != null) {// label equals(labelSearch)
                                        labelFound = true;
                                        break;
                                    } else {
                                        break;// label == null
                                    }
                                }
                            }
                        }
                    }
                }
                if (!labelFound) {
                    continue;
                }
                if (searchText.isEmpty()) {
                    insert = true;
                } else {
                    String fileNameToCmp = item.name;
                    // While a text search is active, an entry whose name is still encrypted is
                    // never listed.
                    if (extension.equalsIgnoreCase(".locked")) {
                        continue;
                    }
                    // In regex mode the name is tested with find. A text note that doesn't match
                    // by name has its lines scanned, and after that loop a non-null line means a
                    // line matched, while reaching the end of the file leaves it null.
                    if (searchPattern != null) {
                        if (searchPattern.matcher(fileNameToCmp).find()) {
                            insert = true;
                        } else if (!item.isDirectory && App.isTextNote(item.file)) {
                            String line = null;
                            try (InputStream in = FileCrypto.openDecryptingInput(context, item.file)) {
                                // A null stream skips the entry entirely, so it is not added even
                                // if the name check ran.
                                if (in == null)
                                    continue;
                                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                while ((line = br.readLine()) != null) {
                                    if (searchPattern.matcher(line).find()) {
                                        break;
                                    }
                                }
                                br.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            if (line != null) {
                                insert = true;
                            }
                        }
                    } else {
                        // Unless the search is case-sensitive or regexp, only the name is
                        // lower-cased. searchText is used as given, so it must already be lower
                        // case to match here.
                        fileNameToCmp = App.searchCaseSensitive || App.searchUseRegexp ? fileNameToCmp : fileNameToCmp.toLowerCase();
                        if (fileNameToCmp.contains(searchText)) {
                            insert = true;
                        } else if (!item.isDirectory && !App.searchInFileNameOnly && App.isTextExtension(extension)) {
                            String line = null;
                            try (InputStream in = FileCrypto.openDecryptingInput(context, item.file)) {
                                if (in == null)
                                    continue;
                                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                while ((line = br.readLine()) != null) {
                                    String lineToCmp = App.searchCaseSensitive ? line : line.toLowerCase();
                                    if (lineToCmp.contains(searchText)) {
                                        break;
                                    }
                                }
                                br.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            if (line != null) {
                                insert = true;
                            }
                        }
                    }
                }
                if (insert) {
                    if (!path.isEmpty()) {
                        item.name = path + item.name;
                    }
                    fileList.add(item);
                }
            }
        }
    }

    /**
     * Picks a drawable for the row: arrows for ".." and ".", a folder icon for directories, and
     * type icons by extension, with the attach-file icon as the fallback. ".md" is tested before
     * the generic text check so markdown gets its own icon.
     */
    public static int getFileIconRes(final FileItem item) {
        int icon = -1;
        if (item.name.equals(".."))
            icon = R.drawable.ic_arrow_back;
        else if (item.name.equals("."))
            icon = R.drawable.ic_arrow_up;
        else {
            String extension = item.extension;
            if (item.isDirectory)
                icon = R.drawable.li_folder;
            else if (!extension.isEmpty()) {
                if (extension.equalsIgnoreCase(".md")) {
                    icon = R.drawable.li_md;
                } else if (App.isTextExtension(extension))
                    icon = R.drawable.li_note;
                else if (extension.equals(".zip"))
                    icon = R.drawable.ic_archive;
                else if (FileUtils.isImageExtension(extension))
                    icon = R.drawable.li_image;
                else if (extension.equals(".locked"))
                    icon = R.drawable.ic_lock;
            }
            if (icon == -1)
                icon = R.drawable.li_attach_file;
        }
        return icon;
    }

    // Заголовок и первые строки заметки для строки списка
    private static CharSequence readText(Context context, final FileEntry file, final FileItem item, int maxLines) {
        // The preview is a bold title (unless App.hideTitle), then up to maxLines non-empty note
        // lines, each after a newline. Empty lines are dropped and not counted.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!App.hideTitle) {
            // Добавляем в ListView название заметки жирным шрифтом
            sb.append(item.name, new StyleSpan(Typeface.BOLD),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (item.previewText == null) {
            StringBuilder text = new StringBuilder();

            try (InputStream in = FileCrypto.openDecryptingInput(context, file)) {
                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String line;
                    int linesCnt = 0;
                    while ((line = br.readLine()) != null) {
                        if (linesCnt == 0) {
                            if (App.hideTitle) {
                                text.append(line);
                                linesCnt++;
                                line = "";
                            } else {
                                int pos = item.name.length();
                                if (line.startsWith(item.name)) {
                                    if (line.length() == pos) {
                                        // Пропускаем первую строку, совпадающую с названием файла
                                        continue;
                                    }
                                    line = line.substring(pos, line.length());// delete title
                                }
                            }
                        }
                        if (!line.isEmpty()) {
                            linesCnt++;
                            text.append("\n");
                            text.append(line);
                        }
                        if (linesCnt >= maxLines)
                            break;
                    }
                    br.close();
                    in.close();
                } else {
                    // When no stream can be opened, the error text becomes the preview and is
                    // cached like real content.
                    text.append("Error reading file");
                }

                // optimize/preprocess text
                String content = text.toString();
                if (item.extension.equalsIgnoreCase(".md")) {
                    // Markdown markup is removed so the preview reads as plain text. Image syntax
                    // is handled before link syntax so "![alt](x)" leaves "alt" and not "!alt".
                    content = content.replaceAll("\\<.*?\\>", ""); // Удаляем HTML-теги
                    content = content.replaceAll("(?m)^### (.*)$", "$1"); // Удаляем заголовки
                    content = content.replaceAll("(?m)^## (.*)$", "$1");
                    content = content.replaceAll("(?m)^# (.*)$", "$1");
                    content = content.replaceAll("(?m)(?:__|\\*\\*)(.*?)(?:__|\\*\\*)", "$1"); // Удаляем выделения
                    content = content.replaceAll("(?m)(?:_|\\*)(.*?)(?:_|\\*)", "$1");
                    content = content.replaceAll("(?m)~~(.*?)~~", "$1");
                    content = content.replaceAll("!\\[(.*?)\\]\\((.*?)\\)", "$1"); // Изображения: оставляем подпись
                    content = content.replaceAll("\\[(.*?)\\]\\((.*?)\\)", "$1"); // Ссылки: оставляем текст
                }
                // Caching happens here and in the catch below, so each file is read for a preview
                // at most once per item, errors included.
                item.previewText = content;
            } catch (IOException ex) {
                ex.printStackTrace();
                item.previewText = "Error reading file";
            }
        }
        sb.append(item.previewText);
        return sb;
    }

    // File sorters
    public static final class DirsFirstNameOrder implements Comparator<FileItem> {
        /**
         * Directories come before files. Within each group items sort by name with
         * String.compareTo, which is case-sensitive, so "B" comes before "a".
         */
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? o1.name.compareTo(o2.name) : (isDir ? -1 : 1);
        }
    }
    /**
     * Directories first, with names in descending order inside each group.
     */
    public static final class DirsFirstNameDescOrder implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return o2.isDirectory == isDir ? o2.name.compareTo(o1.name) : (isDir ? -1 : 1);
        }
    }
    /**
     * Directories first, then oldest to newest by getLastModified inside each group.
     */
    public static final class DirsFirstSizeAsc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return o2.isDirectory == isDir ? Long.valueOf(o1.getLastModified()).compareTo(Long.valueOf(o2.getLastModified())) : (isDir ? -1 : 1);
        }
    }
    /**
     * Directories first, then newest to oldest by getLastModified inside each group.
     */
    public static final class DirsFirstSizeDesc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? Long.valueOf(o2.getLastModified()).compareTo(Long.valueOf(o1.getLastModified())) : (isDir ? -1 : 1);
        }
    }
    public static final class DirsFirstNameOrSizeAsc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            // Directories are always ordered by name ascending; only files are ordered by
            // getLastModified(). The FilesFirst sorters below work the same way but put files before
            // directories.
            return isDir == o2.isDirectory ? (isDir ? o1.name.compareTo(o2.name) : Long.valueOf(o1.getLastModified()).compareTo(Long.valueOf(o2.getLastModified()))) :
                    (isDir ? -1 : 1);
        }
    }
    /**
     * Like DirsFirstNameOrSizeAsc, but files go newest first; directories stay in ascending name
     * order.
     */
    public static final class DirsFirstNameOrSizeDesc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? (isDir ? o1.name.compareTo(o2.name) : Long.valueOf(o2.getLastModified()).compareTo(Long.valueOf(o1.getLastModified()))) :
                    (isDir ? -1 : 1);
        }
    }
    /**
     * Files come before directories, each group sorted by name ascending.
     */
    public static final class FilesFirstNameOrder implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? o1.name.compareTo(o2.name) : (isDir ? 1 : -1);
        }
    }
    /**
     * Files before directories, each group sorted by name descending.
     */
    public static final class FilesFirstNameDescOrder implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return o2.isDirectory == isDir ? o2.name.compareTo(o1.name) : (isDir ? 1 : -1);
        }
    }
    /**
     * Files before directories, each group from oldest to newest last-modified time.
     */
    public static final class FilesFirstSizeAsc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return o2.isDirectory == isDir ? Long.valueOf(o1.getLastModified()).compareTo(Long.valueOf(o2.getLastModified())) : (isDir ? 1 : -1);
        }
    }
    /**
     * Files before directories, each group from newest to oldest last-modified time.
     */
    public static final class FilesFirstSizeDesc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? Long.valueOf(o2.getLastModified()).compareTo(Long.valueOf(o1.getLastModified())) : (isDir ? 1 : -1);
        }
    }
    /**
     * Files first, ordered oldest to newest by getLastModified, then directories by name
     * ascending.
     */
    public static final class FilesFirstNameOrSizeAsc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? (isDir ? o1.name.compareTo(o2.name) : Long.valueOf(o1.getLastModified()).compareTo(Long.valueOf(o2.getLastModified()))) :
                    (isDir ? 1 : -1);
        }
    }
    /**
     * Files first, ordered newest to oldest by getLastModified, then directories by name
     * ascending.
     */
    public static final class FilesFirstNameOrSizeDesc implements Comparator<FileItem> {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            boolean isDir = o1.isDirectory;
            return isDir == o2.isDirectory ? (isDir ? o1.name.compareTo(o2.name) : Long.valueOf(o2.getLastModified()).compareTo(Long.valueOf(o1.getLastModified()))) :
                    (isDir ? 1 : -1);
        }
    }
}
