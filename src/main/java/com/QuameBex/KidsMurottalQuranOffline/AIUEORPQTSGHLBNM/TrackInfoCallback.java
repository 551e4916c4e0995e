/*
 * Listener for a finished track-info lookup. It closes the progress dialog, takes the title and
 * description from the track, and takes artist, album and year from the result, or uses empty
 * strings when the result is null. It then refreshes the display and shows the track-info dialog.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem track;
    final Audio112057 owner;

    TrackInfoCallback(Audio112057 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio112057.DIALOG_GETTING_TRACK_INFO);
        Audio112057.clearTrackInfoFetch(owner);
        owner.trackInfoTitle = track.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio112057.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the display refreshed, just
        // before it is shown.
        Audio112057.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio112057.DIALOG_TRACK_INFO);
    }
}
