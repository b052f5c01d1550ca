package app.listeners;

import android.view.View;

import ru.mivevan.notepad.MainActivity;

public final class ActivityLongClickListener implements View.OnLongClickListener {
  public final MainActivity activity;

  @Override
  public final boolean onLongClick(View view) {
    // A long click goes to the current fragment. It returns true so the click is consumed even
    // without a fragment.
    if (activity.currentFragment != null) {
      activity.currentFragment.onFabLongClick();
    }
    return true;
  }

  public ActivityLongClickListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }
}
