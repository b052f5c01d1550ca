package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.lite.R;

/**
 * Pull-to-refresh on the main screen: reloads the shown list page and stops the spinner.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        if (activity.currentFragment != null)
            activity.currentFragment.refreshCurrentPage();
        SwipeRefreshLayout swipeLayout = activity.findViewById(R.id.swipeRefreshLayout);
        swipeLayout.setRefreshing(false);
    }
}
