package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackMetadataResultListener implements TrackInfoCallbacks {
  final AudioItem audioItem;

  TrackMetadataResultListener(Audio112063 audio, AudioItem item) {
    owner = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackMetadata metadata) {
    Audio112063.showTrackInfo(owner, audioItem, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    // Only ERROR_MALFORMED_PAGE and ERROR_IO store the URL as the activity's lastBadHtml. Any
    // other code is dropped.
    if (errorCode == ERROR_MALFORMED_PAGE || errorCode == ERROR_IO) {
      owner.lastBadHtml = url;
    }
    // Either way the lookup has ended: the progress dialog gives way to the error toast.
    Audio112063.resetTrackInfo(owner);
    new TrackInfoErrorRunnable(owner).run();
  }
  
  final Audio112063 owner;
}
