/*
 * Supplies the fallback text in two steps: getFallbackTextRes picks the resource, then
 * getFallbackText turns it into a string. The resource is fixed, and the context does not change
 * it.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;

/**
 * Resolves the text a screen shows when it has nothing of its own to name, such as the
 * "listening to" line with no track to share.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /** The string resource of the fallback text: the app's name. */
    public static int getFallbackTextRes(Context context) {
        return R.string.app_name;
    }

    /** The text of a resource from getFallbackTextRes. */
    public static String getFallbackText(Context context, int textRes) {
        // Works for any string resource, not only the fallback one.
        return context.getString(textRes);
    }
}
