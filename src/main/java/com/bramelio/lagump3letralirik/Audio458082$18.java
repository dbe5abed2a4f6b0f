package com.bramelio.lagump3letralirik;

final class Audio458082$18 implements Runnable {
    final Audio458082 outer;
    final AudioItem item;
    
    Audio458082$18(Audio458082 audio, AudioItem item) {
        outer = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio458082.resetTrackInfo(outer);
        // Here prepareTrackInfo runs before the fields are filled, unlike the listener that has
        // track info. Only the title and description come from the item.
        Audio458082.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio458082.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
