/*
 * Finishes restoring the video playback position once a seek completes.
 */
package app.listeners;

import android.media.MediaPlayer;

import ru.mivevan.notepad.VideoViewActivity;

public final class VideoSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final VideoViewActivity activity;

    public VideoSeekCompleteListener(VideoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSeekComplete(MediaPlayer p) {
        // A pending saved position is sought once and then cleared, so if that second seek reports
        // here it takes the else branch. For example, savedPosition 5000 seeks to 5000 ms, and the
        // next completion marks startFromBeginning and updates the time text.
        if (activity.savedPosition != 0) {
            activity.mediaPlayer.seekTo(activity.savedPosition);
            activity.savedPosition = 0;
        } else {
            activity.startFromBeginning = true;
            activity.updateTimeText();
        }
    }
}
