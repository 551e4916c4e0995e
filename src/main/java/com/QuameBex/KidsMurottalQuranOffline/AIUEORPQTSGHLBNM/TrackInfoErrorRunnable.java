/*
 * Ends a failed track-info lookup: it closes the owner's progress dialog and shows a long toast
 * saying the info could not be fetched.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Audio112063 audio) {
    owner = audio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio112063.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  private final Audio112063 owner;
}
