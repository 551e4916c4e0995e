// Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    /** Would load a banner into the screen's ad layout; loads none. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        load(activity, adLayout, AdConfig.AdPlacement.BANNER);
    }

    /** Would load an ad of the given placement into the ad layout; loads none. */
    public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    /** Would let the next load fetch fresh ads; there are none. */
    public static void reset() {
    }
}
