/*
 * Handles the track-info result for one track: it clears the screen's old info, fills the
 * track-info fields from the track and the returned details, refreshes the views, then removes
 * dialog 3 and shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447173TagInfoListener
  implements TrackInfoListener
{
  final Audio447173 activity;
  final AudioItem track;

  Audio447173TagInfoListener(Audio447173 activity, AudioItem track)
  {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.track.title;
    // Null details leave artist, album and year as empty strings, not null.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    // Views are refreshed before the dialog is prepared and shown.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
