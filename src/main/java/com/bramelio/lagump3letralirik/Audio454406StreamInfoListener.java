package com.bramelio.lagump3letralirik;

/**
 * Success passes the info on to showTrackInfo. On failure, only codes -3 and -1 store the error
 * text.
 */
final class Audio454406StreamInfoListener implements TrackInfoLoader.LoadCallback {
   final Audio454406 owner;
   final AudioItem item;

   Audio454406StreamInfoListener(final Audio454406 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      owner.showTrackInfo(item, info);
   }

   @Override
   public final void onLoadFailed(String error, int i) {
      // error codes -3 and -1 keep the returned text
      if (i == -3 || i == -1) {
         // The error text is kept in lastBadHtml, and other codes discard it.
         owner.lastBadHtml = error;
      }
   }
}
