/*
 * Static checks answer network questions from the active NetworkInfo of the system
 * ConnectivityManager, using a context stored once by init. Before init, or with no manager or no
 * active network, every check returns false rather than throwing.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache. It keeps the application context it is given by init, which
 * AudioCacheService calls when it is created.
 */
public final class ConnectivityHelper {
    private static Context context;

    private ConnectivityHelper() {
    }

    static void init(Context context) {
        // Storing the application context rather than the one passed in means the static field
        // never holds the caller's Activity itself.
        ConnectivityHelper.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when a download can be started now. */
    public static boolean canDownload() {
        // Any connected network counts, Wi-Fi or mobile; isWifi is not consulted.
        return isAvailable();
    }
}
