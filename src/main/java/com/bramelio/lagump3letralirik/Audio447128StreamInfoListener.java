/*
 * Load callback bound to one item of an Audio447128 screen: a successful load hands that item and
 * its info to showTrackInfo, while a failure can only touch lastBadHtml.
 */
package com.bramelio.lagump3letralirik;

final class Audio447128StreamInfoListener implements TrackInfoLoader.LoadCallback {
    final Audio447128 owner;
    final AudioItem item;

    Audio447128StreamInfoListener(Audio447128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadFailed(String html, int result) {
        // Only results -3 and -1 keep the HTML. Other codes leave lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }
}
