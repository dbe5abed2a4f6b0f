package com.bramelio.lagump3letralirik;

/**
 * Fallback with no details. Only the title and description are filled, and the other fields are
 * cleared.
 */
final class Audio454406$18 implements Runnable {
   final Audio454406 owner;
   final AudioItem item;

   Audio454406$18(final Audio454406 owner, final AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Audio454406.access$5300(owner);
      Audio454406.access$5500(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio454406.access$5100(owner);
      owner.showingTrackInfo = true;
      // Dialog 2 is shown after the fields are set.
      owner.showDialog(2);
   }
}
