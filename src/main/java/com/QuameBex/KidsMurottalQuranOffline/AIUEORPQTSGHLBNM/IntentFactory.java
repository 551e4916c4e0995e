/*
 * Turns a URI into an Intent: sms links become send-to or view intents, app links become an
 * explicit intent to a class in this app's package, and other URLs become a browser view intent.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents by which a web screen opens links outside its WebView. */
public final class IntentFactory {

    private IntentFactory() {
    }

    /** An intent that writes a message to the number of an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an app link, scheme://Screen/page.html: the screen is the class of this app named by
     * the host, and the path, if any, is the page it shows. False when there is no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // The host is joined to the package name as a class name, so a host of Html39474 targets
        // <package>.Html39474. Whether that class exists is learned only when startActivity runs.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        // The extra keeps the path's leading slash, as in "/about.html"; a bare "/" counts as no
        // page, and no extra is added.
        if (page != null && !page.isEmpty() && !page.equals("/")) {
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
