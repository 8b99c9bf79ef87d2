package com.brivitia.gntumam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The artist, album and year of an audio file.
 */
final class TrackMetadata {
    
    /**
     * Each of these is null when the source has no such tag.
     */
    final String artist;
    
    final String album;
    
    final String year;
    
    TrackMetadata(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
    
    /**
     * Reads the metadata of a local file (an absolute path) or of a URL; blocks, so call it off
     * the main thread.
     * @return the metadata, or null when none could be read.
     */
    static TrackMetadata read(final String source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An absolute path goes to the file overload. Anything else is opened as a URI with no
            // extra headers.
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            }
            else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), 
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), 
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (final RuntimeException re) {
            // A source the retriever cannot open throws a runtime exception, which is reported as
            // null.
            return null;
        }
        finally {
            try {
                // Release runs on every path, the null return included.
                retriever.release();
            }
            catch (final IOException ioe) {
                // nothing more to free
            }
        }
    }
}
