/*
 * Runnable posted for a NoteFragment that, depending on mode, either resets search navigation to
 * the first match or restores the saved cursor position.
 */
package app.listeners;

import android.view.View;

import ru.mivevan.notepad.MatchHighlighter;
import ru.mivevan.notepad.NoteFragment;

public final class NoteViewRunnable implements Runnable {

    public final int mode;
    public final NoteFragment fragment;

    public NoteViewRunnable(NoteFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MatchHighlighter highlighter = fragment.search_highlighter;
                // With matches, the first one becomes current and is scrolled into view; with
                // none, index -1 marks no current match. The navigation buttons are updated either
                // way.
                if (highlighter.matches.size() > 0) {
                    highlighter.currentIndex = 0;
                    highlighter.scrollToCurrent();
                } else {
                    highlighter.currentIndex = -1;
                }
                fragment.updateSearchNavigationButtons();
                break;
            default:
                fragment.setCursor(fragment.cursorPosition);
                fragment.scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_DEFAULT);
                break;
        }
    }
}
