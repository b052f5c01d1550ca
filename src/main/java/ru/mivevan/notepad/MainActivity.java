/*
 * Runs the main screen of the notepad: the toolbar with tabs, the floating add button, the search
 * field and a navigation drawer whose recent, bookmarks, labels and queries groups are rebuilt
 * from preferences. The file-list page reports itself through setCurrentFragment, and most actions
 * go through that page. Opened files come back through onFileChosen, which records them in the
 * recent list and opens each by its kind. The recent list is kept in preference slots "r0", "r1"
 * and so on, through the static load and save helpers. onCreate builds the views, and
 * onCreateOptionsMenu fills the toolbar menu fields. onResume reloads preferences and rebuilds the
 * drawer, and switchLayout swaps the page and clears currentFragment until the new page reports
 * itself.
 */
package ru.mivevan.notepad;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import app.listeners.ActivityLongClickListener;
import app.listeners.MenuActionListener;
import app.listeners.MenuUpdateRunnable;
import app.listeners.NoteActionListener;
import app.listeners.OpenEditorClickListener;
import app.listeners.RemoveShortcutListener;
import refresh.RefreshListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements NoteActionListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Number of recent slots read and written by the static recent-list helpers. rebuildRecentMenu
     * resets it from the "recent_count" preference, so it must run before those helpers use the
     * user's value.
     */
    public static int recentCount = 3;

    /**
     * Highest recent_count the settings offer, so clearing the list removes every slot ever used.
     */
    public static final int MAX_RECENT = 15;

    /**
     * popupTheme is captured in onCreate and compared again in onResume to spot a theme change.
     * fabVisibility is the visibility last chosen by updateFab, which is restored when the search
     * field collapses.
     */
    public int popupTheme = 0, fabVisibility;
    /**
     * Theme state captured at creation; onResume passes both to ThemeHelper.recreateIfChanged.
     */
    public boolean nightMode = false, richTheme = false;
    /**
     * Expanded state of each drawer group. The fields start false, so every group opens collapsed
     * and only the toggle methods flip them.
     */
    public boolean bookmarksExpanded, labelsExpanded, queriesExpanded, recentExpanded;
    public FloatingActionButton fab;
    public App app;
    public Menu optionsMenu = null;
    public LinearLayout container;

    /**
     * The theme is resolved and applied before super.onCreate and setContentView, so the inflated
     * views pick it up.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        app = (App) getApplication();
        popupTheme = ThemeHelper.applyTheme(this);
        nightMode = ThemeHelper.isNightModeActive(this);
        richTheme = ThemeHelper.richTheme;
        ThemeHelper.styleNavigationBar(getWindow(), nightMode);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_view_activity);
        ThemeHelper.updateWindowColors(this, richTheme);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        tabLayout = findViewById(R.id.tabs);

        // The first child of the TabLayout is treated as its tab strip only when it is a
        // LinearLayout; otherwise the divider and text colors are left as they are.
        View firstChild = tabLayout.getChildAt(0);
        if (firstChild instanceof LinearLayout) {
            // Inside this block "tabStrip" is the tab strip, and "tabLayout" is the TabLayout.
            LinearLayout tabStrip = (LinearLayout) firstChild;
            tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            int color = ThemeHelper.resolveThemeColor(this, R.attr.colorOnPrimary);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_goto_right).mutate();
            // Clearing the top bit of the ARGB alpha caps it at 0x7F, about half opacity. For
            // example, opaque white 0xFFFFFFFF becomes 0x7FFFFFFF.
            drawable.setTint(color & 0x7FFFFFFF);
            tabStrip.setDividerPadding(24);
            tabStrip.setDividerDrawable(drawable);
            // Unselected tabs use the half-transparent color and the selected tab uses the full
            // theme color.
            tabLayout.setTabTextColors(color & 0x7FFFFFFF, color);
        }
        // Icons follow the same two colors as the tab text, so an icon set later by setTabIcon
        // dims and brightens with its label.
        tabLayout.setTabIconTint(tabLayout.getTabTextColors());

        fab = findViewById(R.id.fab);
        fab.setContentDescription(getString(R.string.add));
        // A tap runs MenuActionListener with action 0, and a long press goes to
        // ActivityLongClickListener.
        fab.setOnClickListener(new MenuActionListener(this, 0));
        fab.setOnLongClickListener(new ActivityLongClickListener(this));

        drawerLayout = findViewById(R.id.drawer_layout);
        // Both description resources are 0, so the toggle gets no accessibility strings.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        // register the toggle as a drawer listener
        drawerLayout.addDrawerListener(drawerToggle);
        // sync the toggle indicator with the current drawer state
        drawerToggle.syncState();

        navView = findViewById(R.id.nav_view);
        // Raises the drawer above the content so it draws and receives touches on top.
        navView.bringToFront();
        navView.setNavigationItemSelectedListener(this);

        container = findViewById(R.id.container);
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the page last chosen in app.mainLayoutRes; switchLayout changes that value and
        // inflates into the same container.
        inflater.inflate(app.mainLayoutRes, container);

        refreshUi();
        // Calls App.hasStoragePermission only when the notes root or the backup root is still
        // unresolved.
        if (app.dbRoot == null || app.backupRoot == null) {
            App.hasStoragePermission(this);
        }
    }

    /**
     * Keeps the menu in optionsMenu and the search, tab and arrow items in fields. Later methods
     * check these fields for null, since they stay null until this runs.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        if (navView != null) {
            ColorStateList foregroundColorList = navView.getItemTextColor();
            int defaultForegroundColor = foregroundColorList.getDefaultColor();
            // The color the drawer already uses for disabled items, falling back to the default
            // color when it has none.
            int disabledForegroundColor = foregroundColorList.getColorForState(new int[]{-android.R.attr.state_enabled}, defaultForegroundColor);

            // A ColorStateList uses the first state set that matches. Disabled items get the
            // dimmed color, while checked and all other items share the default color, so a
            // checked entry keeps the normal text color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{}
            };

            int[] colors = new int[]{
                    disabledForegroundColor,
                    defaultForegroundColor,
                    defaultForegroundColor
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            navView.setItemTextColor(colorStateList);
            navView.setItemIconTintList(colorStateList);
        }

        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuCompat.setGroupDividerEnabled(menu, true);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The tabs-toggle item shows a down icon and the "show" title while tabs are hidden,
        // matching what updateTabsVisibility sets later.
        hideTabsItem = menu.findItem(R.id.action_hide_tabs);
        if (App.hideTabs) {
            hideTabsItem.setIcon(R.drawable.ic_down);
            hideTabsItem.setTitle(R.string.show_tabs);
        }

        prevDirItem = menu.findItem(R.id.action_prev_dir);
        nextDirItem = menu.findItem(R.id.action_next_dir);
        // The previous and next folder arrows stand in for the tabs and are shown only while the
        // tabs are hidden.
        prevDirItem.setVisible(App.hideTabs);
        nextDirItem.setVisible(App.hideTabs);

        // Lets the page enable or disable the arrows for its current position now that the items
        // exist.
        if (currentFragment != null)
            currentFragment.updateNavigationArrows();

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Sets the search-option items to match the search field's state; the field is open when
        // it is not iconified.
        DialogUtils.updateSearchMenu(menu, !searchView.isIconified());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String query) {
                // While typing, the list filters only with immediate search on. An emptied field
                // always filters, so the full list comes back.
                if (App.searchImmediate || query.isEmpty()) {
                    // Without case-sensitive or regular-expression search the query is lowercased,
                    // so "Shop" is matched as "shop".
                    if (!(App.searchCaseSensitive || App.searchUseRegexp))
                        query = query.toLowerCase();
                    // Typing is ignored while the notes root is missing, so the page is not asked
                    // to filter.
                    if (!app.isDbMissing()) {
                        currentFragment.onTextEntered(query);
                    }
                }
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String query) {
                if (!(App.searchCaseSensitive || App.searchUseRegexp))
                    query = query.toLowerCase();
                currentFragment.onTextEntered(query);
                return true;
            }
        });

        // Expanding the search hides the FAB and the other action icons. Collapsing restores them
        // and rebuilds the whole menu through invalidateOptionsMenu, which runs this method again.
        searchItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public final boolean onMenuItemActionCollapse(MenuItem item) {
                        // Restores the visibility last chosen by updateFab rather than forcing it
                        // visible.
                        fab.setVisibility(fabVisibility);
                        DialogUtils.setActionIconsVisible(menu, true);
                        DialogUtils.updateSearchMenu(menu, false);
                        invalidateOptionsMenu();
                        return true;
                    }

                    @Override
                    public final boolean onMenuItemActionExpand(MenuItem item) {
                        // Each search session starts from an empty query.
                        searchView.setQuery("", false);
                        fab.setVisibility(View.INVISIBLE);
                        DialogUtils.setActionIconsVisible(menu, false);
                        DialogUtils.updateSearchMenu(menu, true);
                        // The tabs toggle stays reachable while the other action icons are hidden
                        // during search.
                        hideTabsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        searchItem.setVisible(false);
                        return true;
                    }
                });

        // Search is offered only when a page exists and it is not the restore page.
        if ((currentFragment != null) && !(currentFragment instanceof RestoreFragment)) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }

        ThemeHelper.tintMenuIcons(this, menu, null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While the notes root is missing, every toolbar item only shows the error toast and is
        // consumed here.
        if (app.isDbMissing()) {
            DialogUtils.showToast(this, getString(R.string.permissions_error_title), Toast.LENGTH_SHORT);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_search_caseSensitive:
            case R.id.action_search_fileName_only:
            case R.id.action_search_immediate:
            case R.id.action_search_useRegExp:
                DialogUtils.onSearchOptionSelected(app, item, searchView);
                return true;
            case R.id.action_next_dir:
                if (currentFragment != null)
                    currentFragment.movePage(+1);
                return true;
            case R.id.action_prev_dir:
                if (currentFragment != null)
                    currentFragment.movePage(-1);
                return true;
            case R.id.action_hide_tabs:
                // The new value is saved under "hideTabs" so it lasts across launches before the
                // tabs are shown or hidden.
                App.hideTabs = !App.hideTabs;
                app.prefs.edit().putBoolean("hideTabs", App.hideTabs).apply();
                updateTabsVisibility();
                return true;
            // Consumed without further action.
            case R.id.action_sync:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles a changed theme and a dirty app first, since both restart the activity. Only then
     * does it reload preferences, rebuild the drawer groups and refresh the page.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // When the theme changed, the dirty flag is cleared because the restart will rebuild
        // everything anyway.
        if (ThemeHelper.recreateIfChanged(this, popupTheme, nightMode, richTheme)) {
            app.dirty = false;
            return;
        }
        if (app.dirty) {
            app.dirty = false;
            recreate();
            return;
        }

        // Swipe-to-refresh is turned off by the "disableSwipe" setting; refreshUi already leaves
        // it off.
        if (App.disableSwipe) {
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
        }

        // App.displayLabels holds the "display_labels" preference, and rebuildLabelsMenu checks it.
        App.displayLabels = app.prefs.getBoolean("display_labels", true);
        // Reloads fonts, storage roots, locale and the backup schedule, since any of them may have
        // changed in settings.
        app.loadFontSettings();
        app.resolveDbRoot(null, false);
        app.resolveBackupRoot(null);
        app.applyLocale(this, null);
        App.scheduleAutoBackup(this, false);

        // Titles are set again on every resume, so a locale change from applyLocale shows without
        // recreating the activity.
        NavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        menu.findItem(R.id.action_notes).setTitle(R.string.app_title);
        menu.findItem(R.id.action_restore).setTitle(R.string.backup_and_restore);
        menu.findItem(R.id.action_trash).setTitle(R.string.trash);
        menu.findItem(R.id.action_lock).setTitle(R.string.action_lock);
        menu.findItem(R.id.action_lock_open).setTitle(R.string.action_lock_open);
        menu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
        MenuItem item = menu.findItem(R.id.action_video_instructions);
        item.setTitle(R.string.video_instructions);
        // The video and exit entries can each be hidden by their own preference.
        item.setVisible(app.prefs.getBoolean("display_menu_video", true));
        menu.findItem(R.id.action_about).setTitle(R.string.action_about);
        item = menu.findItem(R.id.action_exit);
        item.setTitle(R.string.exit);
        item.setVisible(app.prefs.getBoolean("display_menu_exit", true));

        // The four dynamic groups are built only when the notes root exists, since they read paths
        // below it.
        if (app.isDbMissing()) {
            DialogUtils.showToast(this, getString(R.string.permissions_error_title), Toast.LENGTH_SHORT);
        } else {
            rebuildBookmarksMenu();
            rebuildLabelsMenu();
            rebuildQueriesMenu();
            rebuildRecentMenu();
        }
        // When the root exists but the page has no current folder yet, the activity is recreated
        // instead of refreshed.
        if (app.isDbMissing() || currentFragment.currentFolder != null) {
            updateFab();
            refreshNavigation();
            updateTabsVisibility();
        } else {
            recreate();
        }
        // An open search field keeps its search-option items in step after the refresh.
        if ((searchView != null) && !(searchView.isIconified()))
            DialogUtils.updateSearchMenu(optionsMenu, true);
    }

    @Override
    public final void recreate() {
        // From Android N on, recreate runs at once. On older versions it is posted to the main
        // looper, so it runs after the current callback returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.recreate();
        } else {
            new Handler().post(super::recreate);
        }
    }

    /**
     * Moves a file to the top of the recent list, or adds it there. Nothing is recorded when the
     * "display_recent" preference is off.
     */
    public static void addToRecent(App app, FileEntry file) {
        if (!app.prefs.getBoolean("display_recent", true))
            return;

        // Loading first drops entries whose files are gone, so each save also prunes stale paths.
        ArrayList<String> shortcutPathList = loadRecentList(app);
        String path = FileUtils.getRelativePath(file, app.dbRoot);
        // Removing the path before inserting it at index 0 keeps each path at most once. For
        // example, [a, b, c] with b opened becomes [b, a, c].
        shortcutPathList.remove(path);
        shortcutPathList.add(0, path);
        saveRecentList(app, shortcutPathList);
    }

    /**
     * Writes the first recentCount paths to slots "r0", "r1" and so on, and removes the slots up
     * to recentCount - 1 that the list does not fill. Each slot is written with its own editor and
     * apply call.
     */
    public static void saveRecentList(App app, ArrayList<String> shortcutPathList) {
        // With recentCount 3 and a four-entry list, r0 to r2 are written and the fourth path is
        // dropped. With a one-entry list, r0 is written and r1 and r2 are removed.
        for (int i = 0; i < recentCount; ++i) {
            ((i < shortcutPathList.size())
                    ? app.prefs.edit().putString("r" + i, shortcutPathList.get(i))
                    : app.prefs.edit().remove("r" + i)).apply();
        }
        // Also clears the slot just past the limit, left from a larger count. Going from 4 to 3
        // removes r3.
        app.prefs.edit().remove("r" + recentCount).apply();
    }

    /**
     * Reads up to recentCount slots in order and returns the relative paths that still point to
     * existing files.
     */
    public static ArrayList<String> loadRecentList(App app) {
        ArrayList<String> shortcutList = new ArrayList<>();
        for (int i = 0; i < recentCount; ++i) {
            String path = app.prefs.getString("r" + i, "");
            // The first empty slot ends the list, so no later slot is read even if it holds a
            // path.
            if (path.isEmpty())
                break;
            FileEntry file = FileUtils.findByPath(app.dbRoot, path);
            // A slot whose path is missing, no longer exists or names a folder is skipped, and the
            // next slot is still read. For example, r0 gone and r1 valid gives a one-entry list.
            if (file == null || file.exists() == false || file.isDirectory() == true)
                continue;
            shortcutList.add(path);
        }
        return shortcutList;
    }

    /**
     * Builds the small edit or clear buttons placed on the drawer headers and recent entries,
     * tinted with the theme's on-background color.
     */
    @NonNull
    public final ImageButton createIconButton(int icon, int title) {
        int color = ThemeHelper.resolveThemeColor(MainActivity.this, R.attr.colorOnBackground);
        ImageButton btn = new ImageButton(this);
        btn.setImageResource(icon);
        btn.setContentDescription(getString(title));
        int paddingLeft = btn.getPaddingLeft();
        int paddingRight = btn.getPaddingRight();
        btn.setBackgroundColor(Color.TRANSPARENT);
        // Keeps the default side padding but removes the top and bottom padding, so the button
        // fits the height of a menu row.
        btn.setPadding(paddingLeft, 0, paddingRight, 0);
        btn.getDrawable().setTint(color);
        return btn;
    }

    /**
     * Reapplies page-dependent state after the page's layout is inflated: the swipe handler, the
     * title and the FAB.
     */
    public final void refreshUi() {
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeRefreshLayout);
        // The swipe layout is optional and is looked up in the current page's layout. It gets a
        // RefreshListener but stays disabled.
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setOnRefreshListener(new RefreshListener(this));
            swipeLayout.setEnabled(false);
        }

        // With no page registered yet, the title is left as it is.
        if (currentFragment != null) {
            setTitle(currentFragment.getCurrentTitle());
        }
        updateFab();
    }

    /**
     * Posts the drawer menu update to the main looper, so it runs after the current click handling
     * finishes.
     */
    public final void postMenuRefresh() {
        Menu menu = navView.getMenu();
        new Handler().post(new MenuUpdateRunnable(this, menu));
    }

    /**
     * Only the first tab's icon is changed, and only when that tab exists.
     */
    public final void setTabIcon(int resId) {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setIcon(resId);
        }
    }

    /**
     * Removing the group first lets this run repeatedly without duplicate entries. With
     * "display_bookmarks" off, the group stays empty.
     */
    public final void rebuildBookmarksMenu() {
        Menu menu = navView.getMenu();
        menu.removeGroup(R.id.grp_bookmarks);
        if (!app.prefs.getBoolean("display_bookmarks", true))
            return;

        // The header, the entries and the add item all share group grp_bookmarks but carry
        // different item ids: bookmarks, grp_bookmarks and addBookmark. onNavigationItemSelected
        // dispatches on those ids.
        MenuItem header = menu.add(R.id.grp_bookmarks, R.id.bookmarks, 200, R.string.bookmarks);
        View v = createIconButton(R.drawable.ic_edit, R.string.edit);
        v.setOnClickListener(new OpenEditorClickListener(this, 1));
        header.setActionView(v);

        // Bookmarks are read from preferences using the prefixes "bt" and "b".
        ArrayList<Bookmark> list = Bookmark.loadBookmarks(app, "bt", "b");

        for (int i = 0; i < list.size(); ++i) {
            String bookmarkPath = list.get(i).path;
            // While encryption is locked, bookmarks to ".locked" files are left out of the drawer.
            if (FileCrypto.isLocked() && bookmarkPath.endsWith(".locked"))
                continue;
            String bookmarkTitle = list.get(i).title;
            // An empty title falls back to the display name built from the path.
            if (bookmarkTitle.isEmpty())
                bookmarkTitle = Bookmark.getDisplayName(this, bookmarkPath);
            // The Intent(String) constructor stores the path as the intent action, which
            // onNavigationItemSelected reads back.
            Intent intent = new Intent(bookmarkPath);
            menu.add(R.id.grp_bookmarks, R.id.grp_bookmarks, 210, bookmarkTitle)
                    .setIcon(R.drawable.ic_bookmark).setIntent(intent);
        }
        // Order 230 places the add entry after the bookmarks at 210. Orders 150, 200, 250 and 300
        // set the drawer order to recent, bookmarks, labels, queries.
        menu.add(R.id.grp_bookmarks, R.id.addBookmark, 230, R.string.add_bookmark)
                .setIcon(R.drawable.ic_add);
        // Applies the stored expanded state to the new items without flipping it.
        toggleBookmarks(false);
    }

    /**
     * With toggle false it only reapplies bookmarksExpanded to the group. With true it flips the
     * state first and posts a menu refresh.
     */
    public final void toggleBookmarks(boolean toggle) {
        if (toggle) {
            bookmarksExpanded = !bookmarksExpanded;
        }
        Menu menu = navView.getMenu();
        menu.setGroupVisible(R.id.grp_bookmarks, bookmarksExpanded);
        int icon = bookmarksExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        // The header belongs to the same group and is hidden with it, so it is made visible again
        // after the group is shown or hidden.
        menu.findItem(R.id.bookmarks).setIcon(icon).setVisible(true);
        if (toggle) {
            postMenuRefresh();
        }
    }

    /**
     * Clears and sets the check again on an item that is already checked, and reports whether it
     * was checked. An unchecked item is left alone.
     */
    public final boolean recheckItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item.isChecked()) {
            item.setChecked(false);
            item.setChecked(true);
            return true;
        }
        return false;
    }

    /**
     * The FAB is hidden by the "hideFloatingButton" preference, by a missing page or by a page
     * that reports no FAB. INVISIBLE keeps its layout space.
     */
    public final void updateFab() {
        fabVisibility = (
                app.prefs.getBoolean("hideFloatingButton", false)
                        || (currentFragment == null)
                        || !currentFragment.isFabVisible())
                ? View.INVISIBLE : View.VISIBLE;

        fab.setVisibility(fabVisibility);
    }

    /**
     * Rebuilds the labels group from app.labels and marks the label the page is filtering by as
     * checked.
     */
    public final void rebuildLabelsMenu() {
        Menu menu = navView.getMenu();
        menu.removeGroup(R.id.grp_labels);
        // Labels are listed only when App.displayLabels, the "display_labels" preference, is true.
        if (!App.displayLabels)
            return;

        // The header uses id labels, each label uses id grp_labels and the add entry uses
        // addLabel; onNavigationItemSelected dispatches on these ids.
        MenuItem header = menu.add(R.id.grp_labels, R.id.labels, 250, R.string.labels);
        View v = createIconButton(R.drawable.ic_edit, R.string.edit);
        v.setOnClickListener(new MenuActionListener(this, 1));
        header.setActionView(v);

        // With no page there is no current label, so no label is checked.
        String currentLabel = (currentFragment == null) ? "" : currentFragment.getCurrentLabel();
        for (String label : app.labels) {
            menu.add(R.id.grp_labels, R.id.grp_labels, 260, label).setIcon(R.drawable.ic_label)
                    .setCheckable(true).setChecked(currentLabel.equals(label));
        }
        menu.add(R.id.grp_labels, R.id.addLabel, 280, R.string.add_label)
                .setIcon(R.drawable.ic_add);
        toggleLabels(false);
    }

    /**
     * When toggled, it sets the checks as well as the visibility. An expanded group with a current
     * label checks that label, while a collapsed group or no label checks the notes entry instead.
     */
    public final void toggleLabels(boolean toggle) {
        if (toggle) {
            labelsExpanded = !labelsExpanded;
        }
        Menu menu = navView.getMenu();
        if (toggle) {
            String currentLabel = (currentFragment == null) ? "" : currentFragment.getCurrentLabel();
            MenuItem actionNote = navView.getMenu().findItem(R.id.action_notes);
            boolean checkActionNote = false;
            // Notes is checked whenever the label list is collapsed or no label is active.
            if (!labelsExpanded || currentLabel.isEmpty()) {
                checkActionNote = true;
            }
            // When a label will be checked, the notes entry is unchecked before the loop. When
            // notes will be checked, it is set after the loop, so it is the last item checked
            // either way.
            if (!checkActionNote)
                actionNote.setChecked(checkActionNote);
            // The loop stops one short of the menu's end, so the last menu item is never visited.
            for (int i = 0; i < menu.size()-1; i++) {
                MenuItem item = menu.getItem(i);
                if (item.getGroupId() == R.id.grp_labels) {
                    // Only items in the labels group are touched, and a collapsed group leaves
                    // every label unchecked.
                    item.setChecked(labelsExpanded && item.getTitle().equals(currentLabel));
                }
            }
            if (checkActionNote)
                actionNote.setChecked(checkActionNote);
        }
        menu.setGroupVisible(R.id.grp_labels, labelsExpanded);
        int icon = labelsExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        // The header shares the group and is hidden with it, so it is made visible again.
        menu.findItem(R.id.labels).setIcon(icon).setVisible(true);
        if (toggle) {
            postMenuRefresh();
        }
    }

    /**
     * Shows exactly one of the lock and unlock entries when a password is set, and neither when it
     * is not. It then refreshes the pages and rebuilds the bookmark and recent groups, whose
     * ".locked" entries depend on the lock state.
     */
    public final void refreshNavigation() {
        Menu menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        boolean hasPassword = !app.encryptedPassword.isEmpty();
        menu.findItem(R.id.action_lock).setVisible(hasPassword && !FileCrypto.isLocked());
        menu.findItem(R.id.action_lock_open).setVisible(hasPassword && FileCrypto.isLocked());

        // Called on currentFragment before any null check.
        currentFragment.refreshAllPages();

        rebuildBookmarksMenu();
        // With tabs hidden, the title is the only place that shows the current page, so it is
        // refreshed.
        if (App.hideTabs) {
            if (currentFragment != null) {
                setTitle(currentFragment.getCurrentTitle());
            }
        }

        rebuildRecentMenu();
    }

    public final void rebuildQueriesMenu()
    {
        Menu menu = navView.getMenu();
        menu.removeGroup(R.id.grp_queries);
        // With "display_queries" off, the group stays empty after removal.
        if (!app.prefs.getBoolean("display_queries", true))
            return;

        MenuItem header = menu.add(R.id.grp_queries, R.id.queries, 300, R.string.queries);
        View v = createIconButton(R.drawable.ic_edit, R.string.edit);
        v.setOnClickListener(new OpenEditorClickListener(this, 0));
        header.setActionView(v);

        // Saved queries share the bookmark storage and use the prefixes "qt" and "q".
        ArrayList<Bookmark> list = Bookmark.loadBookmarks(app, "qt", "q");

        for (int i = 0; i < list.size(); ++i) {
            String query = list.get(i).path;
            String caption = list.get(i).title;
            // An untitled query is shown by its own text.
            if (caption.isEmpty())
                caption = query;
            // The query text becomes the intent action; selecting the entry replays it into the
            // search field.
            Intent intent = new Intent(query);
            menu.add(R.id.grp_queries, R.id.grp_queries, 310, caption)
                    .setIcon(R.drawable.ic_search).setIntent(intent);
        }

        // Order 330 puts the add entry after the queries at 310.
        menu.add(R.id.grp_queries, R.id.addQuery, 330, R.string.add_query)
                .setIcon(R.drawable.ic_add);
        toggleQueries(false);
    }

    public final void toggleQueries(boolean toggle) {

        if (toggle) {
            queriesExpanded = !queriesExpanded;
        }
        Menu menu = navView.getMenu();
        menu.setGroupVisible(R.id.grp_queries, queriesExpanded);
        int icon = queriesExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        menu.findItem(R.id.queries).setIcon(icon).setVisible(true);
        if (toggle) {
            postMenuRefresh();
        }
    }

    /**
     * Rebuilds the recent group from the stored list. Each entry gets its own clear button, and an
     * empty list shows one disabled placeholder.
     */
    public final void rebuildRecentMenu()
    {
        Menu menu = navView.getMenu();
        // Reads the string preference as a decimal number into the shared recentCount before
        // loading, so the load below uses it. Text that is not an integer makes parseInt throw.
        recentCount = Integer.parseInt(app.prefs.getString("recent_count", "3"));
        menu.removeGroup(R.id.grp_recent);
        if (!app.prefs.getBoolean("display_recent", true))
            return;

        // The header at order 150 puts recent first among the dynamic groups; its clear button
        // runs MenuActionListener with action 2.
        MenuItem header = menu.add(R.id.grp_recent, R.id.recent, 150, R.string.recent);
        View v = createIconButton(R.drawable.ic_clear, R.string.clear);
        v.setOnClickListener(new MenuActionListener(this, 2));
        header.setActionView(v);

        ArrayList<String> list = loadRecentList(app);

        // The placeholder uses item id 0, which matches no case in onNavigationItemSelected, and
        // it is disabled so it cannot be picked.
        if (list.size() == 0) {
            menu.add(R.id.grp_recent, 0, 151, R.string.no_files).setEnabled(false);
        } else {
            // The load already stops at recentCount entries, and this bound keeps the menu at the
            // same limit.
            for (int i = 0; i < recentCount && i < list.size(); ++i) {
                String recentPath = list.get(i);
                // While encryption is locked, recent ".locked" files are hidden. That can leave
                // the group empty without the placeholder.
                if (FileCrypto.isLocked() && recentPath.endsWith(".locked"))
                    continue;
                String title = Bookmark.getDisplayName(this, recentPath);
                Intent intent = new Intent(recentPath);
                MenuItem recentShortcutItem = menu.add(
                        R.id.grp_recent, R.id.grp_recent, 151, title)
                    .setIcon(R.drawable.ic_recent_files).setIntent(intent);

                View recentClearView = createIconButton(R.drawable.ic_clear, R.string.clear);
                // The listener is given the entry it sits on, so the button acts on that one
                // shortcut.
                recentClearView.setOnClickListener(new RemoveShortcutListener(this, recentShortcutItem));
                recentShortcutItem.setActionView(recentClearView);
            }
        }
        toggleRecent(false);
    }

    /**
     * Same pattern as the other toggles: false reapplies recentExpanded, true flips it and posts a
     * refresh.
     */
    public final void toggleRecent(boolean toggle) {
        if (toggle) {
            recentExpanded = !recentExpanded;
        }
        Menu menu = navView.getMenu();
        menu.setGroupVisible(R.id.grp_recent, recentExpanded);
        int icon = recentExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        menu.findItem(R.id.recent).setIcon(icon).setVisible(true);
        if (toggle) {
            postMenuRefresh();
        }
    }

    /**
     * Checks the label entry whose title equals the page's current label and unchecks the others.
     */
    public final void updateCheckedLabel() {
        Menu menu = navView.getMenu();
        String currentLabel = (currentFragment == null) ? "" : currentFragment.getCurrentLabel();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matching both the group and the item id skips the labels header and the add entry,
            // which share the group.
            if (item.getGroupId() == R.id.grp_labels && (item.getItemId() == R.id.grp_labels)) {
                item.setChecked(currentLabel.equals(item.getTitle()));
            }
        }
        // The notes entry is checked only when no label is active and the main page is shown.
        if (currentLabel.isEmpty() && app.mainLayoutRes == R.layout.activity_main)
            menu.findItem(R.id.action_notes).setChecked(true);
    }

    /**
     * Shows or hides the tab row from App.hideTabs. The icon, title and page title change only
     * when the visibility actually changes.
     */
    public final void updateTabsVisibility() {

        int tabsVisibility = App.hideTabs ? View.GONE : View.VISIBLE;
        // Comparing with the current visibility avoids resetting the title on every call, such as
        // each onResume.
        boolean tabsVisibilityChanged = tabLayout.getVisibility() != tabsVisibility;
        if (tabsVisibilityChanged) {
            tabLayout.setVisibility(tabsVisibility);
            int icon = App.hideTabs ? R.drawable.ic_down : R.drawable.ic_up;
            // The menu item is null until onCreateOptionsMenu has run.
            if (hideTabsItem != null) {
                hideTabsItem.setIcon(icon);
                int title = App.hideTabs ? R.string.show_tabs : R.string.hide_tabs;
                hideTabsItem.setTitle(title);
            }
            if (currentFragment != null) {
                setTitle(currentFragment.getCurrentTitle());
            }
        }
        // The arrow items are updated on every call, even when the tabs did not change.
        if ((prevDirItem != null) && (nextDirItem != null)) {
            prevDirItem.setVisible(App.hideTabs);
            nextDirItem.setVisible(App.hideTabs);
        }
    }

    /**
     * Called by the page when it attaches; most page-dependent methods here check this field for
     * null.
     */
    @Override
    public final void setCurrentFragment(FileListFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Uses the page's title only when both a page and a folder exist, and the app title otherwise.
     * The drawer's checked label is then updated to match.
     */
    @Override
    public final void refreshTitle(FileEntry folder) {
        if ((currentFragment != null) && (folder != null)) {
            setTitle(currentFragment.getCurrentTitle());
        } else {
            setTitle(R.string.app_title);
        }
        updateCheckedLabel();
    }

    /**
     * Rejects a null or missing file with a toast. Otherwise it records the file and opens it by
     * kind in order: text note, locked file, image, video, then an external app.
     */
    @Override
    public final void onFileChosen(final FileEntry file) {
        if ((file == null) || !file.exists()) {
            DialogUtils.showToast(this, getString(R.string.file_does_not_exists), Toast.LENGTH_SHORT);
            return;
        }
        // Clearing focus hides the keyboard that the search field may have raised.
        searchView.clearFocus();
        // Only files opened from the main page are added to the recent list.
        if (app.mainLayoutRes == R.layout.activity_main) {
            addToRecent(app, file);
        }
        // splitName gives the extension as element 1. Lowercasing with Locale.ROOT makes "JPG"
        // become "jpg" whatever the device language is.
        String ext = FileCrypto.splitName(file.getName(), file.isDirectory())[1];
        ext = ext.toLowerCase(Locale.ROOT);
        if (App.isTextNote(file)) {
            // The page's search query is passed along, and the note opens as read-only when the
            // page does not edit notes.
            app.openNote(this, file, currentFragment.query, !currentFragment.editsNotes());
        } else {
            // A locked file opened while encryption is locked asks for the password instead of
            // opening.
            if (App.isLocked(file) && FileCrypto.isLocked()) {
                DialogUtils.showNumericInputDialog(this, R.string.enter_password, 0, new PasswordInputListener(this));
            } else if (FileUtils.isImageExtension(ext)) {
                Intent intent = new Intent(this, PhotoViewActivity.class);
                intent.setData(NotepadContentProvider.buildUri(this, file));
                startActivity(intent);
            } else if (FileUtils.isVideoExtension(ext)) {
                Intent intent = new Intent(this, VideoViewActivity.class);
                intent.setData(NotepadContentProvider.buildUri(this, file));
                startActivity(intent);
            } else {
                // Any file that is not a text note, image or video is handed to another app.
                App.openWithExternalApp(this, file);
            }
        }
    }

    /**
     * A new note needs a current folder that still exists and is not refused by the encryption
     * check. The editor then starts with the "NewNote" action.
     */
    @Override
    public final void startNewNote() {
        FileEntry currentFolder = currentFragment.currentFolder;
        if ((currentFolder == null) || !currentFolder.exists()) {
            DialogUtils.showToast(this, getString(R.string.directory_does_not_exists), Toast.LENGTH_SHORT);
            return;
        }
        if (FileCrypto.denyIfEncrypted(this, currentFolder))
            return;
        Intent intent = new Intent(this, SecondActivity.class);
        intent.setAction("NewNote");
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request 101 re-resolves the backup root on Android 11 and later when a custom backup
        // folder is used. Other request codes go straight to the superclass.
        if (requestCode == 101) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (app.useCustomBackupFolder()) {
                    app.backupPathChanged = true;
                    app.resolveBackupRoot(null);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same request code on the permission path reacts only when the first permission was
        // granted.
        if (requestCode == 101) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (app.useCustomBackupFolder()) {
                    app.backupPathChanged = true;
                    app.resolveBackupRoot(null);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back steps out one level at a time: it closes the drawer, returns from restore or trash to
     * the notes page, clears an active label, or moves to the previous page. Only when none of
     * these applies does the default handling run.
     */
    @Override
    public final void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Any layout other than the main one counts as a side page, and back returns to the
            // notes page instead of leaving.
            if (app.mainLayoutRes != R.layout.activity_main) {
                switchLayout(R.layout.activity_main);
                navView.getMenu().findItem(R.id.action_notes).setChecked(true);
                if (currentFragment != null) {
                    currentFragment.updateUi();
                }
            } else {
                if (currentFragment != null) {
                    if (!currentFragment.getCurrentLabel().isEmpty()) {
                        currentFragment.setCurrentLabel("");
                        navView.getMenu().findItem(R.id.action_notes).setChecked(true);
                        return;
                    }
                    // movePage returns true when it could go back a page, and then back is
                    // consumed.
                    if (currentFragment.movePage(-1))
                        return;
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Drawer entries. Group headers only expand or collapse their group and keep the drawer open.
     * Sections and labels return true, so the drawer shows them checked. Recent, bookmark and
     * query entries carry their path or query text as the intent action; they return true so the
     * menu does not also start that intent.
     */
    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Headers return before the drawer is closed, so the drawer stays open while a group
        // expands or collapses.
        switch (item.getItemId()) {
            case R.id.recent:
                toggleRecent(true);
                return false;
            case R.id.bookmarks:
                toggleBookmarks(true);
                return false;
            case R.id.labels:
                toggleLabels(true);
                return false;
            case R.id.queries:
                toggleQueries(true);
                return false;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // Items with no intent get an empty path. Recent, bookmark and query entries get their
        // stored path or query.
        String path = (item.getIntent() == null) ? "" : item.getIntent().getAction();
        switch (item.getItemId()) {
            case R.id.action_notes:
                switchLayout(R.layout.activity_main);
                // Choosing notes also drops any label filter, so the full list shows.
                if (!currentFragment.getCurrentLabel().isEmpty())
                    currentFragment.setCurrentLabel("");
                return true;
            case R.id.action_restore:
                switchLayout(R.layout.activity_restore);
                return true;
            case R.id.action_trash:
                switchLayout(R.layout.activity_trash);
                return true;
            // Every label entry shares the grp_labels id, so the label is taken from the item's
            // title.
            case R.id.grp_labels:
                switchLayout(R.layout.activity_main);
                currentFragment.setCurrentLabel(item.getTitle().toString());
                return true;
            // A recent path that no longer resolves reaches onFileChosen as null, which shows the
            // missing-file toast.
            case R.id.grp_recent:
                onFileChosen(FileUtils.findByPath(app.dbRoot, path));
                return true;
            // Bookmarks open through BookmarksFragment.openEntry, not onFileChosen, so they are
            // not added to the recent list.
            case R.id.grp_bookmarks: {
                FileEntry file = FileUtils.findByPath(app.dbRoot, path);
                if ((file == null) || !file.exists())
                    DialogUtils.showToastRes(this, R.string.file_does_not_exists);
                else
                    BookmarksFragment.openEntry(this, app, file);
                return true;
            }
            case R.id.grp_queries:
                switchLayout(R.layout.activity_main);
                // A new page rebuilds the toolbar's menu on the next frame, which would collapse a
                // search opened now: the search is opened after that rebuild.
                getSupportFragmentManager().executePendingTransactions();
                findViewById(R.id.toolbar).postOnAnimation(() -> {
                    searchItem.expandActionView();
                    searchView.setQuery(path, true);
                });
                return true;
            // Clearing the keys locks encrypted files; refreshNavigation then swaps the lock
            // entries and hides ".locked" shortcuts.
            case R.id.action_lock:
                FileCrypto.clearKeys();
                refreshNavigation();
                break;
            case R.id.action_lock_open:
                DialogUtils.showNumericInputDialog(this, R.string.enter_password, 0, new PasswordInputListener(this));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SecondActivity.class).setAction("ShowSettings"));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, SecondActivity.class).setAction("ShowAbout"));
                break;
            // The exit entry finishes only this activity.
            case R.id.action_exit:
                finish();
                break;
            // The new bookmark is offered for the current folder.
            case R.id.addBookmark:
                BookmarksFragment.showAddBookmarkDialog(this, app, app.getCurrentDir());
                break;
            case R.id.addLabel:
                LabelsFragment.showAddLabelDialog(this, true, new RefreshInputListener(this));
                break;
            case R.id.addQuery:
                DialogUtils.showTextInputDialogRes(this, R.string.add_query, "", new QueryAddListener(app, this));
                break;
        }
        // Actions that open dialogs or other screens return false, so the drawer's checked section
        // does not move to them.
        return false;
    }

    /**
     * Swaps the page shown in the container. It does nothing when that layout is already shown,
     * and it logs and swallows any exception.
     */
    public final void switchLayout(int layoutRes) {
        try {
            if (app.mainLayoutRes == layoutRes)
                return;
            // The new layout is recorded before the old views are removed; onResume and
            // onBackPressed read it to know which page is shown.
            app.mainLayoutRes = layoutRes;
            container.removeAllViewsInLayout();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The commit sits in finally, so the removal is still committed when clearing the
            // fragment throws.
            try {
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }
                // currentFragment is cleared before the new layout is inflated. refreshUi and
                // updateFab then see no page until one reports itself through setCurrentFragment.
                currentFragment = null;
            } finally {
                ft.commit();
            }
            // The new page's fragment is expected to report itself through setCurrentFragment
            // after this inflation.
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(app.mainLayoutRes, container);

            refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Each title change also updates the task description through
     * ThemeHelper.updateTaskDescription.
     */
    @Override
    public final void setTitle(CharSequence title) {
        super.setTitle(title);
        ThemeHelper.updateTaskDescription(this, title);
    }

    /**
     * The drawer fields are set once in onCreate and used by the drawer and back handling.
     */
    public DrawerLayout drawerLayout;
    public NavigationView navView;
    public ActionBarDrawerToggle drawerToggle;
    public TabLayout tabLayout;
    /**
     * Null until onCreateOptionsMenu runs. onResume and onFileChosen use searchView after that
     * point.
     */
    public SearchView searchView;
    /**
     * Menu items stored by onCreateOptionsMenu and replaced each time the menu is rebuilt through
     * invalidateOptionsMenu.
     */
    public MenuItem searchItem, prevDirItem, nextDirItem, hideTabsItem;
    /**
     * The page currently shown. switchLayout clears it, and the new page sets it again through
     * setCurrentFragment.
     */
    public FileListFragment currentFragment = null;
}
