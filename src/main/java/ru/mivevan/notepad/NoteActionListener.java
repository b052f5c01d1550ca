package ru.mivevan.notepad;

/// делегат-интерфейс для обработки действий с заметкой
public interface NoteActionListener
{
    /**
     * Callbacks a list screen provides for the floating button, opening notes and paging.
     */
    boolean isFabVisible();
    boolean onFabClick();
    void onFabLongClick();
    boolean editsNotes();
    boolean movePage(int delta);
    void onTextEntered(String text);
}
