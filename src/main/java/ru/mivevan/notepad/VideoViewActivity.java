/*
 * Full-screen player for a video note: onCreate resolves the entry from the intent's data, chooses
 * a data source, and prepares a MediaPlayer asynchronously. Once the surface exists it is sized,
 * attached to the player and polled for progress. The seek bar, horizontal drags on the content
 * view and the play button all drive the same player, sharing the seeking, startFromBeginning and
 * savedPosition fields with the listener objects that receive this activity. updateVideoLayout
 * fits or fills the screen depending on zoomed and reruns on surface creation, zoom toggles and
 * configuration changes. The player is released with the surface when finishing, or otherwise in
 * onDestroy.
 */
package ru.mivevan.notepad;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.listeners.CachedFileStream;
import app.listeners.FullscreenActivity;
import app.listeners.NoteMediaDataSource;
import app.listeners.VideoCompletionListener;
import app.listeners.VideoMetadata;
import app.listeners.VideoPreparedListener;
import app.listeners.VideoSeekCompleteListener;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

public class VideoViewActivity extends FullscreenActivity implements View.OnClickListener {
	public SurfaceView surfaceView;
	public NoteMediaDataSource mediaDataSource;
	public MediaPlayer mediaPlayer;
	public FileEntry note;
	public TextView positionText;
	public SeekBar seekBar;
	public int duration;
	public boolean seeking, zoomed=true, zoomAvailable=true, startFromBeginning=true;
	public VideoMetadata videoInfo;
	public int savedPosition;
	public MenuItem zoomItem, rotateItem;
	public Runnable progressTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The whole setup, super.onCreate included, sits in one try so any Throwable leaves
			// unchanged through sneakyThrow.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_video_view);
			bindToggleButton(R.id.content_view);
			Toolbar toolbar=findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			findViewById(R.id.play).setOnClickListener(this);
			positionText=findViewById(R.id.txtPosition);
			seekBar=findViewById(R.id.seekbar);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Remembers whether playback ran when the thumb was grabbed, so releasing it
				// resumes only in that case.
				boolean wasPlaying;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// A user move seeks the player only while startFromBeginning is set,
						// otherwise it is stored in savedPosition; since the flag is cleared
						// either way, later moves go to savedPosition.
						if (startFromBeginning) mediaPlayer.seekTo(progress);
						else savedPosition=progress;
						startFromBeginning=false;
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					wasPlaying=mediaPlayer.isPlaying();
					seeking=true;
					// Playback is paused while the thumb is held, and seeking stops updateProgress
					// from moving the bar under the finger.
					mediaPlayer.pause();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seeking=false;
					if (wasPlaying) mediaPlayer.start();
				}
			});
			Intent intent = getIntent();
			note=NotepadContentProvider.resolveEntry(this, intent.getData());
			setTitle(FileCrypto.decodeName(note.getName(), false));
			// Before Marshmallow only a toast is shown and onCreate returns before any data
			// source, surface callback or player is set up.
			if (!DialogUtils.isMarshmallowOrLater()) {
				DialogUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
				return;
			}
			videoInfo=new VideoMetadata(this, note);
			// Locked entries are read through a CachedFileStream, whose cached share
			// updateProgress shows as secondary progress.
			mediaDataSource = App.isLocked(note)
					? new CachedFileStream(this, note, true)
					: new NoteMediaDataSource(this, note);
			surfaceView = findViewById(R.id.video_view);
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// The surface is sized before the player draws to it, so the first frame
					// already has the right shape.
					updateVideoLayout();
					mediaPlayer.setDisplay(surfaceView.getHolder());
					// Progress is polled every 500 ms by a runnable that reposts itself on the
					// activity's handler, until surfaceDestroyed removes it.
					handler.postDelayed(progressTask=new Runnable() {
						@Override
						public void run() {
							updateProgress();
							handler.postDelayed(this, 500);
						}
					}, 500);
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					handler.removeCallbacks(progressTask);
					// When the activity finishes, the player is released together with the
					// surface, and updateProgress and onDestroy check for null afterwards. Else it
					// is kept for the surface that comes back.
					if (isFinishing()) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer=null;
					}
				}
			});
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mediaDataSource);
			mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
			mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
			mediaPlayer.setOnSeekCompleteListener(new VideoSeekCompleteListener(this));
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					DialogUtils.logDebug("Error in MediaPlayer: what = "+what+", extra = "+extra);
					DialogUtils.showToastRes(VideoViewActivity.this, R.string.operation_failed);
					finish();
					// Returning false makes the player also call its completion listener after the
					// activity is told to finish.
					return false;
				}
			});
			contentView.setOnTouchListener(new View.OnTouchListener() {
				private int lastX;
				private Point screenSize=new Point();
				private boolean dragged, wasPlaying;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							lastX=(int)event.getX();
							// The screen size is read at every touch-down, so a rotation since the
							// last drag is taken into account.
							getWindowManager().getDefaultDisplay().getRealSize(screenSize);
							wasPlaying=mediaPlayer.isPlaying();
							return false;

						case MotionEvent.ACTION_MOVE: {
							int x=(int)event.getX();
							// Moves of 2 pixels or less neither seek nor consume the event, so
							// small jitter does not count as a drag.
							if (Math.abs(x-lastX)>2) {
								// One screen width of drag is worth 60,000 ms. On a
								// 1080-pixel-wide screen the integer division gives 55, so a
								// 20-pixel move seeks 1,100 ms.
								int delta=(1000*60/*min*/)/screenSize.x*(x-lastX);
								int seekTo=mediaPlayer.getCurrentPosition()+delta;
								// A target outside 0..duration is dropped without updating lastX,
								// so the next move measures from the same anchor.
								if (seekTo<0||seekTo>duration) return false;
								dragged=true;
								if (mediaPlayer.isPlaying()) mediaPlayer.pause();
								mediaPlayer.seekTo(seekTo);
								controls.setVisibility(View.VISIBLE);
								updateProgress();
								lastX=x;
								return true;
							} else return false;
						}
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							// Only a finished drag consumes the up event; the controls are hidden
							// again unless they were showing, and playback resumes if it ran at
							// touch-down.
							if (dragged) {
								dragged=false;
								if (!controlsVisible) controls.setVisibility(View.GONE);
								if (wasPlaying) mediaPlayer.start();
								return true;
							} else return false;
					}
					return false;
				}
			});
			try {
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtils.showToast(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
				finish();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public void updateProgress() {
		if (mediaPlayer==null) return;
		int time=mediaPlayer.getCurrentPosition();
		// While the thumb is held the bar is left alone, so it does not jump back under the
		// finger.
		if (!seeking) seekBar.setProgress(time);
		// The cached share of the note is capped at 1 and scaled to duration: with 3 MB of 12 MB
		// cached and an 80,000 ms video, the secondary progress is 20,000.
		if (mediaDataSource instanceof CachedFileStream)
			seekBar.setSecondaryProgress((int)(Math.min(1.0,
					((float)mediaDataSource.file.length())/note.length())*duration));
		updateTimeText();
	}

	public void updateTimeText() {
		positionText.setText(formatTime(mediaPlayer.getCurrentPosition())+"/"+formatTime(duration));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paused, not stopped, so the play button can start it again
		if (mediaPlayer!=null && mediaPlayer.isPlaying()) mediaPlayer.pause();
	}

	@Override
	public void onDestroy() {
		// Releases the player only if surfaceDestroyed has not already released it and set the
		// field to null.
		super.onDestroy();
		if (mediaPlayer!=null) {
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_video_view, menu);
		zoomItem=menu.findItem(R.id.action_zoom);
		// zoomAvailable may already have been set by updateVideoLayout, which also updates this
		// item once it exists.
		zoomItem.setVisible(zoomAvailable);
		rotateItem=menu.findItem(R.id.action_rotate);
		updateRotateIcon();
		return super.onCreateOptionsMenu(menu);
	}

	public void updateVideoLayout() {
		Point size=new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		int screenWidth=size.x, screenHeight=size.y;
		if (screenHeight!=0&&screenWidth!=0) {
			// At a rotation of 90 or -90 degrees, width and height are swapped so the shape as
			// displayed is measured.
			float videoWidth=videoInfo.rotation==90||videoInfo.rotation==-90 ? videoInfo.height : videoInfo.width;
			float videoHeight=videoInfo.rotation==90||videoInfo.rotation==-90 ? videoInfo.width : videoInfo.height;
			float horizontalMultiplier = videoWidth/screenWidth;
			float verticalMultiplier = videoHeight/screenHeight;
			int actualHeight;
			int actualWidth;

			// Each multiplier is video size over screen size. Zoomed takes the larger, so the
			// video fits inside the screen; otherwise the smaller, so it fills the screen and
			// spills over one side. For 1920x1080 on a 1080x2340 screen: 1.78 and 0.46, giving
			// 1080x608 when zoomed and about 4160x2340 when not.
			float multiplier=(zoomed ? horizontalMultiplier>verticalMultiplier : horizontalMultiplier<verticalMultiplier)
					? horizontalMultiplier : verticalMultiplier;
			// Zoom is offered only when the video and the screen differ in aspect ratio, as
			// otherwise both modes give the same size.
			zoomAvailable=(horizontalMultiplier!=verticalMultiplier);
			if (zoomItem!=null) zoomItem.setVisible(zoomAvailable);
			// A zero multiplier comes from a zero video size and would make the divisions below
			// meaningless, so the layout is left as it is.
			if (multiplier==0) return;
			actualHeight=Math.round(videoHeight/multiplier);
			actualWidth=Math.round(videoWidth/multiplier);
			FrameLayout.LayoutParams layoutParameters=new FrameLayout.LayoutParams(
					actualWidth, actualHeight, Gravity.CENTER);
			surfaceView.setLayoutParams(layoutParameters);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_rotate:
				// Toggles between locking the current orientation and letting the sensor decide.
				if (getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				updateRotateIcon();
				break;

			case R.id.action_zoom:
				zoomed=!zoomed;
				// While zoomed (fitting) the item offers to enlarge, and while filling it offers
				// to shrink.
				int icon=zoomed ? R.drawable.ic_enlarge : R.drawable.ic_shrink;
				int title=zoomed ? R.string.enlarge : R.string.shrink;
				zoomItem.setIcon(icon);
				zoomItem.setTitle(title);
				updateVideoLayout();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateRotateIcon() {
		// The icon and title describe the action the next tap will take, not the current state.
		boolean locked=getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		int icon=locked ? R.drawable.ic_screen_rotation : R.drawable.ic_screen_lock_rotation;
		rotateItem.setIcon(icon);
		int title=locked ? R.string.auto_rotate : R.string.auto_rotate_lock;
		rotateItem.setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateVideoLayout();
	}

	public String formatTime(int time) {
		// Milliseconds become mm:ss, or hh:mm:ss once an hour is reached, with hours wrapping at
		// 24. For example 65,000 gives 01:05 and 3,725,000 gives 01:02:05.
		long timeInSeconds=time /1000;
		long seconds=timeInSeconds%60;
		long minutes=(timeInSeconds/60)%60;
		long hours=(timeInSeconds/3600)%24;
		if (hours==0) return String.format("%02d:%02d", minutes, seconds);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				((ImageButton)v).setImageResource(R.drawable.ic_media_play);
			} else {
				// At the end, pressing play only rewinds (or records 0) and returns without
				// starting, and the button icon stays as it was.
				if (mediaPlayer.getCurrentPosition()==duration) {
					if (startFromBeginning) mediaPlayer.seekTo(0);
					else savedPosition=0;
					startFromBeginning=false;
					return;
				}
				mediaPlayer.start();
				((ImageButton)v).setImageResource(R.drawable.ic_media_pause);
			}
		}
	}

	// rethrows checked exceptions from onCreate without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
