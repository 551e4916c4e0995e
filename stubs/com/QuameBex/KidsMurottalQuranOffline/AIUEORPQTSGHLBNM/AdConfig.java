// Stand-in for the ad service's settings: only the placement that the screens name.
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        BANNER
    }
}
