/*
 * ViewPager adapter with one page per entry in pages. Each page is a freshly inflated list layout
 * handed to the host fragment, which fills it. The page count is read straight from pages, so
 * changes to that list show only after the adapter is notified.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import storage.FileEntry;

import ru.mivevan.notepad.FileListFragment;
import ru.mivevan.notepad.lite.R;

public final class NotePagerAdapter extends PagerAdapter {
    public int layoutId;
    public ArrayList<FileEntry> pages;
    public FileListFragment host;

    public NotePagerAdapter(FileListFragment host, ArrayList<FileEntry> pages, int layoutId) {
        this.pages = pages;
        this.layoutId = layoutId;
        this.host = host;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final int getItemPosition(Object object) {
        int index = pages.indexOf(object);
        // POSITION_NONE marks a page that is no longer present
        return (index == -1) ? POSITION_NONE : index;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // The first page has an empty title; every other title comes from the host's path label
        // for that position.
        return (position == 0) ? "" : host.getPathLabel(position);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        FileListFragment host = this.host;

        View layout = LayoutInflater.from(container.getContext()).inflate(layoutId, null);
        ListView listView = layout.findViewById(R.id.listView);
        // Tags the list with its position, e.g. position 2 gets the tag "lv2".
        listView.setTag("lv" + position);
        container.addView(layout);
        // The layout is added to the container first; then the host syncs its root folder,
        // attaches the empty view and loads the page content.
        host.syncRootFolder();
        host.setEmptyViewFor(layout, listView);
        host.refreshPage(position);
        return layout;
    }
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // A page matches only the exact view that instantiateItem returned for it.
        return view == object;
    }
}
