/*
 * On a click, opens a number picker with 15 and the current MainActivity.recentCount. The entered
 * text is saved as the recent_count string preference, parsed into MainActivity.recentCount and
 * shown in the fragment's summary. Returning true marks the click as handled.
 */
package ru.mivevan.notepad;

import androidx.preference.Preference;

import ru.mivevan.notepad.lite.R;

public final class RecentCountPrefHandler implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public RecentCountPrefHandler(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        DialogUtils.showNumberPicker(fragment.getContext(), R.string.recent_count, R.string.recent_count_summary, 15, MainActivity.recentCount, new DialogUtils.TextInputListener() {
            @Override
            public final void onTextEntered(String text) {
                fragment.app.prefs.edit().putString("recent_count", text).apply();
                MainActivity.recentCount = Integer.valueOf(text);
                fragment.updateRecentCountSummary(text);
            }
        });
        return true;
    }
}
