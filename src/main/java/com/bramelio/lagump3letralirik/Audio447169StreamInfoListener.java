/*
 * Load callback bound to one item of an Audio447169 screen; a successful load hands that item and
 * the loaded info to displayTrackInfo, while failures can only touch lastBadHtml.
 */
package com.bramelio.lagump3letralirik;

final class Audio447169StreamInfoListener implements TrackInfoLoader.LoadCallback {
   final AudioItem item;
   final Audio447169 activity;

   Audio447169StreamInfoListener(Audio447169 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo track) {
      activity.displayTrackInfo(this.item, track);
   }

   @Override
   public final void onLoadFailed(String html, int code) {
      // Only failure codes -3 and -1 keep the returned HTML; other codes are ignored.
      if(code == -3 || code == -1) {
         activity.lastBadHtml = html;
      }

   }
}
