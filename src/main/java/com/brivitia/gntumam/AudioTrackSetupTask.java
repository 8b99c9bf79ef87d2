/*
 * Fills the activity's track info fields from one AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then replaces dialog 3 with dialog 2. Unlike AudioMetadataCallback, it calls
 * prepareTrackInfo before setting the fields.
 */
package com.brivitia.gntumam;

final class AudioTrackSetupTask implements Runnable {
    
    final Audio605893 owner;
    
    final AudioItem item;
    
    AudioTrackSetupTask(final Audio605893 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        
        // Finish
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.prepareTrackInfo();
        
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
