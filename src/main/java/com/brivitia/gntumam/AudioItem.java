package com.brivitia.gntumam;

/**
 * One track of a playlist. Its file is the track's URL, which is also its key in the audio cache.
 */
final class AudioItem {
    
    /**
     * The URL is both what gets fetched and the audio cache key. type ("shoutcast", "audio")
     * selects how the list screen handles the track.
     */
    final String file;
    
    final String title;
    
    final String description;
    
    final String type;
    
    AudioItem(final String file, final String title, final String description, final String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
