package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Shows dialog 2 with only the item's title and description, the same result as
 * TrackInfoLoadedListener given null tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  final AudioItem audioItem;

  TrackInfoFallbackRunnable(Audio112063 audio, AudioItem item) {
    owner = audio;
    audioItem = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio112063.resetTrackInfo(owner);
    // Here the dialog is prepared before the fields are filled, the reverse of
    // TrackInfoLoadedListener.
    Audio112063.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    Audio112063.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  private final Audio112063 owner;
}
