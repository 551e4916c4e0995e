package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;

/** Player settings of the audio screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player type: tracks are streamed by AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
