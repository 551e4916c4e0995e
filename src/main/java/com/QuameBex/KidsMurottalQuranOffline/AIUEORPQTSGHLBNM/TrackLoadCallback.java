package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Passes media callbacks for one track to its owner.
 */
final class TrackLoadCallback implements TrackInfoCallbacks
{

    final AudioItem track;
    final Audio112057 owner;

    TrackLoadCallback(Audio112057 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

	@Override
	public final void onError(String url, int error)
    {
        // The lookup has ended: its progress dialog gives way to the error toast.
        Audio112057.clearTrackInfoFetch(owner);
        new TrackInfoErrorToast(owner).run();
        // Only ERROR_MALFORMED_PAGE and ERROR_IO store the URL in lastBadHtml. Other codes are ignored.
        switch(error)
        {
        case ERROR_MALFORMED_PAGE:
        case ERROR_IO:
            owner.lastBadHtml = url;
            break;
        }
    }

	@Override
	public final void onTrackInfoReceived(TrackMetadata metadata)
    {
        Audio112057.showTrackInfo(owner, track, metadata);
    }

}
