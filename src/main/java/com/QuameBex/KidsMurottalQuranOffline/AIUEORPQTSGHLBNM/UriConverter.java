/*
 * Static conversions for outgoing links. convert and toExternalUri both only normalize the scheme,
 * and fromPhoneNumber builds a tel: URI.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.net.Uri;

/** Turns the links a web screen hands to other apps into the form those apps expect. */
public final class UriConverter {

    private UriConverter() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. The callers' flag
     * values (5432, 5418, 5383) carry no documented meaning and change nothing.
     */
    public static Uri convert(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /** A tel: link for a phone number, for the dialer. */
    public static Uri fromPhoneNumber(String phoneNumber, int flags) {
        // fromParts encodes the number, so characters such as spaces or # are escaped.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link to hand to a browser. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
