/*
 * Static checks and text conversions for the links a web screen meets. Scheme tests ignore case,
 * and the display helpers decode escapes or drop the asset prefix.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.net.Uri;

/** Reads the links a web screen is asked to follow. */
public final class UriUtils {

    /** The scheme of a link to another screen of this app. */
    private static final String APP_SCHEME = "andromo";

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** True for a link to another screen of this app. */
    public static boolean isAppUri(Uri uri) {
        // A link without a scheme gives null, which never matches.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader would write it, escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        // Returns the decoded part after "tel:", e.g. tel:123 gives 123.
        return uri.getSchemeSpecificPart();
    }

    /** True for a file of the app or the device, which the WebView shows itself. */
    public static boolean isLocalUri(Uri uri) {
        // Every file link, asset links included, counts as local.
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /** A display URL without the asset folder prefix. */
    public static String toDisplayText(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
