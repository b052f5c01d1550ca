package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import ru.mivevan.notepad.lite.R;

/**
 * Wraps a context in the theme named by materialThemeOverlay, if there is one.
 */
public final class ThemeOverlays {

    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /**
     * Returns the given context unchanged when no overlay is set, or when it is already a ContextThemeWrapper
     * built with this same overlay id. Repeated calls therefore do not stack wrappers.
     */
    public static Context createOverlayContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray overlayArray = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int rawThemeResId = overlayArray.getResourceId(0, 0);
        overlayArray.recycle();

        boolean isWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == rawThemeResId;
        if (rawThemeResId == 0 || isWrapped) {
            return context;
        }

        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, rawThemeResId);

        // The indexes below follow themeAttrs order: 0 is android:theme and 1 is R.attr.theme.
        TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = themeArray.getResourceId(0, 0);
        int legacyThemeId = themeArray.getResourceId(1, 0);
        themeArray.recycle();
        // Prefer android:theme, fall back to app:theme
        if (themeId == 0) {
            themeId = legacyThemeId;
        }

        if (themeId != 0) {
            // force=true lets the view's own theme override values that come from the overlay.
            themedContext.getTheme().applyStyle(themeId, true);
        }

        return themedContext;
    }
}
