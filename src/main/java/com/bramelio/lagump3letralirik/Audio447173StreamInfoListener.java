/*
 * Relays track-info loading results for one track to its activity, pairing each success with that
 * track and keeping the returned HTML on certain failures.
 */
package com.bramelio.lagump3letralirik;

final class Audio447173StreamInfoListener
  implements TrackInfoLoader.LoadCallback
{
  final Audio447173 activity;
  final AudioItem track;

  Audio447173StreamInfoListener(Audio447173 activity, AudioItem track)
  {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.onTrackInfoLoaded(this.track, trackInfo);
  }

  @Override
  public final void onLoadFailed(String html, int code)
  {
    // Any other failure code is ignored, and lastBadHtml keeps its previous value.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
