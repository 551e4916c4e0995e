/*
 * Streaming is the only way defined, so there is no other constant to switch on.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/** How the screens' audio is played. */
public enum PlayerType {
    STREAM
}
