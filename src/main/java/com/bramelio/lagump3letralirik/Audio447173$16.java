package com.bramelio.lagump3letralirik;

final class Audio447173$16
  implements TrackInfoLoader.LoadCallback
{
  final Audio447173 this$0;
  final AudioItem val$track;

  Audio447173$16(Audio447173 activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Passes on the track captured at construction together with the loaded info.
    this.this$0.onTrackInfoLoaded(this.val$track, trackInfo);
  }

  @Override
  public final void onLoadFailed(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes leave it unchanged.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
