/*
 * Drives the home-screen note widget, its configuration screen, and the picture and video viewers
 * through Robolectric, with note files written under the test root. Widget tests store per-widget
 * settings in preferences under keys suffixed with the widget id, register a bound widget with the
 * shadow AppWidgetManager, let a redraw run on the main looper and read the rendered views back.
 * Viewer tests open files through content-provider URIs built from entries of the app's storage
 * root. Video tests register fake media info and metadata for a MediaDataSource so the shadow
 * player and retriever have something to answer. Keys set through FileCrypto are cleared after
 * each test.
 */
package ru.mivevan.notepad;

import static ru.mivevan.notepad.TestFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.listeners.CachedFileStream;
import ru.mivevan.notepad.lite.R;
import storage.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewerTest {
    /**
     * Runs after every test so a key set by encryptedVideoIsReadThroughTheCache does not carry
     * over into later tests.
     */
    @After
    public void lockAgain() {
        FileCrypto.clearKeys();
    }

    /**
     * The test application is cast to App so tests can reach its preferences and storage root
     * directly.
     */
    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks already queued on the main looper; the assertions that follow a widget redraw
     * or dialog callback depend on this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Registers the id as a widget bound to NoteWidget, so the shadow manager keeps a rendered
     * view for it that widgetText can read.
     */
    private void placeWidget(int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), NoteWidget.class);
        widgets().addBoundWidget(id, info);
    }

    /**
     * Looks up a view inside the widget's last rendered layout and returns its text as a String.
     */
    private String widgetText(int id, int viewId) {
        return ((TextView) widgets().getViewFor(id).findViewById(viewId)).getText().toString();
    }

    @Test
    public void widgetShowsNoteAndRedrawsAfterEdit() throws Exception {
        write(new File(root(), "w.md"), "**hello** widget");
        // Widget 5 is pointed at /w.md, a path relative to the test root, with colour index 0.
        app().prefs.edit().putString("WIDGET_NOTE_5", "/w.md").putInt("WIDGET_THEME_COLOR_5", 0).commit();
        placeWidget(5);
        // The test relies on this call, once the looper idles, leading to the widget being redrawn
        // from the current file.
        App.markBackupNeeded(app());
        idle();
        assertEquals("w", widgetText(5, R.id.widget_title));
        // The markdown bold markers are gone from the widget text, and the title is the file name
        // without its extension.
        assertEquals("hello widget", widgetText(5, R.id.widget_note));
        View title = widgets().getViewFor(5).findViewById(R.id.widget_title);
        // The expected background is colour 0 of an 8-colour palette with bit 0x10 cleared in the
        // alpha byte, so an opaque alpha of 0xFF becomes 0xEF.
        assertEquals(ColorPalette.getColors(8)[0] & 0xEFFFFFFF, ((ColorDrawable) title.getBackground()).getColor());

        title.performClick();
        // Tapping the title must start the configure activity with the widget id under the
        // appWidgetID extra.
        Intent config = shadowOf(app()).getNextStartedActivity();
        assertEquals("WidgetConfigure", config.getAction());
        assertEquals(5, config.getIntExtra("appWidgetID", 0));
        widgets().getViewFor(5).findViewById(R.id.widget_note_layout).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("WidgetOpenNote", open.getAction());
        // The intent from the body tap is replayed into a built activity to check that the editor
        // really opens the note.
        SingleTaskActivity editor = Robolectric.buildActivity(SingleTaskActivity.class, open).setup().get();
        assertEquals("hello widget", editor.noteFragment.et_note.getText().toString()); // .md opens rendered

        // the note is gone: the widget shows the app name and its body opens the settings
        new File(root(), "w.md").delete();
        // The same trigger redraws the widget, now with no file to read.
        App.markBackupNeeded(app());
        idle();
        assertEquals(app().getString(R.string.app_name), widgetText(5, R.id.widget_title));
        widgets().getViewFor(5).findViewById(R.id.widget_note_layout).performClick();
        assertEquals("WidgetConfigure", shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void widgetConfigurationStoresNoteAndColour() throws Exception {
        write(new File(root(), "w.txt"), "hello widget");
        placeWidget(7);
        // The configure screen is opened with the same action and extra that a title tap produces,
        // for widget 7, which has no settings yet, so the note field shows the hint.
        SecondActivity a = Robolectric.buildActivity(SecondActivity.class,
                new Intent(app(), SecondActivity.class).setAction("WidgetConfigure").putExtra("appWidgetID", 7))
                .setup().get();
        TextView note = a.findViewById(R.id.edNote);
        assertEquals(a.getString(R.string.note_widget_hint), note.getText().toString());

        note.performClick();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the row whose FileItem is named w.txt and clicks it; if no row matched, the
        // preference assertion below fails.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((BackupListAdapter.FileItem) rows.getAdapter().getItem(i)).file.getName().equals("w.txt"))
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        idle();
        // The stored path starts with a slash and is relative to the storage root, the same form
        // the first test writes by hand.
        assertEquals("/w.txt", app().prefs.getString("WIDGET_NOTE_7", ""));
        assertEquals("w", note.getText().toString());
        assertEquals("hello widget", widgetText(7, R.id.widget_note));

        TextView colour = a.findViewById(R.id.edColor);
        colour.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Clicks the third swatch in the picker's grid, index 2, which must be stored as colour
        // index 2 and labelled from the colorNames array.
        find(picker.getWindow().getDecorView(), GridLayout.class).getChildAt(2).performClick();
        idle();
        assertEquals(2, app().prefs.getInt("WIDGET_THEME_COLOR_7", -1));
        assertEquals(a.getResources().getStringArray(R.array.colorNames)[2], colour.getText().toString());
        View title = widgets().getViewFor(7).findViewById(R.id.widget_title);
        // Same mask as in the first test, applied to palette colour 2.
        assertEquals(ColorPalette.getColors(8)[2] & 0xEFFFFFFF, ((ColorDrawable) title.getBackground()).getColor());

        // "default colour" forgets the widget's own colour
        colour.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(app().prefs.contains("WIDGET_THEME_COLOR_7"));
    }

    @Test
    public void removedWidgetSettingsAreForgotten() {
        // Widget 10's setting is there to show that a delete removes only the keys of the id named
        // in the intent.
        app().prefs.edit().putString("WIDGET_NOTE_9", "/w.txt").putInt("WIDGET_THEME_COLOR_9", 3)
                .putString("WIDGET_NOTE_10", "/x.txt").commit();
        // onReceive is called directly with a deletion broadcast for id 9, without going through
        // the widget manager.
        new NoteWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
        assertFalse(app().prefs.contains("WIDGET_NOTE_9"));
        assertFalse(app().prefs.contains("WIDGET_THEME_COLOR_9"));
        assertTrue(app().prefs.contains("WIDGET_NOTE_10"));
    }

    @Test
    public void imageViewerShowsPictureAndItsButtonsWork() throws Exception {
        File pic = new File(root(), "pic.png");
        try (OutputStream out = new FileOutputStream(pic)) {
            // A blank 4x3 bitmap is written as PNG so the viewer's decoded width can be checked
            // against 4.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // findFile looks up the picture by name in the storage root, and the URI is built from
        // that entry.
        Uri uri = NotepadContentProvider.buildUri(app(), app().dbRoot.findFile("pic.png"));
        // the system-picker place hands the viewer the same provider URI
        app().prefs.edit().putString("DatabasePlace", "contentProvider").commit();
        PhotoViewActivity a = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app(), PhotoViewActivity.class).setData(uri)).setup().get();
        assertEquals(4, ((BitmapDrawable) a.photoView.getDrawable()).getBitmap().getWidth());

        // controls hide shortly after start; a tap brings them back, another hides them
        View controls = a.findViewById(R.id.fullscreen_content_controls);
        // Advancing the main looper clock by a second lets the delayed hide run; after the first
        // tap the same advance runs before VISIBLE is checked, while the second tap hides the
        // controls at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, controls.getVisibility());
        a.photoView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controls.getVisibility());
        a.photoView.performClick();
        assertEquals(View.GONE, controls.getVisibility());

        a.findViewById(R.id.show_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.share).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT
        // and must carry the provider URI as its stream.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete needs no further click here: the file is gone from disk and the activity is
        // finishing right after the tap.
        a.findViewById(R.id.delete).performClick();
        assertFalse(pic.exists());
        assertTrue(a.isFinishing());
    }

    /**
     * Controller of the activity that startVideo built most recently, kept so the test can drive
     * its lifecycle.
     */
    private ActivityController<VideoViewActivity> video;

    /**
     * A SurfaceView has no real surface under Robolectric, so its holder callbacks are called by
     * hand to simulate the surface appearing or going away.
     */
    private void surface(VideoViewActivity a, boolean created) {
        SurfaceView surface = a.findViewById(R.id.video_view);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            if (created) c.surfaceCreated(surface.getHolder());
            else c.surfaceDestroyed(surface.getHolder());
    }

    private VideoViewActivity startVideo(FileEntry video, int width, int height) {
        // The player is expected to get a MediaDataSource, which Robolectric's shadows key by the
        // string MediaDataSource; the info and metadata registered for that key describe a 60000
        // ms clip of the given size with no preparation delay.
        DataSource source = DataSource.toDataSource("MediaDataSource");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        this.video = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(app(), VideoViewActivity.class).setData(NotepadContentProvider.buildUri(app(), video))).setup();
        VideoViewActivity a = this.video.get();
        // The surface is created only after setup, then the looper is idled so work waiting on the
        // surface runs before the test inspects the activity.
        surface(a, true);
        idle();
        return a;
    }

    @Test
    public void videoPlaysPausesSeeksZoomsAndLocksRotation() throws Exception {
        // The file is not a video; the shadow player and retriever answer from the registered fake
        // data instead.
        write(new File(root(), "clip.mp4"), "not really a video");
        VideoViewActivity a = startVideo(app().dbRoot.findFile("clip.mp4"), 1920, 1080);
        // EMULATE makes the shadow player react to calls in an invalid state the way the real
        // player does.
        shadowOf(a.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(DataSource.toDataSource("MediaDataSource"), shadowOf(a.mediaPlayer).getDataSource());
        assertEquals("clip.mp4", a.getTitle().toString());
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(a.mediaPlayer.isPlaying());

        View play = a.findViewById(R.id.play);
        play.performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        play.performClick();
        assertTrue(a.mediaPlayer.isPlaying());

        // The listener is called directly with fromUser true at 30000 ms; against the 60000 ms
        // duration the label reads 00:30/01:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("00:30/01:00", ((TextView) a.findViewById(R.id.txtPosition)).getText().toString());

        // paused by a dialog, then to the background and back: the progress is not polled while
        // the surface is away, and play starts the player again
        video.pause().resume();
        // Pause and stop plus a destroyed surface stand for going to the background; a progress
        // set by hand that stays at 12345 after a second shows that nothing polls it.
        video.pause().stop();
        surface(a, false);
        seekBar.setProgress(12345);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(12345, seekBar.getProgress());
        // After restart and a new surface, polling overwrites the hand-set progress again, but the
        // player stays paused until play is tapped.
        video.restart().resume();
        surface(a, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar.getProgress() != 12345);
        assertFalse(a.mediaPlayer.isPlaying());
        play.performClick();
        assertTrue(a.mediaPlayer.isPlaying());

        // zoom: fit inside the screen, then fill it
        SurfaceView surface = a.findViewById(R.id.video_view);
        android.graphics.Point screen = new android.graphics.Point();
        a.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // Before zooming the surface is as wide as the screen; after zooming it is as tall as the
        // screen, and the 1920x1080 clip's width then spills past the screen's width.
        assertEquals(screen.x, surface.getLayoutParams().width);
        shadowOf(a).clickMenuItem(R.id.action_zoom);
        assertEquals(screen.y, surface.getLayoutParams().height);
        assertTrue(surface.getLayoutParams().width > screen.x);

        // The rotate item toggles between a locked orientation and an unspecified one.
        shadowOf(a).clickMenuItem(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        shadowOf(a).clickMenuItem(R.id.action_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test
    public void encryptedVideoIsReadThroughTheCache() throws Exception {
        // Sets a key from the passphrase; lockAgain clears it after the test.
        FileCrypto.initKey("secret");
        // The stored name is the encrypted name plus .locked, yet the viewer must show the plain
        // name as its title.
        String name = FileCrypto.encryptString("clip.mp4") + ".locked";
        FileEntry entry = app().dbRoot.createFile("*/*", name);
        byte[] plain = new byte[5000];
        // Each byte is i mod 256, cast to a signed byte, so any offset is easy to check: byte 4000
        // is 4000 mod 256 = 160, which becomes -96.
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) i;
        try (OutputStream out = FileCrypto.openEncryptingOutput(app(), entry)) {
            out.write(plain);
        }
        VideoViewActivity a = startVideo(entry, 640, 480);
        assertEquals("clip.mp4", a.getTitle().toString());
        // For the encrypted file the data source must be a CachedFileStream whose reads return the
        // plain bytes.
        assertTrue(a.mediaDataSource instanceof CachedFileStream);
        byte[] buf = new byte[100];
        // Reading 100 bytes at offset 4000 must return all 100, because 4100 lies within the 5000
        // bytes written.
        assertEquals(100, a.mediaDataSource.readAt(4000, buf, 0, 100));
        for (int i = 0; i < 100; i++)
            assertEquals(plain[4000 + i], buf[i]);
        a.mediaDataSource.close();
    }
}
