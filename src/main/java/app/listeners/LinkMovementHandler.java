/*
 * Handles touches on note text views: taps on link spans go to the right action, and arrow-key
 * movement is kept. onTouchEvent maps the touch point to a text offset and looks for a clickable
 * span there; when the touch lands on a table row, it uses that column's own layout instead. On
 * release, file: links are resolved against the shared root and opened as notes, as images or
 * through an external app, and data: links are swallowed. Any other span runs its own click, and
 * touches that hit no span fall through to ArrowKeyMovementMethod.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import util.FileUtils;

import storage.FileEntry;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.NoteFragment;
import ru.mivevan.notepad.PhotoViewActivity;

import io.noties.markwon.ext.tables.TableRowSpan;

public final class LinkMovementHandler extends ArrowKeyMovementMethod {
  /**
   * Static, so every view using this handler shares it; isInside compares it with the app's dbRoot
   * to choose the last openNote argument.
   */
  public static FileEntry root = null;
  public static LinkMovementHandler instance = null;

  @Override
  public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    int action = event.getAction();
    // Over a span, both DOWN and UP are consumed so the press never reaches the base class, but
    // the action runs only on UP.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
      ClickableSpan[] clickable = null;
      int x = (int) event.getX();
      int y = (int) event.getY();
      // Turns view coordinates into layout coordinates by removing padding and adding scroll,
      // which is what getLineForVertical and getOffsetForHorizontal expect.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();
      x += widget.getScrollX();
      y += widget.getScrollY();
      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      TableRowSpan[] rowSpans = buffer.getSpans(layout.getOffsetForHorizontal(line, x), layout.getOffsetForHorizontal(line, x), TableRowSpan.class);
      if (rowSpans.length != 0) {
        // Inside a column span: hit-test the layout of the column under the touch point
        TableRowSpan span = rowSpans[0];
        Layout blockLayout = span.findLayoutForHorizontalOffset(x);
        if (blockLayout != null) {
          // The column layout starts at the row's line top, so y is made relative to it. x %=
          // cellWidth maps a row x into one column: x 250 with 100-pixel cells becomes 50.
          line = blockLayout.getLineForVertical(y - layout.getLineTop(line));
          x %= span.cellWidth();
          int offset = blockLayout.getOffsetForHorizontal(line, x);
          clickable = ((Spanned) blockLayout.getText()).getSpans(offset, offset, ClickableSpan.class);
        }
      } else {
        clickable = buffer.getSpans(layout.getOffsetForHorizontal(line, x), layout.getOffsetForHorizontal(line, x), ClickableSpan.class);
      }
      if (clickable != null && clickable.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          if (clickable[0] instanceof URLSpan) {
            String url = ((URLSpan) clickable[0]).getURL();
            // A file: link opens inside the app according to its type; a missing target or a
            // folder is consumed with no action.
            if (url.toLowerCase().startsWith("file:")) {
              String extension = FileUtils.splitName(url, false)[1].toLowerCase();
              Context ctx = widget.getContext();
              FileEntry file = NoteFragment.resolveFileLink(ctx, root, url);
              if (file == null || file.isDirectory())
                return true;
              if (App.isTextExtension(extension)) {
                App app = ((App) ctx.getApplicationContext());
                // The last argument is true when root lies outside the app's dbRoot.
                app.openNote(ctx, file, "", !FileUtils.isInside(root, app.dbRoot));
                return true;
              } else if (FileUtils.isImageExtension(extension)) {
                Intent intent = new Intent(ctx, PhotoViewActivity.class);
                intent.setData(file.getUri());
                ctx.startActivity(intent);
                return true;
              } else if (!extension.equals(".locked")) {
                App.openWithExternalApp(ctx, file);
                return true;
              }
            } else if (url.toLowerCase().startsWith("data:")) {
              // data: links are consumed without opening anything.
              return true;
            }
          }
          // Other URLs and non-URL spans run their own click handling.
          clickable[0].onClick(widget);
        }
        return true;
      }
    }
    return super.onTouchEvent(widget, buffer, event);
  }

}
