package com.bramelio.lagump3letralirik;

final class Audio458082TrackInfoFailure implements Runnable {
    final Audio458082 outer;
    final AudioItem item;
    
    Audio458082TrackInfoFailure(Audio458082 audio, AudioItem item) {
        outer = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the listener that has
        // track info. Only the title and description come from the item.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
