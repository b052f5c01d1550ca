/*
 * Handles a tap in the symbol list. It moves the chosen symbol to the front of the shared recent
 * list, saves that list to preferences, inserts the symbol at the cursor of the editor held by the
 * dialog's target, and closes the dialog. Nothing happens when the dialog has no target.
 */
package ru.mivevan.notepad;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import util.Box;

/// Обработчик выбора элемента из списка символов
public final class InsertSymbolItemListener implements AdapterView.OnItemClickListener
{
    public final InsertSymbolDialog dialog;

    public InsertSymbolItemListener(InsertSymbolDialog dialog_)
    {
        dialog = dialog_;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Вставка выбранного символа в текст
        if (dialog.target != null)
        {
            String newSymbol = (String) adapterView.getAdapter().getItem(position);

            // Выбранный символ ставится первым в списке недавних
            StringBuilder recent = new StringBuilder();
            recent.append(newSymbol);
            // Example: choosing "b" when the recent list is ["a", "b", "c"] gives "b;a;c", so the
            // chosen symbol appears only once.
            for (String symbol : InsertSymbolDialog.recentSymbols[0])
            {
                if (!symbol.equals(newSymbol))
                {
                    recent.append(";");
                    recent.append(symbol);
                }
            }
            String recentList = recent.toString();
            // The joined list is cut to its first 60 characters. That same string is both split
            // into the in-memory array and saved under InsertSymbolDialog-recent.
            if (recentList.length() > 60)
            {
                recentList = recentList.substring(0, 60);
            }
            InsertSymbolDialog.recentSymbols[0] = recentList.split(";");
            PreferenceManager.getDefaultSharedPreferences(dialog.requireActivity()).edit().putString("InsertSymbolDialog-recent", recentList)
                    .apply();

            // target must be a Box whose value is an EditText.
            EditText editor = (EditText) ((Box) dialog.target).value;
            editor.getText().insert(editor.getSelectionStart(), newSymbol);
            dialog.dismiss();
        }
    }
}
