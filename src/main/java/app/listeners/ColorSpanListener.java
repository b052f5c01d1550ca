/*
 * Applies a picked color to the note editor as an HTML span. With a bare cursor inside an existing
 * span tag on the same line, it rewrites that tag's style; otherwise it wraps the selection in a
 * new span. The background flag chooses text color or background color in both paths, and the
 * picker dialog is dismissed at the end either way.
 */
package app.listeners;

import android.text.Editable;
import android.text.Layout;

import j0.SpanStyle;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.NoteFragment;

public final class ColorSpanListener implements ColorPickerDialog.ColorSelectListener {
    public final NoteFragment fragment;
    public final boolean background;

    public ColorSpanListener(NoteFragment fragment, boolean background) {
        this.fragment = fragment;
        this.background = background;
    }

    @Override
    public final void onColorSelected(ColorPickerDialog dlg, int color, int index) {
        boolean replaced = false;
        int sel = fragment.et_note.getSelectionStart();
        if (sel == fragment.et_note.getSelectionEnd()) {
            // No selection: check if cursor is inside an existing span
            Layout layout = fragment.et_note.getLayout();
            int line = layout.getLineForOffset(sel);
            Editable text = fragment.et_note.getText();
            int lineStart = fragment.lineStart(text, sel);
            int lineEnd = layout.getLineEnd(line);
            String lineStr = text.subSequence(lineStart, lineEnd).toString();
            // Searches backward from the cursor's column, so only a tag that starts at or before
            // the cursor on this line is found.
            int tagPos = lineStr.lastIndexOf("<span style=\"", sel - lineStart);
            int closeQuote = tagPos >= 0 ? lineStr.indexOf("\">", tagPos) : -1;

            if (tagPos >= 0 && closeQuote > 0) {
                // 13 is the length of the span-style opening text, so the substring is the style
                // value between its quotes.
                String styleContent = lineStr.substring(tagPos + 13, closeQuote);
                SpanStyle info = new SpanStyle(styleContent);
                // A span whose style sets neither color is not rewritten, and the code falls
                // through to wrapping.
                if (info.color != -1 || info.backgroundColor != -1) {
                    if (background)
                        info.backgroundColor = color;
                    else
                        info.color = color;
                    // The found offsets are relative to the line, so lineStart turns them back
                    // into positions in the whole text.
                    text.replace(tagPos + 13 + lineStart, lineStart + closeQuote, info.toString());
                    replaced = true;
                }
            }
        }

        if (!replaced) {
            // Use CSS format: color:#RRGGBB or background-color:#RRGGBB
            String prefix = background ? "background-color:" : "color:";
            // Masking drops the alpha byte, e.g. 0xFFFF0000 becomes "#FF0000"; %06X pads to six
            // hex digits.
            String colorCss = String.format("#%06X", color & 0xFFFFFF);
            String span = "<span style=\"" + prefix + colorCss + "\">";
            fragment.wrapSelection(span, "</span>");
        }
        dlg.dismissDialog();
    }
}
