/*
 * Base activity for a full-screen view that keeps the screen on and draws into the display cutout.
 * Shortly after creation it hides its controls panel and then the system UI: onPostCreate posts
 * hideControls after 100 ms, which posts the system UI hide 300 ms later. bindToggleButton is the
 * only place that sets controls and contentView, so a subclass must call it before that first hide
 * runs and reads them.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.mivevan.notepad.lite.R;

public class FullscreenActivity extends AppCompatActivity {
    public static final int NONE = 0;
    public final HideSystemUiRunnable hideRunnable = new HideSystemUiRunnable();
    public final Handler handler = new Handler();
    public final ShowControlsRunnable showRunnable = new ShowControlsRunnable();
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel the exact one that was posted.
     */
    public final Runnable delayedHide = () -> hideControls();
    public View contentView;
    public View controls;
    public boolean controlsVisible;

    /**
     * Cancels a pending showRunnable, so a show queued before this hide cannot bring the controls
     * back.
     */
    public final void hideControls() {
        controls.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showRunnable);
        handler.postDelayed(hideRunnable, 300);
    }

    public final void bindToggleButton(int resId) {
        controls = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(resId);
        contentView.setOnClickListener(new ActionClickListener(this,1));
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Window colors and flags are set before super.onCreate; the controls start out visible
        // until the scheduled hide.
        controlsVisible = true;
        getWindow().setStatusBarColor(0x10000000);
        getWindow().setNavigationBarColor(0x10000000);
        // A transparent ColorDrawable draws nothing, so no window background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Draw into the display cutout on every edge
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
    }

    @Override
    public final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Removing before posting leaves only one pending hide, which runs 100 ms later.
        handler.removeCallbacks(delayedHide);
        handler.postDelayed(delayedHide, 100);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getWindow().setStatusBarColor(0x10000000);
        getWindow().setNavigationBarColor(0x10000000);
    }

    class HideSystemUiRunnable implements Runnable {
        @Override
        @SuppressLint("InlinedApi")
        public final void run() {
            // Sticky immersive mode keeps the status and navigation bars hidden, and a swipe shows
            // them only briefly; the layout flag lets content extend under the hidden navigation
            // bar.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
             getWindow().setStatusBarColor(0x10000000);
        }
    }

    class ShowControlsRunnable implements Runnable {
        @Override
        public final void run() {
            // The action bar is shown only when the activity has one; the controls panel is shown
            // either way.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controls.setVisibility(View.VISIBLE);
        }
    }
}
