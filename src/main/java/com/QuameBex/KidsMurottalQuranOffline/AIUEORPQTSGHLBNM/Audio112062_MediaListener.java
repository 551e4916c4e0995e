package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class Audio112062_MediaListener implements TrackInfoCallbacks {
    final Audio112062 owner;
    final AudioItem audioItem;

    Audio112062_MediaListener(Audio112062 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackMetadata metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int errCode) {
        // The lookup has ended: its progress dialog closes with the error toast.
        owner.disableInfoLoader();
        new Audio112062_ToastRunnable(owner).run();
        // Only ERROR_MALFORMED_PAGE and ERROR_IO record the failing URL on the activity; every
        // other code is ignored.
        switch(errCode) {
        case ERROR_MALFORMED_PAGE: 
        case ERROR_IO: 
            owner.lastBadHtml = url;
            break;

        default:
            return;
        }
    }
}
