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
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 store the URL as the activity's lastBadHtml. Any other code is
    // dropped.
    if (i == -3 || i == -1) {
      owner.lastBadHtml = s;
    }
    // Either way the lookup has ended: the progress dialog gives way to the error toast.
    Audio112063.resetTrackInfo(owner);
    new TrackInfoErrorRunnable(owner).run();
  }
  
  final Audio112063 owner;
}
