/*
 * A track-info callback that copies the item's title and description, and the artist, album and
 * year from details, onto fields of owner. When details is null, those three fields are left
 * blank. It then removes dialog 3, refreshes the views and shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio447128TagInfoListener implements TrackInfoListener {
    final Audio447128 owner;
    final AudioItem item;

    Audio447128TagInfoListener(Audio447128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        owner.removeDialog(3);
        // Clearing first means any field not assigned below, such as the Shoutcast text, starts
        // empty.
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog so the refresh sees the dialog as showing.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
