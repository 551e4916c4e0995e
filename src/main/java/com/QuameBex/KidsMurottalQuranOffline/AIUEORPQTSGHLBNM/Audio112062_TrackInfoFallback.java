package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_TrackInfoFallback implements Runnable {
    final Audio112062 activity;
    final AudioItem audioItem;

    Audio112062_TrackInfoFallback(Audio112062 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio112062.DIALOG_GETTING_TRACK_INFO);
        activity.disableInfoLoader();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.formatTrackInfoDisplayStrings();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio112062.DIALOG_TRACK_INFO);
    }
}
