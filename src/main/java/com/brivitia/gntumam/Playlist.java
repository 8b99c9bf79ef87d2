/*
 * Immutable playlist value, plus two helpers that produce or store one. PlaylistLoader reads a
 * JSON object from an app-private file into its own fields, which the Playlist(PlaylistLoader)
 * constructor then copies, or writes a given playlist's fields to that file. PlaylistBuilder
 * collects tracks from parallel arrays and builds a playlist stamped with its creation time. Both
 * helpers keep a volatile state that another thread can set to CANCELLED, which stops work between
 * tracks.
 */
package com.brivitia.gntumam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its tracks and where playback stands in them. Playlists are read and written by
 * {@link PlaylistLoader} and put together by {@link PlaylistBuilder}.
 */
final class Playlist {
    
    final String id;
    
    final String title;
    
    /**
     * Milliseconds since the epoch: the builder's creation time, or the saved value when loaded.
     */
    final long timestamp;
    
    final int trackIndex;
    
    final long trackPosition;
    
    final int repeatMode;
    
    final List<AudioItem> tracks;
    
    /**
     * Takes the loader's fields as they stand, so it should follow a load that reached DONE; after
     * a cancelled load the tracks are only those read so far.
     */
    Playlist(final PlaylistLoader loader) {
        this(loader.id, loader.title, loader.timestamp, loader.trackIndex, 
                loader.trackPosition, loader.repeatMode, loader.tracks);
    }
    
    private Playlist(final String id, final String title, final long timestamp, 
            final int trackIndex, final long trackPosition, final int repeatMode, 
            final List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.trackIndex = trackIndex;
        this.trackPosition = trackPosition;
        this.repeatMode = repeatMode;
        // Tracks are copied and wrapped read-only, so later changes to a loader's or builder's
        // list do not reach the playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }
    
    /**
     * Reads a playlist from the app's private file of a given name, or writes one to it.
     */
    static final class PlaylistLoader {
        
        enum LoaderState {
            INITIALIZING,
            LOADING,
            SAVING,
            DONE,
            CANCELLED,
            FAILED
        }
        
        /**
         * Volatile so that a CANCELLED set by another thread is seen between tracks.
         */
        volatile LoaderState state = LoaderState.INITIALIZING;
        
        long timestamp;
        
        /**
         * The playlist to save; null for a loader made to load.
         */
        private final Playlist playlist;
        
        private String id;
        
        private String title;
        
        private int trackIndex;
        
        private long trackPosition;
        
        private int repeatMode;
        
        private final List<AudioItem> tracks = new ArrayList<>();
        
        PlaylistLoader() {
            this.playlist = null;
        }
        
        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }
        
        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
        
        void load(final Context context, final String filename) throws IOException {
            // A loader already cancelled reads nothing and keeps its state.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty file gives "", which JSONObject rejects, so it fails like malformed
                // JSON.
                final JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                id = json.getString("id");
                title = json.getString("title");
                timestamp = json.getLong("timestamp");
                trackIndex = json.getInt("trackIndex");
                trackPosition = json.getLong("trackPosition");
                repeatMode = json.getInt("repeatMode");
                // Every key is required; a missing one throws JSONException and the load fails.
                final JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    // Checked before each track; returning here keeps CANCELLED and the tracks
                    // read so far.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(track.getString("file"), track.getString("title"), 
                            track.getString("description"), track.getString("type")));
                }
            }
            catch (final JSONException je) {
                // FAILED is set before rethrowing; an IOException from opening or reading the file
                // leaves the state at LOADING.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, je);
            }
            // A cancel that arrives after the last track is kept rather than overwritten by DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }
        
        void save(final Context context, final String filename) throws IOException {
            // Requires a loader made with a playlist; cancellation is not checked while saving.
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray array = new JSONArray();
                // Tracks are written in list order, with the same four keys that load reads.
                for (final AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id)
                    .put("title", playlist.title).put("timestamp", playlist.timestamp)
                    .put("trackIndex", playlist.trackIndex)
                    .put("trackPosition", playlist.trackPosition)
                    .put("repeatMode", playlist.repeatMode).put("tracks", array);
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (final JSONException je) {
                state = LoaderState.FAILED;
                throw new IOException("Unwritable playlist " + filename, je);
            }
            // Reached only when writing succeeds; a failed write leaves SAVING.
            state = LoaderState.DONE;
        }
    }
    
    /**
     * Puts a playlist together from its settings and tracks.
     */
    static final class PlaylistBuilder {
        
        enum ExpanderState {
            INITIALIZING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }
        
        /**
         * Moves from INITIALIZING to EXPANDING to EXPANDED; CANCELLED is final, because advance
         * never leaves it.
         */
        volatile ExpanderState state = ExpanderState.INITIALIZING;
        
        /**
         * Set at construction; trackIndex, trackPosition and repeatMode may be set before build.
         */
        long timestamp = System.currentTimeMillis();
        
        int trackIndex;
        
        long trackPosition;
        
        int repeatMode;
        
        private final String id;
        
        private final String title;
        
        private final List<AudioItem> tracks = new ArrayList<>();
        
        PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }
        
        /**
         * The arrays are parallel: entry i of each forms track i, so none may be shorter than
         * files.
         */
        PlaylistBuilder addTracks(final String[] files, final String[] titles, 
                final String[] descriptions, final String[] trackTypes) {
            advance(ExpanderState.EXPANDING);
            // Stops early once cancelled and keeps the tracks added so far. Example: three files
            // with a cancel after the second leave two tracks.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled builder stays CANCELLED, since advance skips the change.
            advance(ExpanderState.EXPANDED);
            return this;
        }
        
        Playlist build() {
            // Builds from whatever tracks are present, even after a cancel; each build copies
            // them.
            return new Playlist(id, title, timestamp, trackIndex, trackPosition, repeatMode, tracks);
        }
        
        /**
         * Synchronized with advance, so a cancel is never overwritten by an advance running at the
         * same time.
         */
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }
        
        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
        
        private synchronized void advance(final ExpanderState next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }
}
