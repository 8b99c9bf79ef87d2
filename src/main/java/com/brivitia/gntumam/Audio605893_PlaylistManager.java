/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * outcome goes out as a local broadcast and as a status name kept in private SharedPreferences,
 * which the static helpers read so other components can poll progress. LOAD reads a file into a
 * Playlist and stores it in the static currentPlaylist. EXPAND appends tracks from string-array
 * resources to that playlist and can save the result, and SAVE writes currentPlaylist to a file,
 * so both depend on an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread by setting volatile flags that the worker checks between
 * steps.
 */
package com.brivitia.gntumam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService used to run time-intensive playlist file-related tasks.
 * When constructing Intents and using the
 * supporting methods in this class, {@link android.content.Context} parameters 
 * can be any {@link android.content.ContextWrapper}.
 * 
 * Actions supported:
 * <li>{@link #PLAYLIST_MANAGER_ACTION_LOAD}</li>
 * <li>{@link #PLAYLIST_MANAGER_ACTION_EXPAND}</li>
 * <li>{@link #PLAYLIST_MANAGER_ACTION_SAVE}</li>
 * <li>{@link #PLAYLIST_MANAGER_ACTION_CANCEL}</li>
 * 
 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_ERROR}</li>
 */
public class Audio605893_PlaylistManager extends IntentService {
    
    /* ******** IntentService Actions ******** */
    
    public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com." +
        "brivitia.gntumam.Audio605893.PlaylistManager.action.LOAD";
    
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com." +
        "brivitia.gntumam.Audio605893.PlaylistManager.action.EXPAND";
    
    public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com." +
        "brivitia.gntumam.Audio605893.PlaylistManager.action.SAVE";
    
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com." +
        "brivitia.gntumam.Audio605893.PlaylistManager.action.CANCEL";
    
    /* ******** Broadcast Actions ******** */
    
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com." +
    "brivitia.gntumam.Audio605893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com." +
    "brivitia.gntumam.Audio605893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when LOAD ends without a playlist and without being cancelled; its STATUS extra gives
     * the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com." +
    "brivitia.gntumam.Audio605893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com." +
    "brivitia.gntumam.Audio605893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent for empty load filenames, cancelled loads or expands, failed expands and failed saves;
     * receivers tell these apart by the STATUS extra.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com." +
    "brivitia.gntumam.Audio605893.PlaylistManager.broadcast.ERROR";
    
    /* ******** Intent.Extra Keys ******** */
    
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com." +
        "brivitia.gntumam.PlaylistManager.extra.FILENAME";
    
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist, because that check
     * runs only when the max age is above zero.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com." +
        "brivitia.gntumam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com." +
        "brivitia.gntumam.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com." +
        "brivitia.gntumam.PlaylistManager.extra.STATUS";
    
    /**
     * Saving after an expand also needs a FILENAME extra that is not the empty string.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com." +
        "brivitia.gntumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com." +
        "brivitia.gntumam.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com." +
        "brivitia.gntumam.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com." +
        "brivitia.gntumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com." +
        "brivitia.gntumam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /* ******** Constants ******** */
    
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.brivitia.gntumam.Audio605893.PlaylistManager";
    
    /**
     * Used only when a LOAD intent has no max-age extra; intents built by createLoadIntent always
     * carry 0 instead.
     */
    public static final long DEFAULT_MAX_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    /* ******** Instance Variables ******** */
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy cancel it by
     * writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Set only by a CANCEL intent and never cleared, so each later LOAD or EXPAND handled by this
     * service instance is reported as cancelled unless it fails earlier.
     */
    private volatile boolean cancelled;
    
    /**
     * Builder of the current expand; calling cancel() on it is how CANCEL and onDestroy stop an
     * expansion.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    private LocalBroadcastManager broadcastManager;
    
    /* ******** Static Instance Variables ******** */
    
    private static Playlist currentPlaylist;
    
    /* ******** Static Methods ******** */
    
    /**
     * @return an Intent configured to load a playlist. Send this Intent
     * using {@link android.content.Context#startService(Intent)}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The max age of 0 means a playlist loaded through this intent is never rejected as stale.
        final Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, 
                context, Audio605893_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFS_NAME + '.';
    }
    
    /**
     * @return the current status of playlist management. If no status
     * has been stored yet then {@link PlaylistStatus#UNKNOWN}
     * is returned.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.
        getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the value that setStatus committed, so it works from any component without binding
        // to the service; valueOf throws IllegalArgumentException if the stored text is not a
        // PlaylistStatus name.
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Lets callers replace the playlist that EXPAND and SAVE work on, for example before sending
     * an EXPAND intent.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expand.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /* ******** Constructors and Initialization ******** */
    
    public Audio605893_PlaylistManager() {
        // The name given here labels the IntentService worker thread.
        super("Audio605893_PlaylistManager");
    }
    
    /* ******** IntentService Lifecycle Methods ******** */
    
    @Override
    public void onCreate() {
        // broadcastManager is set here; every broadcast method uses it, and the service lifecycle
        // runs onCreate before any intent is handled.
        super.onCreate();
        
        // Get reference to local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels work that is still in progress when the service ends; loaders that are already
     * FAILED or done are left untouched.
     */
    @Override
    public void onDestroy() {

        // If we're currently saving a playlist don't cancel the loader.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
            if (this.playlistLoader.state == 
                Playlist.PlaylistLoader.LoaderState.INITIALIZING) {
                
                // Cancel a loader that was still initializing
                this.playlistLoader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            else if (this.playlistLoader.state == 
                Playlist.PlaylistLoader.LoaderState.LOADING) {
                
                // Cancel a loader that was in the middle of loading
                this.playlistLoader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only an expander that is still INITIALIZING or EXPANDING is cancelled; a finished one is
        // left as it is.
        if ((this.playlistExpander != null) && 
                ((this.playlistExpander.state == 
                    Playlist.PlaylistBuilder.ExpanderState.INITIALIZING) || 
                (this.playlistExpander.state == 
                    Playlist.PlaylistBuilder.ExpanderState.EXPANDING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        // A cancel request is handled here, before it reaches the queue, so
        // that it stops any loading or expanding that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                
                // The worker reads this flag after loading and again before expanding.
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then applies its own cancellation
                // checks to the loader and expander.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            
            // Get parameters needed to load
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // If the intent has no max-age extra this falls back to one day, but createLoadIntent
            // always sends 0.
            final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 
                    DEFAULT_MAX_AGE_IN_MILLISECS);
            
            // A null or empty filename fails before any loader is created; the error broadcast
            // then carries the empty filename, or no filename at all when it is null.
            if ((filename == null) || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // loadPlaylist returns null for stale, missing, failed or cancelled loads, and records
            // which one in the status.
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a CANCEL that arrived while loading
            // wins even when a playlist was read.
            if ((cancelled) || (playlistLoader != null) && (playlistLoader.isCancelled()) ||
                ((playlistExpander != null) && playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The STATUS extra tells receivers why nothing was loaded.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, 
                        status.name());
                notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else {
                if (playlist != null) {
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, 
                            filename);
                    playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, 
                            playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            
            // Get parameters needed to expand
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND extends whatever playlist LOAD, EXPAND or setCurrentPlaylist stored last; if
            // there is none, it has nothing to extend.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing resource id extra defaults to ID_NULL, which is not a valid resource id,
            // so getStringArray would throw.
            final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, Resources.ID_NULL);
            final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, Resources.ID_NULL);
            final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
            final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // A null filename passes this test, so the save is still attempted and savePlaylist
            // then reports ERROR_SAVING.
            final boolean save = (!"".equals(filename)) && 
                intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // If the "cancelled" flag is already set don't expand
            Playlist expandedPlaylist = null;
            // A CANCEL handled before this intent stops the expand before any resources are read.
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The new builder keeps the playlist's id and title and copies its timestamp,
                    // track index, track position and repeat mode, so only the track list changes
                    // when the four arrays are appended.
                    this.playlistExpander = new Playlist.PlaylistBuilder(
                            playlist.id, playlist.title);
                    if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        // Get settings from what's already in the playlist
                        this.playlistExpander.timestamp = 
                            playlist.timestamp;
                        this.playlistExpander.trackIndex = 
                            playlist.trackIndex;
                        this.playlistExpander.trackPosition = 
                            playlist.trackPosition;
                        this.playlistExpander.repeatMode = 
                            playlist.repeatMode;
                        // addTracks returns the builder, so build() gives the new playlist; if the
                        // expander was cancelled in the meantime, the check below discards the
                        // result.
                        expandedPlaylist = this.playlistExpander.
                            addTracks(files, titles, 
                                    descriptions, trackTypes)
                            .build();
                    }
                }
            }
            
            // If it was cancelled while expanding we will not save.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            
            if (expandedPlaylist != null) {
                // EXPANDED is set before the optional save, so a save then replaces it with SAVED
                // or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                
                // Let the audio service know about the expanded playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                // Broadcast expanded playlist
                if (expandedPlaylist != null) {
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist now points at the expanded playlist, and a later SAVE writes
                    // that one.
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, 
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // Save what was expanded
                if (save) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                // Reached when resources are null or the builder produced no playlist.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            
            // Get parameters needed to save
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            
            // If there is no current playlist or no filename, savePlaylist reports ERROR_SAVING
            // instead of writing.
            this.savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            
            // Check onStartCommand() for cancel implementation
        }
    }
    
    /* ******** Playlist Methods ******** */
    
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        // Reads the file through a new PlaylistLoader kept in playlistLoader so CANCEL can reach
        // it. A Playlist is returned only when the load was neither cancelled nor FAILED and is
        // fresh enough; every other outcome returns null, and for all but cancellation the reason
        // is written to the status.
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Fresh Playlist
                final long startTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && 
                    (this.playlistLoader.state != 
                    Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    
                    // Still fresh?
                    final long age = startTime - this.playlistLoader.timestamp;
                    // Example: a load started at 1,000,000 ms with a file timestamp of 900,000
                    // gives an age of 100,000, which is fresh under the one-day default
                    // (86,400,000) but stale for a max age of 50,000; a timestamp later than the
                    // start gives a negative age and is also stale.
                    if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
                        
                        // Stale
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // STALE, FRESH and the listener call are set only on these paths; a cancelled
                    // load leaves the status at LOADING until the caller sets CANCELLED_LOADING.
                    playlist = new Playlist(this.playlistLoader);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent checks for cancellation
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                // Otherwise the load was cancelled or failed
                else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because every path through the try returns.
            this.setStatus(playlistStatus);
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && 
                (filename != null) && (!"".equals(filename))) {
            
            this.setStatus(PlaylistStatus.SAVING);
            // The save loader replaces playlistLoader, which is why onDestroy leaves the loader
            // alone while the status is SAVING, so a save in progress is not marked cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                // SAVED is committed before the broadcast, so receivers that call getStatus
                // already see it.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException ioe) {
                // After an IOException, control falls through to the error path below.
                ioe.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /* ******** Status Methods ******** */
    
    private void setStatus(final PlaylistStatus status) {
        // The field feeds this instance's broadcasts and the preference feeds getStatus callers;
        // commit writes synchronously, so the new value can be read as soon as this returns.
        this.status = status;
        writeStatusPref("STATUS", status);
    }
    
    private void writeStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /* ******** Broadcast Methods ******** */
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status at the time of the call; filename and playlist
        // id are added only when they are non-null.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
