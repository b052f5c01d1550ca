/*
 * When playback ends, resets the play button to its play icon and refreshes the progress display
 * of the VideoViewActivity.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.widget.ImageButton;

import ru.mivevan.notepad.VideoViewActivity;
import ru.mivevan.notepad.lite.R;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoViewActivity player;

    public VideoCompletionListener(VideoViewActivity player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        ImageButton playButton = player.findViewById(R.id.play);
        // The button offers play again once the video has stopped.
        playButton.setImageResource(R.drawable.ic_media_play);
        player.updateProgress();
    }
}
