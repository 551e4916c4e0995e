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
        // The track-info dialog is shown only after every field is set and formatted.
        activity.removeDialog(Audio112062.DIALOG_GETTING_TRACK_INFO);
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
        activity.showDialog(Audio112062.DIALOG_TRACK_INFO);
    }
}
