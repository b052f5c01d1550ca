package ru.mivevan.notepad;

/// делегат-интерфейс для обработки действий с заметкой
public interface NoteActionListener
{
    /**
     * Callbacks a note screen provides for undo, redo, selection and menu actions.
     */
    boolean canUndo();
    boolean canRedo();
    void onUndo();
    boolean hasSelection();
    boolean onOptionSelected(int id);
    void onTextEntered(String text);
}
