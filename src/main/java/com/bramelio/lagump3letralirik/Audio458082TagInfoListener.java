/*
 * Fills Audio458082's track info when tag details arrive. It removes dialog 3 and clears the old
 * info. It takes the title and description from the item, and the artist, album and year from the
 * details, which are empty strings when the details are null. It then refreshes the views and
 * shows dialog 2.
 */
package com.bramelio.lagump3letralirik;

final class Audio458082TagInfoListener implements TrackInfoListener{
    final Audio458082 outer;
    final AudioItem item;
    
    Audio458082TagInfoListener (Audio458082 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
