package app.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.FileListHelper;

public final class BooleanPreferenceListener implements Preference.d {
    public static final BooleanPreferenceListener INSTANCE = new BooleanPreferenceListener();

    @Override
    public final void a(Object aBoolean) {
        // The new value must be a Boolean, or this cast throws.
        FileListHelper.useStandardLayout = (Boolean) aBoolean;
    }
}
