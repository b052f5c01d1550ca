package ru.mivevan.notepad;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Special character picker. The recently used symbols come first, then the rest of SYMBOLS. A tap
 * inserts the symbol into the editor held by target (see InsertSymbolItemListener).
 */
public class InsertSymbolDialog extends DialogFragment {
    public static final String[] SYMBOLS = {
            "☐", "☑", "✓", "✗", "•", "…", "—", "–", "«", "»", "„", "“", "”", "‘", "’",
            "©", "®", "™", "§", "¶", "†", "‡", "№", "°", "′", "″", "‰",
            "±", "×", "÷", "≈", "≠", "≤", "≥", "∞", "√", "∑", "∫", "∆", "π", "µ", "Ω",
            "α", "β", "γ", "δ", "λ", "σ", "φ", "½", "¼", "¾", "¹", "²", "³",
            "€", "£", "¥", "¢", "₽", "←", "↑", "→", "↓", "↔", "⇐", "⇒", "⇔",
            "★", "☆", "♥", "♦", "♣", "♠", "☺", "☹", "♪"};
    /**
     * [0] holds the recently used symbols, newest first; they are saved ';'-separated under
     * "InsertSymbolDialog-recent".
     */
    public static String[][] recentSymbols = {new String[0]};
    /**
     * A util.Box holding the EditText the symbol goes into.
     */
    public Object target;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String recent = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .getString("InsertSymbolDialog-recent", "");
        recentSymbols[0] = recent.isEmpty() ? new String[0] : recent.split(";");
        ArrayList<String> symbols = new ArrayList<>(Arrays.asList(recentSymbols[0]));
        for (String symbol : SYMBOLS) {
            if (!symbols.contains(symbol)) symbols.add(symbol);
        }
        GridView grid = new GridView(requireActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(DialogUtils.dpToPx(requireActivity(), 48));
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, symbols));
        grid.setOnItemClickListener(new InsertSymbolItemListener(this));
        return new AlertDialog.Builder(requireActivity())
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
