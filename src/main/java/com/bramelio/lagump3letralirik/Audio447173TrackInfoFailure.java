package com.bramelio.lagump3letralirik;

final class Audio447173TrackInfoFailure
  implements Runnable
{
  final Audio447173 activity;
  final AudioItem track;

  Audio447173TrackInfoFailure(Audio447173 activity, AudioItem track)
  {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void run()
  {
    // Same fields as the metadata callback with no details, but here prepareTrackInfoDialog() runs before the
    // fields are assigned.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.track.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
