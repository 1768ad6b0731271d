/*
 * Static helpers that look up colours and theme resources in a Context's theme, for views styled
 * to match it.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute the theme lacks yields 0, a fully transparent colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The theme resource an attribute names, or 0 when the theme sets none. */
    static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so resourceId holds the final theme resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        // The wrapper lays themeRes over the context's theme; the getContrastColor and
        // getTintColor helpers read from such a context.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which reads on the theme's background. */
    static int getContrastColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Opaque white is the fallback when the theme sets no primary text colour.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** The colour faded by the theme's disabled alpha. */
    static int getTintColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha channel is scaled: 0xFF112233 with alpha 0.5 gives 255 * 0.5 = 127.5, cut
        // to 127, so 0x7F112233.
        return ((int) (Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
