/*
 * Shows a dialog that lays out the colors array as round swatches in a four-column scrolling grid.
 * The swatch whose color equals colors[selectedIndex] gets a check mark, and selectedView gets a
 * darkening overlay. Each swatch view keeps its index as its tag and reads colors and the
 * selection fields at draw time, so changes to them appear on the next redraw. Clicks and touches
 * go to ActionClickListener and TouchInvalidateListener with this picker. The dialog offers Cancel
 * and, when message is non-empty, a neutral button wired to clickListener.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import app.listeners.ActionClickListener;
import app.listeners.TouchInvalidateListener;

public final class ColorPickerDialog {
    public interface ColorSelectListener {
        void onColorSelected(ColorPickerDialog picker, int color, int index);
    }

    public AlertDialog dialog;
    public GridLayout grid;
    /**
     * The swatch that is this view gets a half-transparent black overlay over its circle.
     */
    public View selectedView;
    /**
     * Index whose color receives the check mark; when it is negative, swatches are compared
     * against 0 instead.
     */
    public int selectedIndex;
    public int[] colors;
    public String title;
    public CharSequence message = "";
    public ColorSelectListener listener;
    public DialogInterface.OnClickListener clickListener;

    public final void showColorPicker(Context ctx) {
        // Without colors nothing is built or shown.
        if (colors == null) return;

        Resources resources = ctx.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        ThemeHelper.isNightModeActive(ctx);

        int padding = DialogUtils.dpToPx(ctx, 8);
        final int screenWidth = displayMetrics.widthPixels;
        // Cells are 64 dp when the screen is wider than 480 pixels, else 62 dp; widthPixels counts
        // physical pixels, not dp.
        final int cellSize = DialogUtils.dpToPx(ctx, screenWidth > 480 ? 64 : 62);

        grid = new GridLayout(ctx);
        grid.setColumnCount(4);

        for (int i = 0; i < colors.length; i++) {
            View view = new View(ctx) {
                @Override
                public final void onDraw(Canvas canvas) {
                    int colorIndex = (Integer) getTag();
                    int color = colors[colorIndex];
                    // White and black swatches are drawn only as a 2 dp grey ring with an unfilled
                    // inside; the style then returns to FILL for the overlay and check mark.
                    boolean needStroke = (color == Color.WHITE) || (color == Color.BLACK);

                    Paint p = new Paint();
                    p.setColor(color);
                    p.setAntiAlias(true);

                    RectF r = new RectF(padding, padding, cellSize - padding, cellSize - padding);
                    if (needStroke) {
                        p.setStyle(Paint.Style.STROKE);
                        p.setColor(0x7f888888);
                        p.setStrokeWidth(DialogUtils.dpToPx(ctx, 2));
                        canvas.drawOval(r, p);
                        p.setStyle(Paint.Style.FILL);
                    } else {
                        p.setStyle(Paint.Style.FILL);
                        canvas.drawOval(r, p);
                    }

                    if (this == selectedView) {
                        p.setColor(0x7f000000);
                        canvas.drawOval(r, p);
                    }
                    // Matches by color value, not by index, so every swatch holding the selected
                    // color is checked.
                    if (color == (selectedIndex >= 0 ? colors[selectedIndex] : 0)) {
                        Rect textBounds = new Rect();
                        double contrastWhite = androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE, color);
                        double contrastBlack = androidx.core.graphics.ColorUtils.calculateContrast(Color.BLACK, color);
                        // White wins unless black's contrast exceeds white's by more than 5.2: for
                        // a white swatch the ratios are 21 and 1, a gap of 20, so the mark is
                        // black.
                        boolean whiteContrastBetter = (contrastBlack - contrastWhite) <= 5.2;
                        p.setColor(whiteContrastBetter ? Color.WHITE : Color.BLACK);
                        p.setTextSize(padding * 3);
                        p.getTextBounds("✓", 0, 1, textBounds);
                        Rect checkRect = new Rect();
                        checkRect.left = (int) r.centerX() - textBounds.width() / 2;
                        // The baseline sits half the glyph height below the circle's center, which
                        // roughly centers the mark vertically.
                        checkRect.top = (int) r.centerY() + textBounds.height() / 2;
                        canvas.drawText("✓", checkRect.left, checkRect.top, p);
                    }
                }
            };
            view.setTag(i);
            view.setOnClickListener(new ActionClickListener(this, 0));
            view.setOnTouchListener(new TouchInvalidateListener(this));
            // Row i/4 and column i mod 4: index 6 lands in row 1, column 2.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(i / 4),
                GridLayout.spec(i - 4 * (i / 4))
            );
            grid.addView(view, params);
            view.getLayoutParams().height = cellSize;
            view.getLayoutParams().width = cellSize;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);

        ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(grid);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scrollView);
        builder.setView(layout);
        // Read after addView, once the LinearLayout has given the ScrollView
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        scrollParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With padding at 16 px on a wide screen, this gives 8 px above and below and 64 px on
        // each side.
        int margin = screenWidth > 480 ? padding / 2 : padding / 4;
        scrollParams.topMargin = margin;
        scrollParams.bottomMargin = margin;
        scrollParams.rightMargin = scrollParams.leftMargin = margin * 8;

        if (message.length() > 0) {
            builder.setNeutralButton(message, clickListener);
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        dialog.show();
    }

    public final void dismissDialog() {
        // Clearing the field turns repeated calls into no-ops.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void setColors(int[] newColors) {
        colors = newColors;
        // An out-of-range selection resets to the first color, while a negative index is kept;
        // existing swatches pick up the new array on their next draw.
        if (selectedIndex >= newColors.length) selectedIndex = 0;
    }
}
