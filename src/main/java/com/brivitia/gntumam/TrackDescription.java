package com.brivitia.gntumam;

/**
 * What a SHOUTcast server tells of the song it is playing.
 */
final class TrackDescription {
    
    /**
     * Everything after the sixth comma of the 7.html body, so it may itself hold commas.
     */
    final String songTitle;
    
    TrackDescription(final String songTitle) {
        this.songTitle = songTitle;
    }
}
