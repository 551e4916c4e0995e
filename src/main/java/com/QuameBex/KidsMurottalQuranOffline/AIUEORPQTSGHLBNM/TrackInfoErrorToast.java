/*
 * Runnable that closes the owner's "getting track info" dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{

	final Audio112057 owner;
	
	TrackInfoErrorToast(Audio112057 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
        owner.removeDialog(Audio112057.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
}
