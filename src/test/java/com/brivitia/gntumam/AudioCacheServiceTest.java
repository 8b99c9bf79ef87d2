/*
 * Tests AudioCacheService and its AudioCacheMap through binder calls, intents and broadcasts. It
 * covers downloads from a local HTTP server, saving and loading cache files, switching and merging
 * maps, state broadcasts, and eviction past the default size. setUp binds a fresh service to
 * current.json and clears the captured broadcasts, so each test sees only what it causes. tearDown
 * stops the server and drops the static cache entries for the file names used. Tests wait with
 * settle or settleUntil because downloads, saves and loads finish later.
 */
package com.brivitia.gntumam;

import static com.brivitia.gntumam.ServiceHost.app;
import static com.brivitia.gntumam.ServiceHost.listen;
import static com.brivitia.gntumam.ServiceHost.run;
import static com.brivitia.gntumam.ServiceHost.serve;
import static com.brivitia.gntumam.ServiceHost.settle;
import static com.brivitia.gntumam.ServiceHost.settleUntil;
import static com.brivitia.gntumam.ServiceHost.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every extra name the service reads or sends starts with this prefix.
     */
    private static final String EXTRA = "com.brivitia.gntumam.extra.";

    /**
     * Action and broadcast names are built by appending to this prefix, as in CACHE +
     * "broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.brivitia.gntumam.AudioCache.";

    /**
     * These bytes are not real audio; the download test serves them as audio/mpeg and expects them
     * back unchanged.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private List<Intent> received;

    private AudioCacheService service;

    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        received = listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
        // The binder from onBind is cast to LocalBinder so tests can call the service directly;
        // the cast is unchecked, hence the suppression.
        service = ((LocalBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class)
                .create().get().onBind(null)).getService();
        // The switch's own broadcasts are cleared right after the settle, so they never count in a
        // test.
        service.switchCache("current.json", true);
        settle();
        received.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // putCache with null drops each static entry, so a map from one test is not found by the
        // next.
        for (final String name : new String[] {"current.json", "other.json", "missing.json"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    private Intent last(final String action) {
        Intent found = null;
        for (final Intent intent : received) {
            // Scanning the whole list and keeping each match returns the newest broadcast of that
            // action, or null when none came.
            found = (CACHE + "broadcast." + action).equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private Callable<Boolean> receivedBroadcast(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last(action) != null;
            }
        };
    }

    private static void write(final String filename, final String key) throws IOException {
        // Writes a cache file holding one cached entry for key, stored as saved.mp3, for the load
        // tests to read.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemFilename(key, "saved.mp3");
        map.setCached(key, true);
        map.write(app(), filename);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesIt() throws Exception {
        server = serve("/a.mp3", 200, "audio/mpeg", AUDIO);
        final String key = url(server, "/a.mp3");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0,
                new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The AUTOPLAY flag and its PendingIntent ask for the "play" broadcast once the download
        // is done. The foreground notification must already be up when onStartCommand returns.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        settle();

        // The item's file lies inside the cache directory and holds exactly the served bytes.
        assertTrue(service.getItemPath(key).startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download is written to current.json, as the SAVED broadcast also shows.
        assertTrue(AudioCacheMap.read(app(), "current.json").isCached(key));
        assertNotNull(last("SAVED"));

        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // Right after a download was saved, ONLY_IF_CHANGED finds nothing new and starts no
        // service.
        assertNull(shadowOf(app()).peekNextStartedService());
        service.saveCache("current.json");
        // The sleep puts at least two milliseconds between the explicit save and the state change,
        // so the change comes later by the clock.
        Thread.sleep(2);
        service.setItemState(key, CacheItem.CacheState.DOWNLOADED);
        settle();
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // After the change, the same intent starts a service to save the cache.
        assertNotNull(shadowOf(app()).peekNextStartedService());
        settle();

        // A second download of a cached key still returns true. It only sends ALREADY_IN_CACHE
        // with the existing path and stops the foreground again.
        assertTrue(service.download(key));
        settle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(service.getItemPath(key),
                last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 3);
        // The file and the cached flag are checked only after the DELETED broadcast has arrived.
        settleUntil(receivedBroadcast("DELETED"));
        assertFalse(new File(service.getItemPath(key)).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsNoDownload() throws Exception {
        // The page is served with status 200 but as text/html, and the second context answers 404
        // with no body; both must end as an ERROR item.
        server = serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        server.createContext("/gone.mp3").setHandler(new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(final com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        for (final String key : new String[] {url(server, "/page.mp3"), url(server, "/gone.mp3")}) {
            received.clear();
            // download returns true for these keys as well; the failure comes later as an ERROR
            // broadcast naming the key in FILE, with a message.
            assertTrue(service.download(key));
            settle();
            assertEquals(key, last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
            assertFalse(service.isCached(key));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        server = serve("/b.ogg", 200, "audio/ogg", AUDIO);
        final String key = url(server, "/b.ogg");
        // The download starts for current.json, and the cache switches to other.json before it
        // finishes. The result must still land in current.json, not in the map now in use.
        assertTrue(service.download(key));
        service.switchCache("other.json", false);
        settle();
        assertFalse(service.hasItem(key));
        assertTrue(AudioCacheMap.read(app(), "current.json").isCached(key));
        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadingACacheFileSwitchesOrMergesIt() throws Exception {
        // After the switch loads other.json, its entry "there" is cached in the service.
        write("other.json", "there");
        service.switchCache("other.json", true);
        settle();
        assertEquals("other.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("there"));

        write("old.json", "older");
        // MERGE_AND_DELETE merges old.json into the current map and deletes the file, so the wait
        // ends when the file is gone.
        run(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app().getFileStreamPath("old.json").exists();
            }
        });
        assertTrue(service.isCached("older") && service.isCached("there"));
        // Once deleted, the file is reported as not found.
        assertTrue(AudioCacheService.wasNotFound(app(), "old.json"));

        received.clear();
        // A missing file gives an ERROR broadcast whose FILE extra is empty.
        service.switchCache("missing.json", true);
        settle();
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void binderQueriesAndSettersWorkOnTheCurrentMap() {
        // The four setters create and update item k in turn. Only the two state changes send
        // STATUS_CHANGE: QUEUED first, then DOWNLOADING.
        service.setItemSize("k", 10);
        service.setItemState("k", CacheItem.CacheState.QUEUED);
        service.setItemStateAndSize("k", 20, CacheItem.CacheState.DOWNLOADING);
        // The flag setter marks k cached, which isCached then reads.
        service.setItemFlag("k", true);
        assertTrue(service.hasItem("k") && service.isCached("k") && !service.hasItem("j"));
        assertEquals(20, service.getItem("k").size);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem("k").state);
        // No filename was set for k, so its name is the empty string.
        assertEquals("", service.getItemName("k"));
        // Idling the main looper delivers the queued broadcasts before they are counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(2, received.size());
        assertEquals("QUEUED", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", received.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theEldestItemsFileGoesPastCapacity() throws Exception {
        final File directory = new File(service.getCacheDirectory());
        final File stuck = new File(directory, "stuck");
        // The stuck item's path is a directory with a file inside, and the test expects deleting
        // it to fail with unable_to_delete_file.
        assertTrue(new File(stuck, "inside").mkdirs());
        assertTrue(new File(directory, "eldest.mp3").createNewFile());
        // Setting these filenames first makes stuck and eldest the two oldest entries, ahead of
        // every key added below.
        service.cache.setItemFilename("stuck", "stuck");
        service.cache.setItemFilename("eldest", "eldest.mp3");
        // Adding default-size new keys brings the count to default size plus two, so both oldest
        // entries go. The stuck one goes with an ERROR; the eldest goes with a DELETED broadcast
        // and its file removed.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("key" + i, i);
        }
        settle();
        assertFalse(service.hasItem("stuck") || service.hasItem("eldest"));
        assertEquals(app().getString(R.string.unable_to_delete_file, stuck.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(new File(directory, "eldest.mp3").getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(directory, "eldest.mp3").exists());
    }

    @Test
    public void mergeTakesCachedEntriesAndNamesKeepTheExtension() {
        // Both maps are built with the same arguments; other is merged into mine below.
        final AudioCacheMap mine = new AudioCacheMap(10, null);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        mine.setItemFilename("a", "mine.mp3");
        other.setItemFilename("a", "theirs.mp3");
        other.setCached("a", true);
        other.setItemFilename("b", "b.mp3");
        mine.setCached("c", true);
        other.setItemFilename("c", "c.mp3");
        // Entry a is cached in other, so its name replaces mine's. Entry b exists only in other
        // and is added. Entry c is cached in mine but not in other, so mine's empty name stays.
        mine.merge(other);
        assertEquals("theirs.mp3", mine.getItemName("a"));
        assertEquals("b.mp3", mine.getItemName("b"));
        assertEquals("", mine.getItemName("c"));
        // createFilename keeps the .mp3 extension and gives different names to URLs whose paths
        // differ before the same last segment.
        final String name = mine.createFilename("http://h/x/song.mp3");
        assertTrue(name.endsWith(".mp3") && !name.equals(mine.createFilename("http://h/y/song.mp3")));
    }
}
