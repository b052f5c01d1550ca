/*
 * Manages text labels stored in a Properties object under keys "l0", "l1" and so on without gaps.
 * A fragment lists them and deletes them through a multi-select action mode. The static helpers
 * add a label through a text dialog, and parse or save a label set to any Properties. Adding
 * writes the sorted set back into app.settings and persists it, after which refreshList rereads
 * the keys to rebuild the adapter.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import app.listeners.LabelsDeleteListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public class LabelsFragment extends Fragment {

  /**
   * Index used for the first key, so the first label lives under "l0".
   */
  public static final int INDEX_BASE = 0;

  /**
   * If rejectDuplicate is true, a duplicate label shows a toast and listener is not called. If it is
   * false, listener is called for duplicates too.
   */
  public static void showAddLabelDialog(final Context context, final boolean rejectDuplicate,
                                        final DialogUtils.TextInputListener
                                            listener) {
    DialogUtils.showTextInputDialogRes(context, R.string.add_label, "", new DialogUtils.TextInputListener() {
      @Override
      public void onTextEntered(String text) {
        // A null result adds nothing and calls no listener.
        if (text == null) return;
        App app = (App) context.getApplicationContext();
        // add returns false for a label already in the set, and then nothing is saved.
        boolean added = app.labels.add(text);
        if (added) {
          // saveLabels only writes into app.settings; saveSettings is what persists it.
          saveLabels(app.settings, app.labels);
          app.saveSettings();
        }
        if (!added && rejectDuplicate) {
          DialogUtils.showToast(app, app.getString(R.string.label_already_exists), Toast.LENGTH_SHORT);
        } else {
          if (listener != null) {
            listener.onTextEntered(text);
          }
        }
      }
    });
  }

  public static void parseLabels(final Properties props, TreeSet<String> list) {
    // The list is cleared first, so null props leave it empty.
    list.clear();
    if (props == null) return;
    for (int index = INDEX_BASE; index < Integer.MAX_VALUE; ++index) {
      String label = props.getProperty("l" + index, "");
      // Reading stops at the first missing or empty key. With l0, l1 and l3 present, only two
      // labels load.
      if (label.isEmpty()) break;
      list.add(label);
    }
  }

  public static void loadLabelsFor(
      Context context, FileEntry file, TreeSet<String> list) {
    parseLabels(FileUtils.loadProperties(context, file), list);
  }

  public static void saveLabels(Properties props, final TreeSet<String> labels) {
    int index;
    index = INDEX_BASE;
    // TreeSet iteration is sorted, so keys are renumbered each save: {"b","a"} becomes l0=a, l1=b.
    // Only one trailing key is removed. If the set shrinks from 5 to 3, l4 stays, but readers stop
    // at the removed l3.
    for (String label : labels) {
      props.setProperty("l" + index++, label);
    }
    // удаляем элемент, следующий за последним, чтобы на нём список заканчивался
    props.remove("l" + labels.size());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_labels_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstState) {
    View view = inf.inflate(R.layout.fragment_labes, container, false);
    setHasOptionsMenu(true);

    app = (App) getActivity().getApplication();
    listView = view.findViewById(R.id.listView);
    View emptyView = view.findViewById(android.R.id.empty);
    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(new LabelsItemClickListener());
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
      @Override
      public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.fragment_labels_context_menu, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
          // The single or plural confirmation text is picked by the checked count.
          final int messageID = (listView.getCheckedItemCount() == 1) ?
                                R.string.query_delete_file : R.string.query_delete_multiple_files;
          // LabelsDeleteListener performs the deletion after confirmation; it receives only this
          // fragment.
          DialogUtils.showYesNoMessageRes(getActivity(), messageID, new LabelsDeleteListener(LabelsFragment.this));
          break;
        }
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode actionMode) {
      }

      @Override
      public void onItemCheckedStateChanged(ActionMode actionMode, int position,
                                            long id, boolean checked) {
        actionMode.setTitle("" + listView.getCheckedItemCount());
      }
    });
    refreshList();
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case R.id.addLabel:
      // Duplicates are rejected with a toast, and only a successful add refreshes the list.
      showAddLabelDialog(getActivity(), true, new DialogUtils.TextInputListener() {
        @Override
        public void onTextEntered(String text) {
          refreshList();
        }
      });
      break;
    default:
      result = false;
    }
    return result;
  }

  /**
   * Rebuilds the rows from the settings keys, stopping at the first missing or empty one. Any
   * active selection is reset before the adapter is replaced.
   */
  public void refreshList() {
    final ArrayList<String> list = new ArrayList<>();
    final Properties props = app.settings;
    FileListFragment.resetChoiceMode(listView);
    for (int index = INDEX_BASE; index < Integer.MAX_VALUE; ++index) {
      String label = props.getProperty("l" + index);
      if ((label == null) || label.isEmpty()) {
        break;
      }
      list.add(label);
    }
    ArrayAdapter<String> labelsAdapter = new ArrayAdapter<String>(
        getContext(), R.layout.list_item_label, android.R.id.text1, list) {
      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (v == null) {
          v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_label, parent, false);
        }
        ImageView iv = v.findViewById(R.id.imageView);
        if (iv != null && listView != null) {
          iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              final AbsListView lv = listView;
              if (lv.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
                lv.clearChoices();
                lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
              }
              lv.setItemChecked(position, !lv.isItemChecked(position));
            }
          });
        }
        return v;
      }
    };

    listView.setAdapter(labelsAdapter);
  }

  /**
   * Set in onCreateView; refreshList and the row listeners read them.
   */
  public ListView listView;
  public App app;

}
