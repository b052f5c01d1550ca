package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import i1.a_2;

import java.util.ArrayList;

import m4.FileEntry;

import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.lite.R;

public final class NotePagerAdapter extends a_2 {
    public int layoutId;
    public ArrayList<FileEntry> pages;
    public FileListFragment host;

    public NotePagerAdapter(FileListFragment host, ArrayList<FileEntry> pages, int layoutId) {
        this.pages = pages;
        this.layoutId = layoutId;
        this.host = host;
    }

    @Override
    public final void b(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final int c() {
        return pages.size();
    }

    @Override
    public final int d(Object object) {
        int index = pages.indexOf(object);
        // -2 marks a page that is no longer present
        return (index == -1) ? -2 : index;
    }

    @Override
    public final CharSequence e(int position) {
        // Position 0 always has an empty title.
        return (position == 0) ? "" : host.getPathLabel(position);
    }

    @Override
    public final Object g(ViewGroup container, int position) {
        FileListFragment host = (FileListFragment) this.host;

        // The view is inflated with a null parent, so the root's layout_* attributes are not
        // applied. The view is added to the container explicitly below.
        View layout = LayoutInflater.from(container.getContext()).inflate(layoutId, null);
        ListView listView = (ListView) layout.findViewById(R.id.listView);
        // The list is tagged per page, for example "lv2" for position 2.
        listView.setTag("lv" + position);
        container.addView(layout);
        host.syncRootFolder();
        host.setEmptyViewFor(layout, listView);
        // The view is attached and its empty view set before the page is filled.
        host.refreshPage(position);
        return layout;
    }
    @Override
    public final boolean h(View view, Object object) {
        // A page matches only the exact view that g returned for it.
        return view == object;
    }
}
