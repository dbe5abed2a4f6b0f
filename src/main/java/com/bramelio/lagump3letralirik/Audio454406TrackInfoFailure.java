/*
 * Shows track info dialog 2 after removing dialog 3, filled only with the item's title and
 * description; artist, album, year and shoutcast are left blank.
 */
package com.bramelio.lagump3letralirik;

final class Audio454406TrackInfoFailure implements Runnable {
   final Audio454406 owner;
   final AudioItem item;

   Audio454406TrackInfoFailure(final Audio454406 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.clearTrackInfo();
      // Called before the fields are set here, whereas the tag listener calls it after updating
      // the views.
      owner.prepareTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
