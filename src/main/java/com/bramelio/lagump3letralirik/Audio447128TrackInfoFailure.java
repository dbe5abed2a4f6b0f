/*
 * Runnable bound to one item that closes dialog 3 and opens dialog 2 filled from that item alone.
 */
package com.bramelio.lagump3letralirik;

final class Audio447128TrackInfoFailure implements Runnable {
    final Audio447128 owner;
    final AudioItem item;

    Audio447128TrackInfoFailure(Audio447128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's own title and description; every other field is
        // blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the tag listener
        // calls it after updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog(2), so the screen already counts the dialog as showing.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
