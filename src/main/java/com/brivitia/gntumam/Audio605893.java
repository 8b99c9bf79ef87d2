/*
 * Runs the playlist screen. On creation it registers for the playlist manager's local broadcasts,
 * asks that service to load the saved playlist, and binds the audio cache service. A loaded or
 * expanded broadcast refills the list with the current playlist's track titles. A not-loaded
 * broadcast sets an empty playlist and requests an expansion from resource arrays. Clicks look up
 * the track at the clicked position in the manager's current playlist, so list positions and track
 * indices must stay in step. The track-info lines live in six string fields, which
 * refreshTrackInfoText joins into one shared TextView.
 */
package com.brivitia.gntumam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the playlist's tracks, shows a track's info on a click and downloads
 * or deletes its cached copy on a long click.
 */
public class Audio605893 extends ListActivity {
    
    /**
     * Private file the playlist manager is asked to load from, and to save to after expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    
    /**
     * Cache file the audio cache service is switched to each time the bind connects.
     */
    static final String CACHE_FILENAME = "audio_cache.json";
    
    String lastBadHtml;
    
    /**
     * The six trackInfo fields are the lines of the track-info text, joined in declaration order
     * with empty ones skipped; they start empty, not null.
     */
    String trackInfoTitle = "";
    
    String trackInfoArtist = "";
    
    String trackInfoAlbum = "";
    
    String trackInfoYear = "";
    
    String trackInfoShoutcast = "";
    
    String trackInfoDescription = "";
    
    /**
     * Dialog id 2 is built only while this is true; otherwise onCreateDialog falls through to the
     * superclass.
     */
    boolean showingTrackInfo;
    
    /**
     * Created on first use by prepareTrackInfo and reused by later dialogs; refreshTrackInfoText
     * and clearTrackInfoViews do nothing while it is null.
     */
    TextView trackInfoView;
    
    /**
     * Set when the bind connects and cleared on disconnect; each use checks it for null, since
     * clicks can arrive before the connection.
     */
    private AudioCacheService cacheService;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Handles the three actions registered in onCreate; local broadcasts are delivered on the main
     * thread, so touching the adapter here is allowed.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio605893_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(
                    intent.getAction())) {
                // No playlist yet: build it from the app's arrays and save it
                Audio605893_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                        "default", getString(R.string.app_name)).build());
                // The expand request names four parallel resource arrays (files, titles,
                // descriptions, track types) and asks for the result to be saved to
                // PLAYLIST_FILENAME, so a later start can load it.
                final Intent expand = new Intent(
                        Audio605893_PlaylistManager.PLAYLIST_MANAGER_ACTION_EXPAND, null, 
                        Audio605893.this, Audio605893_PlaylistManager.class);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 
                        R.array.playlist_files);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 
                        R.array.playlist_titles);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 
                        R.array.playlist_descriptions);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 
                        R.array.playlist_track_types);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, 
                        PLAYLIST_FILENAME);
                expand.putExtra(Audio605893_PlaylistManager.PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, 
                        true);
                startService(expand);
                // The adapter is left alone, because the playlist just set has no tracks.
                return;
            }
            // Every other action rebuilds the adapter from the current playlist, so list position
            // i shows track i, which both click handlers rely on.
            final List<String> titles = new ArrayList<>();
            for (final AudioItem item : Audio605893_PlaylistManager.getCurrentPlaylist().tracks) {
                titles.add(item.title);
            }
            setListAdapter(new ArrayAdapter<>(Audio605893.this, 
                    android.R.layout.simple_list_item_1, titles));
        }
    };
    
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast holds only if AudioCacheService's onBind returns a LocalBinder wrapping the
            // service itself.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(CACHE_FILENAME, true);
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // While null, long clicks go unconsumed and track sources fall back to the URL.
            cacheService = null;
        }
    };
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter(
                Audio605893_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio605893_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio605893_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        // Lets broadcasts that carry the default category match, since every category an intent
        // carries must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the result broadcast cannot arrive
        // unheard.
        startService(Audio605893_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes the
        // bind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, 
                    final int position, final long id) {
                // Returning false while unbound leaves the long click unconsumed.
                if (cacheService == null) {
                    return false;
                }
                final String key = Audio605893_PlaylistManager.getCurrentPlaylist().tracks
                    .get(position).file;
                // A long click toggles the cached copy: a cached track's copy is deleted, and any
                // other track is downloaded, keyed by its URL.
                if (cacheService.isCached(key)) {
                    cacheService.deleteCache(key);
                }
                else {
                    cacheService.download(key);
                }
                return true;
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, before the superclass tears down.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, 
            final long id) {
        final AudioItem item = Audio605893_PlaylistManager.getCurrentPlaylist().tracks.get(position);
        // Dialog 3 is the loading progress, shown before any fetch starts.
        showDialog(3);
        // Each branch is chosen by track type. A shoutcast track fetches its info on a worker
        // thread, and an audio track reads file metadata on a worker thread. Any other type goes
        // straight to a UI task.
        if ("shoutcast".equals(item.type)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A false fetch result posts the error task back to the UI thread.
                    if (!new TrackInfoFetcher(item.file).fetch(
                            new AudioLoadCallback(Audio605893.this, item))) {
                        runOnUiThread(new TrackInfoErrorTask(Audio605893.this));
                    }
                }
            }).start();
        }
        else if ("audio".equals(item.type)) {
            // Reads the cached copy when the service is bound and holds one, else the track URL;
            // this is decided on the main thread before the worker starts.
            final String source = ((cacheService != null) && cacheService.isCached(item.file)) 
                ? cacheService.getItemPath(item.file) : item.file;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Metadata is read off the main thread and handed to the callback back on it.
                    final TrackMetadata metadata = TrackMetadata.read(source);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AudioMetadataCallback(Audio605893.this, item)
                                .onMetadataLoaded(metadata);
                        }
                    });
                }
            }).start();
        }
        else {
            // Called from the main thread, runOnUiThread runs the task at once rather than
            // queueing it.
            runOnUiThread(new AudioTrackSetupTask(this, item));
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are created once per id and reused by later showDialog calls.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if ((id == 2) && showingTrackInfo) {
            // The view is filled before the dialog wraps it.
            prepareTrackInfo();
            return new AlertDialog.Builder(this).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * Shows a SHOUTcast track's info, with the song the server plays; may be called off the
     * main thread.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackDescription description) {
        // The metadata callback runs with null metadata, then the shoutcast line is set and the
        // view redrawn, all on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AudioMetadataCallback(Audio605893.this, item).onMetadataLoaded(null);
                trackInfoShoutcast = description.songTitle;
                refreshTrackInfoText();
            }
        });
    }
    
    void clearTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.setText("");
        }
    }
    
    void refreshTrackInfoText() {
        if (trackInfoView == null) {
            return;
        }
        final List<String> lines = new ArrayList<>();
        // Example: title "Song", empty artist and album, year "1999", and no other lines give
        // "Song\n1999".
        for (final String text : new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, 
                trackInfoYear, trackInfoShoutcast, trackInfoDescription}) {
            if (!TextUtils.isEmpty(text)) {
                lines.add(text);
            }
        }
        trackInfoView.setText(TextUtils.join("\n", lines));
    }
    
    void prepareTrackInfo() {
        // Created once; every later dialog reuses the same view.
        if (trackInfoView == null) {
            trackInfoView = new TextView(this);
        }
        refreshTrackInfoText();
    }
}
