/*
 * Fills the owner's track info fields from the loaded tag details and shows dialog 2 after
 * removing dialog 3. A null result leaves artist, album and year blank.
 */
package com.bramelio.lagump3letralirik;

final class Audio454406TagInfoListener implements TrackInfoListener {
   final Audio454406 owner;
   final AudioItem item;

   Audio454406TagInfoListener(final Audio454406 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      owner.removeDialog(3);
      // Cleared before the new values are assigned, so no fields from an earlier track remain.
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      if (details != null) {
         owner.trackInfoArtist = details.artist;
         owner.trackInfoAlbum = details.album;
         owner.trackInfoYear = details.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      // Left blank on this path, even when tag details are present.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
   }
}
