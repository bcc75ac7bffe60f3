/*
 * Provides static helpers that read values from a context's theme through obtainStyledAttributes.
 * getResourceId finds the style an attribute names, and wrap applies that style. The color helpers
 * then read from the wrapped context. Every TypedArray is recycled before the method returns.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colors from the app theme and from the styles its attributes name. */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The style or resource an attribute of the context's theme names, 0 if it names none. */
    public static int getResourceId(Context context, int attr) {
        // obtainStyledAttributes resolves the single attribute against the context's current
        // theme. Index 0 in the TypedArray is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A context themed by the given style, to read that style's colors. */
    public static Context wrap(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** baseColor dimmed by the theme's disabled alpha. */
    public static int getSecondaryColor(Context themed, int baseColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // A theme without disabledAlpha gives 0.5.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha channel is scaled. For example, opaque white (alpha 255) with alpha 0.5
        // gives Math.round(127.5) = 128, with red, green and blue unchanged.
        return Color.argb(Math.round(Color.alpha(baseColor) * alpha),
                Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An unresolved attribute gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
