/*
 * Fills the activity's track info fields for one AudioItem when its metadata arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the metadata, or become empty strings when it is null, and shoutcast is always
 * cleared.
 */
package com.brivitia.gntumam;

final class AudioMetadataCallback implements MetadataCallback {
    
    final Audio605893 owner;
    
    final AudioItem item;
    
    AudioMetadataCallback(final Audio605893 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        
        owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
