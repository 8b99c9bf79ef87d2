/*
 * Tests the playlist manager intent service through its actions: expanding a playlist from
 * resource arrays and saving it, loading it back, refusing bad input, and cancelling. Each intent
 * runs through ServiceHost.run and settle, and the test then reads the broadcasts captured by
 * listen and the status stored in shared preferences. assertLast checks that the broadcast status
 * and the stored status agree. The static current playlist is shared by the manager, the tests and
 * AudioService, so setUp clears it.
 */
package com.brivitia.gntumam;

import static com.brivitia.gntumam.Audio605893_PlaylistManager.*;
import static com.brivitia.gntumam.ServiceHost.app;
import static com.brivitia.gntumam.ServiceHost.listen;
import static com.brivitia.gntumam.ServiceHost.run;
import static com.brivitia.gntumam.ServiceHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio605893_PlaylistManagerTest {

    private List<Intent> received;

    @Before
    public void setUp() {
        setCurrentPlaylist(null);
        // Only these five actions are captured, in the order they are sent, so last() is the
        // newest manager broadcast of these kinds.
        received = listen(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED,
                PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED,
                PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED,
                PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED, PLAYLIST_MANAGER_BROADCAST_ERROR);
    }

    private static Intent intent(final String action, final String filename) {
        // The explicit component sends the intent to the manager. The filename may be null or
        // empty to reach the error paths.
        return new Intent(action, null, app(), Audio605893_PlaylistManager.class)
            .putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    }

    private static Intent expand(final String filename) {
        // The four resource ids give parallel arrays of files, titles, descriptions and track
        // types. The flag asks for a save right after expanding, so one run ends with EXPANDED
        // followed by SAVED.
        return intent(PLAYLIST_MANAGER_ACTION_EXPAND, filename)
            .putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Expands a playlist with these settings and saves it to filename. */
    private static Playlist expandAndSave(final String filename, final long timestamp) throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        // These non-default values let the load test check that timestamp, track index, position
        // and repeat mode survive a save and a load.
        builder.timestamp = timestamp;
        builder.trackIndex = 2;
        builder.trackPosition = 3000L;
        builder.repeatMode = 1;
        setCurrentPlaylist(builder.build());
        run(expand(filename));
        settle();
        return getCurrentPlaylist();
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private void assertLast(final String action, final String status) {
        assertEquals(action, last().getAction());
        assertEquals(status, last().getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS));
        // The broadcast status and the stored status must be the same name, and valueOf also fails
        // the test on a name that is no PlaylistStatus constant.
        assertEquals(PlaylistStatus.valueOf(status), getStatus(app()));
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        final Playlist expanded = expandAndSave("list.json", System.currentTimeMillis());
        assertEquals(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals("p1", received.get(0).getStringExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID));
        assertEquals(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED, last().getAction());
        // Expanding installs the playlist in AudioService as the very same object the manager
        // holds as current.
        assertSame(expanded, AudioService.playlist);
        assertEquals(4, expanded.tracks.size());
        // Track 2 comes from the third entry of each resource array.
        assertEquals("Radio", expanded.tracks.get(2).title);
        assertEquals("shoutcast", expanded.tracks.get(2).type);
        assertEquals(3000L, expanded.trackPosition);

        // Clearing the current playlist first ensures the fields checked below come from the file
        // and not from memory.
        setCurrentPlaylist(null);
        run(createLoadIntent(app(), "list.json"));
        settle();
        assertEquals(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("p1", last().getStringExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app()));
        final Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Mine", loaded.title);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(2, loaded.trackIndex);
        assertEquals(3000L, loaded.trackPosition);
        assertEquals(1, loaded.repeatMode);
        assertEquals(4, loaded.tracks.size());
        assertEquals("http://localhost:8000/live", loaded.tracks.get(3).file);
        assertEquals("A plain stream", loaded.tracks.get(3).description);
        assertEquals("stream", loaded.tracks.get(3).type);
    }

    @Test
    public void loadTellsWhyNoPlaylistCame() throws Exception {
        // The file is saved with a timestamp a minute old, so a max age of 1000 ms marks it STALE
        // and nothing is loaded.
        expandAndSave("old.json", System.currentTimeMillis() - 60000L);
        run(intent(PLAYLIST_MANAGER_ACTION_LOAD, "old.json")
                .putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 1000L));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, "STALE");

        run(intent(PLAYLIST_MANAGER_ACTION_LOAD, "missing.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND");
        // The NOT_LOADED broadcast names the file it looked for.
        assertEquals("missing.json", last().getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));

        try (FileOutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Text that is not a playlist gives ERROR_LOADING through the NOT_LOADED broadcast. An
        // empty filename below gives the same status through the ERROR broadcast instead.
        run(intent(PLAYLIST_MANAGER_ACTION_LOAD, "bad.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, "ERROR_LOADING");

        run(intent(PLAYLIST_MANAGER_ACTION_LOAD, ""));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "ERROR_LOADING");
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // With no current playlist there is nothing to expand, so the result is ERROR_EXPANDING.
        run(expand("x.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "ERROR_EXPANDING");

        run(intent(PLAYLIST_MANAGER_ACTION_SAVE, "x.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "ERROR_SAVING");

        setCurrentPlaylist(new Playlist.PlaylistBuilder("p2", "Other").build());
        // A null filename is refused even when a playlist is present; the save after it, with a
        // name, succeeds.
        run(intent(PLAYLIST_MANAGER_ACTION_SAVE, null));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "ERROR_SAVING");

        run(intent(PLAYLIST_MANAGER_ACTION_SAVE, "x.json"));
        settle();
        assertEquals(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED, last().getAction());
        assertEquals(PlaylistStatus.SAVED, getStatus(app()));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        final Audio605893_PlaylistManager manager = Robolectric
            .buildIntentService(Audio605893_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, while the later intents call onHandleIntent
        // directly on the same instance, bypassing the queue. The test expects the cancel to stay
        // in effect for both of them.
        manager.onStartCommand(intent(PLAYLIST_MANAGER_ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(createLoadIntent(app(), "list.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "CANCELLED_LOADING");

        setCurrentPlaylist(new Playlist.PlaylistBuilder("p3", "Third").build());
        manager.onHandleIntent(expand("list.json"));
        settle();
        assertLast(PLAYLIST_MANAGER_BROADCAST_ERROR, "CANCELLED_EXPANDING");
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // The manager keeps its status as a constant name under the STATUS key of this preferences
        // file; an absent key reads as UNKNOWN.
        final android.content.SharedPreferences prefs = app()
            .getSharedPreferences("com.brivitia.gntumam.Audio605893.PlaylistManager", Context.MODE_PRIVATE);
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app()));
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading, saving and expanding at once; LOADING counts only as
        // loading; SAVING counts as saving; FRESH counts as none of them.
        assertTrue(isLoading(app()) && isSaving(app()) && isExpanding(app()));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoading(app()) && !isSaving(app()) && !isExpanding(app()));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(!isLoading(app()) && isSaving(app()));
        prefs.edit().putString("STATUS", "FRESH").commit();
        assertFalse(isLoading(app()) || isSaving(app()));
    }
}
