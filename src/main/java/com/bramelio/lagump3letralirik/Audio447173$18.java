package com.bramelio.lagump3letralirik;

final class Audio447173$18
  implements Runnable
{
  final Audio447173 this$0;
  final AudioItem val$track;

  Audio447173$18(Audio447173 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    // Same fields as the metadata callback with no details, but here prepareTrackInfoDialog() runs before the
    // fields are assigned.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
