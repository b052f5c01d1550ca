package j0;

import android.graphics.Color;

/**
 * The colours of a {@code <span style="...">}: {@code color} and {@code background-color}, each as
 * 0xRRGGBB, or -1 when not set. Other properties are dropped. toString writes the style back, for
 * example "color:#3366CC;background-color:#FFFF00".
 */
public final class SpanStyle {
    public int color = -1;
    public int backgroundColor = -1;

    public SpanStyle(String style) {
        for (String property : style.split(";")) {
            int colon = property.indexOf(':');
            if (colon < 0) continue;
            String name = property.substring(0, colon).trim().toLowerCase();
            String value = property.substring(colon + 1).trim();
            try {
                if (name.equals("color")) {
                    color = Color.parseColor(value) & 0xFFFFFF;
                } else if (name.equals("background-color")) {
                    backgroundColor = Color.parseColor(value) & 0xFFFFFF;
                }
            } catch (IllegalArgumentException e) {
                // a colour Android cannot parse stays unset
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder style = new StringBuilder();
        if (color != -1) {
            style.append(String.format("color:#%06X", color & 0xFFFFFF));
        }
        if (backgroundColor != -1) {
            if (style.length() > 0) style.append(';');
            style.append(String.format("background-color:#%06X", backgroundColor & 0xFFFFFF));
        }
        return style.toString();
    }
}
