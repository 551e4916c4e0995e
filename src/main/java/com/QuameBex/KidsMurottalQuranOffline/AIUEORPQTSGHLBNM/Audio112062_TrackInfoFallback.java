/*
 * Shows the track-info dialog built only from the audio item's own title and description, after
 * closing the progress dialog and stopping the info loader; the artist, album, year and shoutcast
 * fields are blanked.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_TrackInfoFallback implements Runnable {
    final Audio112062 owner;
    final AudioItem audioItem;

    Audio112062_TrackInfoFallback(Audio112062 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio112062.DIALOG_GETTING_TRACK_INFO);
        owner.disableInfoLoader();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.formatTrackInfoDisplayStrings();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio112062.DIALOG_TRACK_INFO);
    }
}
