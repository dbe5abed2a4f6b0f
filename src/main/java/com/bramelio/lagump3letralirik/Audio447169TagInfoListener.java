/*
 * Receives the looked-up details for one AudioItem and shows them in the activity's track-info
 * dialog. It removes dialog 3, resets the fields, sets the title and description from the item and
 * artist, album and year from the details, refreshes the views, and then shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447169TagInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Audio447169 activity;

   Audio447169TagInfoListener(Audio447169 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails trackInfo) {
      activity.removeDialog(3);
      activity.clearTrackInfo();
      activity.trackInfoTitle = this.item.title;
      // With no details, artist, album and year are blanked so that nothing is left over from an
      // earlier track.
      if(trackInfo != null) {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }
}
