/*
 * Launches the app once in Robolectric the way a user or another app would, steered by start.*
 * system properties, and reports what ends up on screen. start() sets the screen qualifiers,
 * optionally seeds the notes root, builds the intent and follows up to five activities the app
 * launches by itself, settling the looper and background threads after each. The last activity's
 * visible texts go to stdout and its window is drawn to a PNG. The latest open dialog is printed
 * and drawn beside it, and the latest toast is printed.
 */
package ru.mivevan.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does (README "Start"); not a test, surefire's default includes skip it.
 * System properties (all optional): start.action, start.data, start.type, start.text, start.subject
 * (the intent; none given = the launcher intent), start.activity (a class of the app to start the intent
 * with, instead of the one the manifest's filters choose), start.notes (a folder copied into the notes root
 * first), start.png (default target/start.png), start.qualifiers (screen, default w360dp-h640dp-xhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static String prop(String name) {
        // An unset and an empty property both give null, so callers test a single case.
        String v = System.getProperty("start." + name, "");
        return v.isEmpty() ? null : v;
    }

    @Test
    public void start() throws Exception {
        // Set before any activity is built so the layout is for that screen.
        RuntimeEnvironment.setQualifiers(prop("qualifiers") == null ? "w360dp-h640dp-xhdpi" : prop("qualifiers"));
        App app = (App) RuntimeEnvironment.getApplication();
        if (prop("notes") != null) {
            // Copies the folder into the notes root, then reloads settings so a copied
            // .notepad.ini takes effect.
            copyFolder(Paths.get(prop("notes")), Paths.get(app.dbRoot.getPath()));
            app.loadSettings();
        }
        System.out.println("Notes root: " + app.dbRoot.getPath());

        Intent intent = new Intent(prop("action") == null ? Intent.ACTION_MAIN : prop("action"));
        // Only a bare start with no action, data or activity gets the launcher category; otherwise
        // the intent carries ACTION_MAIN or the given action without it.
        if (prop("action") == null && prop("data") == null && prop("activity") == null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Uri data = prop("data") == null ? null : Uri.parse(prop("data"));
        // setDataAndType accepts nulls, so absent data or type stay unset.
        intent.setDataAndType(data, prop("type"));
        if (prop("text") != null)
            intent.putExtra(Intent.EXTRA_TEXT, prop("text"));
        if (prop("subject") != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, prop("subject"));
        // Limits resolution to the app's own activities.
        intent.setPackage(app.getPackageName());
        if (prop("activity") != null)
            intent.setClassName(app, (prop("activity").contains(".") ? "" : "ru.mivevan.notepad.") + prop("activity"));

        Activity activity = null;
        // Follows the activities the app starts by itself (at most a few), so the last one is shown.
        for (int i = 0; intent != null && i < 5; i++) {
            // Resolves by the manifest filters or the explicit class, so the same lookup serves
            // the first intent and those the app starts.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("No activity of the app handles " + intent);
                break;
            }
            System.out.println("Starting " + info.activityInfo.name + " with " + intent);
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            // The intent this activity started, or null, which ends the loop; an implicit one is
            // held to the app's package before it is resolved.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null)
                intent.setPackage(app.getPackageName());
        }
        if (activity == null)
            throw new AssertionError("nothing started");

        // Without start.png the image goes to target/start.png relative to the working directory.
        String png = prop("png") == null ? "target/start.png" : prop("png");
        System.out.println("---- " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        writePng(decor, png);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog");
            printTexts(dialog.getWindow().getDecorView());
            // The regex puts -dialog before a trailing .png, or appends -dialog.png when there is
            // none: target/start.png becomes target/start-dialog.png.
            writePng(dialog.getWindow().getDecorView(), png.replaceFirst("(\\.png)?$", "-dialog.png"));
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Runs posted work and waits for the app's background threads (up to 3 s without news). */
    private static void settle() throws InterruptedException {
        // Idles 31 times with 100 ms sleeps between, about 3 s in all, whether or not anything
        // arrives, so work that takes longer is not waited for.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void copyFolder(Path from, Path to) throws IOException {
        // Files.walk yields each directory before its contents, so directories exist before their
        // files are copied; existing files are overwritten and attributes such as modification
        // time kept.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Texts of the views that are on screen: shown and not clipped away (closed drawer, other pages). */
    private static void printTexts(View v) {
        // A hidden view or one with no visible rectangle ends the walk for its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return;
        String id = v.getId() == View.NO_ID ? "" : "#" + safeName(v);
        // At most one line per view: a non-empty TextView text first, then a TextInputLayout hint,
        // then the content description of a non-group view.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        else if (v instanceof TextInputLayout && ((TextInputLayout) v).getHint() != null)
            System.out.println("TextInputLayout" + id + " (" + ((TextInputLayout) v).getHint() + ")");
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup))
            System.out.println(v.getClass().getSimpleName() + id + " [" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    private static String safeName(View v) {
        try {
            // Ids without a resource entry make getResourceEntryName throw, and the hex id is
            // printed instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }

    private static void writePng(View view, String png) throws IOException {
        // A view not laid out has size 0, and createBitmap rejects a zero dimension, hence the
        // minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(png).getAbsoluteFile();
        // Creates the target folder before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("PNG: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
