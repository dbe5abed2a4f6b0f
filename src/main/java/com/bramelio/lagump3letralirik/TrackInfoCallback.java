package com.bramelio.lagump3letralirik;

/**
 * Fills the track info fields from a track info lookup and shows the
 * track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio447114 audio;
	final AudioItem item;

	TrackInfoCallback(Audio447114 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
		// A null lookup still shows the dialog, with blank artist, album and year.
		if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        // Fields and views are filled, and the dialog prepared, before it is shown.
        audio.showDialog(2);
	}
}
