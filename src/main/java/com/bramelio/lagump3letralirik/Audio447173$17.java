package com.bramelio.lagump3letralirik;

final class Audio447173$17
  implements TrackInfoListener
{
  final Audio447173 this$0;
  final AudioItem val$track;

  Audio447173$17(Audio447173 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$track.title;
    // Without details, artist, album and year are set to empty strings rather than null. The
    // fields are always assigned before dialog 2 is shown.
    if (details != null)
    {
      this.this$0.trackInfoArtist = details.artist;
      this.this$0.trackInfoAlbum = details.album;
      this.this$0.trackInfoYear = details.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, whatever details contains.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
