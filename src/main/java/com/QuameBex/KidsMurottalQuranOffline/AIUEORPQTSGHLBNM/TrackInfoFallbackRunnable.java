package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Shows dialog 2 with only the item's title and description, the same result as
 * TrackInfoLoadedListener given null tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  final AudioItem audioItem;

  TrackInfoFallbackRunnable(Audio112063 audio, AudioItem item) {
    audio_112063 = audio;
    audioItem = item;
  }
  
  @Override
  public final void run() {
    audio_112063.removeDialog(3);
    Audio112063.resetTrackInfo(audio_112063);
    // Here the dialog is prepared before the fields are filled, the reverse of
    // TrackInfoLoadedListener.
    Audio112063.prepareTrackInfoDialog(audio_112063);
    audio_112063.trackInfoTitle = audioItem.title;
    audio_112063.trackInfoArtist = "";
    audio_112063.trackInfoAlbum = "";
    audio_112063.trackInfoYear = "";
    audio_112063.trackInfoShoutcast = "";
    audio_112063.trackInfoDescription = audioItem.description;
    Audio112063.updateTrackInfoViews(audio_112063);
    audio_112063.showingTrackInfo = true;
    audio_112063.showDialog(2);
  }
  
  private final Audio112063 audio_112063;
}
