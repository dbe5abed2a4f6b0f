/*
 * Shows the track-info dialog with only the item's title and description when no details could be
 * found. It closes dialog 3, blanks artist, album, year and Shoutcast, refreshes the views and
 * then shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447169TrackInfoFailure implements Runnable {
   final AudioItem item;
   final Audio447169 activity;

   Audio447169TrackInfoFailure(Audio447169 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.clearTrackInfo();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = this.item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
