package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead; dialog 2 is not opened.
 */
final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Audio112063 audio) {
    audio_112063 = audio;
  }
  
  @Override
  public final void run() {
    audio_112063.removeDialog(3);
    Toast.makeText(audio_112063, R.string.unable_to_get_track_info, 1).show();
  }
  
  private final Audio112063 audio_112063;
}
