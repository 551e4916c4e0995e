package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_TrackInfoLoadListener implements TrackInfoListener {
    final Audio112062 activity;
    final AudioItem audioItem;

    Audio112062_TrackInfoLoadListener(Audio112062 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 2 is shown only after every field is set and formatted.
        activity.removeDialog(3);
        activity.disableInfoLoader();
        activity.trackInfoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, so these fields never
        // hold null before formatting.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.formatTrackInfoDisplayStrings();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
