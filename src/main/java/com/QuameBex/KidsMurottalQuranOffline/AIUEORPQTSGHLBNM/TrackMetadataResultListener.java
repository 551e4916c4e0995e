package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackMetadataResultListener implements TrackInfoCallbacks {
  final AudioItem audioItem;

  TrackMetadataResultListener(Audio112063 audio, AudioItem item) {
    audio_112063 = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackMetadata metadata) {
    Audio112063.showTrackInfo(audio_112063, audioItem, metadata);
  }
  
  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 store the URL as the activity's lastBadHtml. Any other code is
    // dropped.
    if (i == -3 || i == -1) {
      audio_112063.lastBadHtml = s;
    }
    // Either way the lookup has ended: the progress dialog gives way to the error toast.
    Audio112063.resetTrackInfo(audio_112063);
    new TrackInfoErrorRunnable(audio_112063).run();
  }
  
  final Audio112063 audio_112063;
}
