/*
 * Handles a track info lookup for one AudioItem: on success it opens the activity's track info
 * dialog for that item, and on errors with status -3 or -1 it keeps the returned HTML in
 * lastBadHtml.
 */
package com.brivitia.gntumam;

final class AudioLoadCallback implements TrackInfoFetcher.TrackLoadCallback {
    
    final Audio605893 owner;
    
    final AudioItem item;
    
    AudioLoadCallback(final Audio605893 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackDescription trackDescription) {
        owner.showTrackInfoDialog(this.item, trackDescription);
    }
    
    @Override
    public final void onTrackError(final String html, final int statusCode) {
        
        if ((statusCode == -3) || (statusCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
