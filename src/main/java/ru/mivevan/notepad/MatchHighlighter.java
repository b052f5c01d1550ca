/*
 * Keeps the list of search matches found in note editors and colours them. Matches are shown in
 * matchColor, and the one at currentIndex in currentColor, scrolled into view. To move the current
 * mark, resetCurrentHighlight repaints the old match in matchColor and scrollToCurrent paints and
 * scrolls to the new one. A currentIndex outside the list, such as the initial -1, makes both
 * methods do nothing.
 */
package ru.mivevan.notepad;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;

/// Подсветка совпадений найденного в заметке текста
public final class MatchHighlighter
{
    /**
     * One match: the character range from start to end (end exclusive) in the given editor.
     */
    public static final class Match
    {
        public int start;
        public int end;
        public EditText editor;

        public Match(int start_, int end_, EditText editor_)
        {
            start = start_;
            end = end_;
            editor = editor_;
        }
    }

    public ArrayList<Match> matches;
    public ScrollView scrollView;
    public int matchColor;
    public int currentColor;
    public int currentIndex;

    public MatchHighlighter(ScrollView scrollView_)
    {
        scrollView = scrollView_;
        // Both colours come from palette row 12. Night mode picks shades 8 and 9, day mode 5 and
        // 6, so the current match is always one shade index above the other matches.
        int shade = ThemeHelper.isNightModeActive(scrollView.getContext()) ? 8 : 5;
        matchColor = ColorPalette.COLORS[12][shade];
        shade = ThemeHelper.isNightModeActive(scrollView.getContext()) ? 9 : 6;
        currentColor = ColorPalette.COLORS[12][shade];
        matches = new ArrayList<>();
        currentIndex = -1;
    }

    /// Подсвечивает текущий найденный фрагмент текста и прокручивает к нему
    public void scrollToCurrent()
    {
        if (currentIndex >= 0 && currentIndex < matches.size())
        {
            MatchHighlighter.Match cur = matches.get(currentIndex);
            highlight(cur, currentColor);

            Layout layout = cur.editor.getLayout();
            int line = layout.getLineForOffset(cur.start);
            // y is the editor's top within its parent plus the line's top inside the editor, which
            // brings that line to the top of the scroll view. The editor must already be laid out,
            // so that getLayout returns a layout.
            int y = cur.editor.getTop() + layout.getLineTop(line);
            scrollView.scrollTo(0, y);
        }
    }

    /// Подсвечивает нужным цветом текст между start и end
    public void highlight(Match match, int color)
    {
        // Each call adds a new span and leaves any older spans on the same range in place.
        match.editor.getText().setSpan(new HighlightSpan(color), match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /// Перекрашивает текущее совпадение в обычный цвет подсветки
    public void resetCurrentHighlight()
    {
        if (currentIndex >= 0 && currentIndex < matches.size())
        {
            highlight(matches.get(currentIndex), matchColor);
        }
    }

    public static final class HighlightSpan extends BackgroundColorSpan
    {
        public HighlightSpan(int color)
        {
            super(color);
        }
    }
}
