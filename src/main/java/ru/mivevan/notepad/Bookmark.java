/*
 * Keeps ordered lists of bookmarks in the app's Properties settings. Entry i is stored under
 * pathKey+i and, when it has a title, titleKey+i; the first empty path ends the list.
 * loadBookmarks reads a list, setupBookmarkList shows it in a ListView, and the rename, delete and
 * move helpers act on the checked rows and write changes back through saveBookmarks and
 * app.saveSettings. Those helpers index both the ListView and the ArrayList by position, so they
 * must be given the same list object that setupBookmarkList returned and put behind the adapter.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import storage.FileEntry;
import ru.mivevan.notepad.lite.R;
import util.FileUtils;

public final class Bookmark {
   /**
    * equals and hashCode use only this field, so it must be non-null whenever a bookmark is
    * compared or hashed.
    */
   public String path;
   /**
    * An empty title means no titleKey entry is stored for this bookmark, and its row shows only
    * the path.
    */
   public String title;

   public Bookmark() {
   }

   public Bookmark(String title, String path) {
      this.path = path;
      this.title = title;
   }

   /** Bookmarks are the same when they point to the same path (used by the duplicate checks). */
   @Override
   public boolean equals(Object o) {
      return o instanceof Bookmark && path.equals(((Bookmark) o).path);
   }

   @Override
   public int hashCode() {
      // Hashes the path alone, matching equals, so bookmarks with the same path behave as one key
      // in hashed collections.
      return path.hashCode();
   }

   /**
    * Writes the list in its current order, then an empty path at index size. Example: two
    * bookmarks under pathKey "p" give p0, p1 and p2 = "". Keys from a longer earlier list stay in
    * the Properties, but loadBookmarks never reads past the empty marker.
    */
   public static void saveBookmarks(App app, ArrayList<Bookmark> bookmarks, String titleKey, String pathKey) {
      Properties settings = app.settings;

      for(int i = 0; i < bookmarks.size(); ++i) {
         settings.setProperty(pathKey + i, bookmarks.get(i).path);
         String title = bookmarks.get(i).title;
         // Removing the key rather than storing "" stops a title left at this index by an earlier
         // list from reappearing on this entry.
         if (title.isEmpty()) {
            settings.remove(titleKey + i);
         } else {
            settings.setProperty(titleKey + i, title);
         }
      }

      // An empty path marks the end of the list.
      settings.setProperty(pathKey + bookmarks.size(), "");
      app.saveSettings();
   }

   /**
    * Builds a short label. "/" maps to the app title string. Any other path is decoded, its
    * extension is cut and its tail is kept.
    */
   public static String getDisplayName(Context context, String path) {
      if (path.equals("/")) {
         return context.getString(R.string.app_title);
      }

      String name = FileCrypto.decodePath(path);
      int dotIndex = name.lastIndexOf(".");
      // With no dot, or a dot only at index 0, the name is left whole. Otherwise the text from
      // index 1 up to the last dot is kept, so a decoded "/docs/plan.txt" becomes "docs/plan".
      if (dotIndex > 0) {
         name = name.substring(1, dotIndex);
      }

      // A leading slash is still present when no extension was cut, so "/readme" becomes "readme"
      // here.
      if (name.startsWith("/")) {
         name = name.substring(1);
      }

      // Longest shown name, depending on the screen
      int maxLength;
      // The limit depends on App.screenSizeLayout. For normal screens it also depends on whether
      // App.screenDensityDpi is below DisplayMetrics.DENSITY_400.
      switch(App.screenSizeLayout) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
         maxLength = 12;
         break;
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
         if (App.screenDensityDpi < DisplayMetrics.DENSITY_400) {
            maxLength = 14;
         } else {
            maxLength = 38;
         }
         break;
      default:
         maxLength = 38;
      }

      if (name.length() > maxLength) {
         // Keeps the last maxLength characters after an ellipsis, so a 20-character name on a
         // small screen shows "…" and its final 12 characters.
         name = "…" + name.substring(name.length() - maxLength);
      }

      return name;
   }

   public static void renameBookmark(final App app, Activity activity, final ListView listView, final ArrayList<Bookmark> bookmarks, final String titleKey) {
      // The position is taken before the dialog opens, so the edit goes to that row even if the
      // checks change while the dialog is shown.
      final int position = getCheckedPosition(listView);
      String title = bookmarks.get(position).title;
      DialogUtils.showTextInputDialog(activity, activity.getString(R.string.new_name), activity.getString(R.string.title_rename_message), title, new DialogUtils.TextInputListener() {
         @Override
         public final void onTextEntered(String text) {
            if (text.isEmpty()) {
               // Only this one title key is rewritten. That relies on the stored index matching
               // the list position, which holds after saveBookmarks or loadBookmarks.
               app.settings.remove(titleKey + position);
            } else {
               app.settings.setProperty(titleKey + position, text);
            }

            bookmarks.get(position).title = text;
            app.saveSettings();
         }
      });
   }

   public static void deleteCheckedBookmarks(App app, ListView listView, ArrayList<Bookmark> bookmarks, String titleKey, String pathKey) {
      // A SparseBooleanArray can also hold positions whose value is false, so only true entries
      // are collected.
      SparseBooleanArray checked = listView.getCheckedItemPositions();
      ArrayList<Integer> positions = new ArrayList<>();

      int i;
      for(i = 0; i < checked.size(); ++i) {
         if (checked.get(checked.keyAt(i))) {
            positions.add(checked.keyAt(i));
         }
      }

      // Remove from the end so the remaining positions stay valid
      Collections.sort(positions);
      i = positions.size();

      while(true) {
         --i;
         if (i < 0) {
            // Rewriting the whole list shifts later entries down and moves the end marker.
            // Deleting index 1 of 3 saves the former index 2 as index 1 and writes an empty path
            // at index 2.
            saveBookmarks(app, bookmarks, titleKey, pathKey);
            app.saveSettings();
            return;
         }

         // The int cast selects remove(int index). remove(Object) would search the bookmark list
         // for an Integer and remove nothing.
         bookmarks.remove((int)positions.get(i));
      }
   }

   public static ArrayList<Bookmark> setupBookmarkList(final Activity activity, final ListView listView, final int layoutId, String titleKey, String pathKey) {
      // The loaded list is both the adapter's data and the return value, so callers can change it
      // and then refresh the adapter.
      final ArrayList<Bookmark> bookmarks = loadBookmarks((App)activity.getApplicationContext(), titleKey, pathKey);
      listView.setAdapter(new ArrayAdapter<Bookmark>(activity, layoutId, android.R.id.text1, bookmarks) {
         @Override
         public final View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // If the superclass returns no view, the row is inflated from layoutId directly.
            if (view == null) {
               view = LayoutInflater.from(this.getContext()).inflate(layoutId, parent, false);
            }

            TextView textView = view.findViewById(android.R.id.text1);
            String title = bookmarks.get(position).title;
            String path = bookmarks.get(position).path;
            // Only the bookmark layout turns the path into a display name. Any other layout shows
            // the stored string unchanged.
            if (layoutId == R.layout.list_item_bookmark) {
               path = Bookmark.getDisplayName(activity, path);
            }

            // A non-empty title is shown on the first line and the path on the second.
            if (title != null && !title.isEmpty()) {
               textView.setText(title + "\n" + path);
            } else {
               textView.setText(path);
            }

            ImageView imageView = view.findViewById(R.id.imageView);
            // The listener is attached again on each getView, so a recycled row toggles the
            // position it shows now.
            if (imageView != null && listView != null) {
               imageView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View clicked) {
                     // Tapping the icon switches to multiple choice and toggles this item
                     if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                        // Clearing old choices before switching modes starts the multiple
                        // selection from this single tap.
                        listView.clearChoices();
                        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                     }

                     listView.setItemChecked(position, !listView.isItemChecked(position));
                  }
               });
            }

            return view;
         }
      });
      return bookmarks;
   }

   public static int getCheckedPosition(ListView listView) {
      SparseBooleanArray checked = listView.getCheckedItemPositions();
      // Scans recorded positions from the highest key down and returns the first one whose value
      // is true. If none above index 0 is true, it returns the key at index 0 whatever its value.
      // Example: keys {1:false, 4:true, 6:false} check index 2, then index 1, and return 4. At
      // least one recorded position is needed, because an empty array leads to keyAt(-1).
      int i = checked.size() - 1;

      while(i > 0 && !checked.valueAt(i)) {
         --i;
      }

      return checked.keyAt(i);
   }

   public static ArrayList<Bookmark> loadBookmarks(App app, String titleKey, String pathKey) {
      Properties settings = app.settings;
      ArrayList<Bookmark> bookmarks = new ArrayList<>();
      boolean changed = false;

      // Reads pathKey0, pathKey1 and so on until a path is missing or empty; a missing title reads
      // as "". Integer.MAX_VALUE only caps the loop.
      for(int i = 0; i < Integer.MAX_VALUE; ++i) {
         String path = settings.getProperty(pathKey + i, "");
         String title = settings.getProperty(titleKey + i, "");
         if (path.isEmpty()) {
            break;
         }

         // The stored path is looked up in the tree under app.dbRoot. The bookmark is kept only
         // when an entry is found and exists() is true.
         FileEntry entry = FileUtils.findByPath(app.dbRoot, path);
         // Missing or unavailable entries are dropped and the compacted list is saved back once.
         // Saved queries (pathKey "q") hold search texts, not paths, so only bookmarks are checked.
         if (pathKey.equals("q") || entry != null && entry.exists()) {
            bookmarks.add(new Bookmark(title, path));
         } else {
            // Drop bookmarks whose file is gone
            changed = true;
         }
      }

      // Settings are written only when an entry was dropped, so a plain load changes nothing on
      // disk.
      if (changed) {
         saveBookmarks(app, bookmarks, titleKey, pathKey);
      }

      return bookmarks;
   }

   public static void moveCheckedBookmark(ListView listView, ArrayList<Bookmark> bookmarks, int offset) {
      // Offset -1 moves the checked row up and +1 moves it down. Example: row 3 with offset -1 is
      // removed and reinserted at 2. position+offset must stay inside the list;
      // updateMoveMenuItems keeps the menu items from allowing anything else.
      int position = getCheckedPosition(listView);
      Bookmark bookmark = bookmarks.get(position);
      bookmarks.remove(position);
      bookmarks.add(position + offset, bookmark);
      ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
      // The check follows the item, from its old position to its new one.
      listView.setItemChecked(position, false);
      listView.setItemChecked(position + offset, true);
   }

   public static void updateMoveMenuItems(MenuItem moveUpItem, MenuItem moveDownItem, ListView listView) {
      boolean enabled = true;
      // Both items are visible only when exactly one row is checked. Up is then enabled unless the
      // row is first, and down unless it is last. With any other count, the enabled state is left
      // as it was. Example: with 5 rows and row 4 checked, up is enabled and down is disabled
      // because 4 >= 4.
      int checkedCount = listView.getCheckedItemCount();
      boolean visible;
      if (checkedCount == 1) {
         visible = true;
      } else {
         visible = false;
      }

      moveUpItem.setVisible(visible);
      if (checkedCount == 1) {
         visible = true;
      } else {
         visible = false;
      }

      moveDownItem.setVisible(visible);
      if (checkedCount != 1) {
         enabled = false;
      }

      if (enabled) {
         int position = getCheckedPosition(listView);
         moveUpItem.setEnabled(position > 0);
         if (position >= listView.getAdapter().getCount() - 1) {
            enabled = false;
         }

         moveDownItem.setEnabled(enabled);
      }

   }
}
