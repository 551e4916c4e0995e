package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Fills the track info fields from the loaded tags and shows dialog 2, after dialog 3 has been
 * removed.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
  final AudioItem audioItem;

  TrackInfoLoadedListener(Audio112063 audio, AudioItem item) {
    audio_112063 = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    audio_112063.removeDialog(3);
    Audio112063.resetTrackInfo(audio_112063);
    audio_112063.trackInfoTitle = audioItem.title;
    // A null result still opens the dialog. The tag fields are set to empty rather than keeping
    // values from the previous track.
    if (trackInfo != null)
    {
      audio_112063.trackInfoArtist = trackInfo.artist;
      audio_112063.trackInfoAlbum = trackInfo.album;
      audio_112063.trackInfoYear = trackInfo.year;
    } else
    {
      audio_112063.trackInfoArtist = "";
      audio_112063.trackInfoAlbum = "";
      audio_112063.trackInfoYear = "";
    }
    audio_112063.trackInfoShoutcast = "";
    audio_112063.trackInfoDescription = audioItem.description;
    Audio112063.updateTrackInfoViews(audio_112063);
    audio_112063.showingTrackInfo = true;
    Audio112063.prepareTrackInfoDialog(audio_112063);
    audio_112063.showDialog(2);
  }
  
  final Audio112063 audio_112063;
}
