/*
 * Runnable that replaces the owner's "getting track info" dialog with the track-info dialog. It
 * fills only the title and description from the track and sets artist, album, year and shoutcast
 * to empty strings.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackDialogUpdater
    implements Runnable
{

    final AudioItem track;
    final Audio112057 owner;

    TrackDialogUpdater(Audio112057 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed and the pending fetch cleared before the new values are
        // shown.
        owner.removeDialog(Audio112057.DIALOG_GETTING_TRACK_INFO);
        Audio112057.clearTrackInfoFetch(owner);
        Audio112057.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio112057.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio112057.DIALOG_TRACK_INFO);
    }
}
