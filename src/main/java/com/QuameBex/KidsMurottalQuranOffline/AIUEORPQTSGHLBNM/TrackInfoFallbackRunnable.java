/*
 * Shows the track-info dialog using only the item's own title and description, with the artist,
 * album, year and shoutcast fields blank, once the progress dialog is closed.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackInfoFallbackRunnable implements Runnable {
  final AudioItem audioItem;

  TrackInfoFallbackRunnable(Audio112063 audio, AudioItem item) {
    owner = audio;
    audioItem = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio112063.DIALOG_GETTING_TRACK_INFO);
    Audio112063.resetTrackInfo(owner);
    Audio112063.prepareTrackInfoDialog(owner);
    // These fields are set after prepareTrackInfoDialog and before updateTrackInfoViews, so the
    // views show these values.
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    Audio112063.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(Audio112063.DIALOG_TRACK_INFO);
  }
  
  private final Audio112063 owner;
}
