/*
 * Looks up values of the current theme: resource ids through resolveAttribute, colours through
 * obtainStyledAttributes, and the text colours of a themed wrapper for the music controls.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme, so the music controls can take the toolbar's colours.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so an attribute that points at
        // another attribute yields the final resource's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour of a theme attribute, or -1 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // -1 is returned when the attribute is missing; the TypedArray is recycled before
        // returning, as it must be after reading.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeResId) {
        // Colours read through this wrapper come from the given theme layered over the context's
        // own.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a (themed) context: what is drawn on the toolbar.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a (themed) context, or the active colour at half strength
     * when the theme has none.
     */
    static int getInactiveColor(Context context, int activeColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Keeps the RGB of the active colour and sets its alpha to 0x80, so 0xFF2196F3 becomes
        // 0x802196F3.
        return color != -1 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
