/*
 * Passes track info load results on to Audio458082: a loaded track is shown for its item, and on
 * failure codes -3 or -1 the file name is kept in lastBadHtml.
 */
package com.bramelio.lagump3letralirik;

final class Audio458082StreamInfoListener
    implements TrackInfoLoader.LoadCallback {
    final Audio458082 outer;
    final AudioItem item;
    
    Audio458082StreamInfoListener(Audio458082 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo loadedtrack) {
        outer.showTrackInfo(item, loadedtrack);
    }
    
    @Override
    public final void onLoadFailed(String fileName, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = fileName;
        }
    }
}
