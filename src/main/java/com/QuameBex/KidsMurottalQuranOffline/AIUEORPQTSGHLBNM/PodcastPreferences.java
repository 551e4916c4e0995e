/*
 * Answers player-type queries with one fixed value whatever the context, and a private constructor
 * keeps the class from being instantiated.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;

/** Player settings of the audio screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player type: AudioService plays every track. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
