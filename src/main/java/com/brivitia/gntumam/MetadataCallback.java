package com.brivitia.gntumam;

/**
 * Receives the result of reading a track's metadata.
 */
interface MetadataCallback {
    
    /**
     * @param metadata the track's metadata, or null when none could be read.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
