/*
 * Handles a finished track-info lookup. It closes the progress dialog and fills the owner's fields
 * from the item and from the received info, refreshes the views and then shows the track-info
 * dialog.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final AudioItem audioItem;

  TrackInfoLoadedListener(Audio112063 audio, AudioItem item) {
    owner = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    owner.removeDialog(Audio112063.DIALOG_GETTING_TRACK_INFO);
    Audio112063.resetTrackInfo(owner);
    owner.trackInfoTitle = audioItem.title;
    // A null result gives the same blank artist, album and year as the fallback runnable, while
    // the title and description still come from the item.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    Audio112063.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Audio112063.prepareTrackInfoDialog(owner);
    owner.showDialog(Audio112063.DIALOG_TRACK_INFO);
  }
  
  final Audio112063 owner;
}
