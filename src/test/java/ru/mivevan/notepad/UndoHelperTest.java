/*
 * Checks that an UndoHelper attached to an EditText records each text change as a record of
 * position, replaced text and inserted text, and that nothing is recorded while its isUndoing flag
 * is set.
 */
package ru.mivevan.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import app.listeners.UndoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Plain Application until App compiles (App is still on the pom's left-out list).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UndoHelperTest {

    @Test
    public void recordsEditsOfTheTextView() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setText("abcdef");
        UndoHelper undo = new UndoHelper(edit);
        // Text set before the helper is attached leaves no history, so there is nothing to undo
        // yet.
        assertFalse(undo.canUndo());

        // Replacing indices 3 to 5 of "abcdef" swaps "de" for "x", so the last record must hold
        // position 3, old text "de" and new text "x".
        edit.getText().replace(3, 5, "x");
        assertTrue(undo.canUndo());
        UndoHelper.EditRecord record = undo.history.records.getLast();
        assertEquals(3, record.position);
        assertEquals("de", record.oldText.toString());
        assertEquals("x", record.newText.toString());

        // With isUndoing set, the appended "z" must not add a record, so the history still holds
        // exactly one.
        undo.isUndoing = true;
        edit.append("z");
        assertEquals(1, undo.history.records.size());
    }
}
