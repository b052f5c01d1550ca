/*
 * Once the media player is prepared, stores the video duration, sizes the seek bar to it, sets
 * scale-to-fit and starts playback.
 */
package app.listeners;

import android.media.MediaPlayer;

import ru.mivevan.notepad.VideoViewActivity;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoViewActivity player;

    public VideoPreparedListener(VideoViewActivity player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) { //when the video file ready for playback.
        player.duration = player.mediaPlayer.getDuration();

        player.mediaPlayer.getVideoHeight();
        player.mediaPlayer.getVideoWidth();

        // The seek bar's maximum equals the duration in milliseconds, so progress can be set in
        // the same unit.
        player.seekBar.setMax(player.duration);
        player.mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        player.mediaPlayer.start();
    }
}
