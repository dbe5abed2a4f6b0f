/*
 * Fills the activity's track info fields from a lookup result, leaving artist, album and year
 * blank when the result is null, then refreshes the views and shows dialog 2 after removing dialog
 * 3.
 */
package com.bramelio.lagump3letralirik;

/**
 * Fills the track info fields from a track info lookup and shows the
 * track info dialog.
 */
final class Audio447114TrackInfoCallback implements TrackInfoListener {
	final Audio447114 audio;
	final AudioItem item;

	Audio447114TrackInfoCallback(Audio447114 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackDetails info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
		if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared only after every field has been set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
	}
}
