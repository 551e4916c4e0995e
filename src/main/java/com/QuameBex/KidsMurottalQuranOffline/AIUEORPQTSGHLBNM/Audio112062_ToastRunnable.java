/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be fetched; owner must be the activity showing that dialog.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.widget.Toast;

final class Audio112062_ToastRunnable implements Runnable {
    final Audio112062 owner;

    Audio112062_ToastRunnable(Audio112062 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio112062.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
