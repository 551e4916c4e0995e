package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem track;
    final Audio112057 owner;

    TrackInfoCallback(Audio112057 audio112057, AudioItem audioitem)
    {
        owner = audio112057;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens with the fetched details.
        owner.removeDialog(3);
        Audio112057.resetTrackInfoDialog(owner);
        owner.trackInfoTitle = track.title;
        // With no track info, artist, album and year are blanked so that values from a previous
        // track do not show.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
        Audio112057.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
