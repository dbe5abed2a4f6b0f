package com.bramelio.lagump3letralirik;

/**
 * A Runnable to show a track's basic info from an AudioItem object.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio447114 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio447114 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike Audio447114TrackInfoCallback, the dialog is prepared before the fields are set. Only title
        // and description come from the item.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
