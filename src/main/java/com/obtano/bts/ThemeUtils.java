/*
 * Answers colour and resource questions about themes. Each TypedArray read asks for a single
 * attribute, so index 0 is that attribute, and it is recycled in a finally block even when the
 * read throws. obtainTheme builds a theme that has only the given style on it; getForegroundColor
 * and getDimmedColor then read from that theme, not from the context's.
 */
package com.obtano.bts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes: the app theme of a context, or a theme made from a
 * style such as the one the toolbar_theme attribute names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme gives, or 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        // Reads from the context's own theme, so the answer follows whatever theme that context
        // has applied.
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it points at none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays a reference and its data is the resource id. A
        // direct colour value, or an attribute the theme lacks, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    /**
     * Starts from an empty theme of the app's resources, not the context's theme, and applies the
     * style with force true, so its values override.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, the colour for content drawn on its background.
     */
    static int getForegroundColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // White when the theme gives no primary text colour.
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha, as the theme dims controls
     * that are off.
     */
    static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            // 0.5 when the theme has no disabledAlpha. For an opaque colour (alpha 255) and
            // disabledAlpha 0.3, round(76.5) gives alpha 77, and red, green and blue stay as they
            // are.
            float alpha = values.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            values.recycle();
        }
    }
}
