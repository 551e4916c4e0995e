package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_MediaListener implements TrackInfoCallbacks {
    final Audio112062 activity;
    final AudioItem audioItem;

    Audio112062_MediaListener(Audio112062 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int errCode) {
        // The lookup has ended: its progress dialog closes with the error toast.
        activity.disableInfoLoader();
        new Audio112062_ToastRunnable(activity).run();
        // Only ERROR_MALFORMED_PAGE and ERROR_IO record the failing URL on the activity; every
        // other code is ignored.
        switch(errCode) {
        case ERROR_MALFORMED_PAGE: 
        case ERROR_IO: 
            activity.lastBadHtml = url;
            break;

        default:
            return;
        }
    }
}
