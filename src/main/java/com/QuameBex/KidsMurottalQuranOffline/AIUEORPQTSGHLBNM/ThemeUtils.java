/*
 * Static helpers that resolve theme attributes to resource ids or colours. getTitleColor and
 * getInactiveColor build on getAttrColor, which follows references to colour resources.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads resources and colours from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to, such as R.attr.toolbar_theme; 0 means none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves a reference unresolved, so its resource id is in data; a literal
        // value such as an inline colour gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    /** A context that shows themeRes over the context's own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's title colour: its primary text colour. */
    public static int getTitleColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's body colour (its secondary text colour), or activeColor at half strength without one. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // This only checks that the attribute exists; the colour itself comes from getAttrColor.
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
            return getAttrColor(context, android.R.attr.textColorSecondary);
        // Keeps the RGB and sets alpha to 0x80, e.g. 0xFF2196F3 becomes 0x802196F3.
        return (activeColor & 0x00ffffff) | 0x80000000;
    }

    /** The colour an attribute of the theme gives, such as R.attr.colorPrimary; 0 without one. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A value from a resource, such as a colour state list, gives its default colour; an
        // inline colour is read from data.
        if (value.resourceId != 0)
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        return value.data;
    }
}
