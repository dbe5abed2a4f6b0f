package com.bramelio.lagump3letralirik;

/**
 * Probe callback bound to one item; a successful load shows that item's track info.
 */
final class Audio458082$16
    implements ProbeTask.ResultListener {
    final Audio458082 outer;
    final AudioItem item;
    
    Audio458082$16(Audio458082 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadedTrack loadedtrack) {
        Audio458082.showTrackInfo(outer, item, loadedtrack);
    }
    
    @Override
    public final void onFailure(String fileName, int i) {
        // Only failure codes -3 and -1 record the file name; other codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = fileName;
        }
    }
}
