/*
 * Handles a finished track-info lookup for one audio item: it closes the progress dialog, stops
 * the loader, fills the owner's track-info fields and opens the track-info dialog.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_TrackInfoLoadListener implements TrackInfoListener {
    final Audio112062 owner;
    final AudioItem audioItem;

    Audio112062_TrackInfoLoadListener(Audio112062 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The track-info dialog is shown only after every field is set and formatted.
        owner.removeDialog(Audio112062.DIALOG_GETTING_TRACK_INFO);
        owner.disableInfoLoader();
        owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year left empty; title and
        // description always come from the audio item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.formatTrackInfoDisplayStrings();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(Audio112062.DIALOG_TRACK_INFO);
    }
}
