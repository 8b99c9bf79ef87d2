/*
 * Drives the Audio605893 list activity end to end under Robolectric. It covers building and saving
 * the playlist on a first run and loading it on a later one, starting a download on a long click,
 * and showing track info for plain audio, streams and SHOUTcast servers. Each test starts with no
 * current playlist and an empty cache entry, with one AudioCacheService bound through the shadow
 * application. ServiceHost.settle or settleUntil waits for background work before any assertion.
 */
package com.brivitia.gntumam;

import static com.brivitia.gntumam.ServiceHost.app;
import static com.brivitia.gntumam.ServiceHost.serve;
import static com.brivitia.gntumam.ServiceHost.settle;
import static com.brivitia.gntumam.ServiceHost.settleUntil;
import static com.brivitia.gntumam.ServiceHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio605893Test {

    private AudioCacheService cacheService;

    @Before
    public void setUp() {
        // The current playlist and the cache map are held statically, so both are cleared here to
        // keep one test's state out of the next.
        Audio605893_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(Audio605893.CACHE_FILENAME, null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering this binder makes every bindService call for AudioCacheService from the
        // activity reach this one instance, whose currentFilename the tests then read.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
    }

    private static Audio605893 start() throws Exception {
        final Audio605893 activity = Robolectric.buildActivity(Audio605893.class).setup().get();
        settle();
        return activity;
    }

    private static void assertTitles(final Audio605893 activity) {
        final ListAdapter adapter = activity.getListAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("Morning", adapter.getItem(0));
        assertEquals("Live stream", adapter.getItem(3));
    }

    /** Clicks a track and waits until the track-info dialog or the error toast shows. */
    private static void showInfo(final Audio605893 activity, final int position) throws Exception {
        activity.onListItemClick(null, null, position, position);
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either a shown track-info dialog or an error toast ends the wait, so a failing
                // fetch is waited for as well as a good one.
                return activity.showingTrackInfo || (ShadowToast.getLatestToast() != null);
            }
        });
        // Resetting the flag makes the next showInfo call wait for its own click instead of
        // returning at once on the old value.
        activity.showingTrackInfo = false;
    }

    private static void assertInfo(final Audio605893 activity, final String text) {
        // The test expects no dialog with id 3, dialog 2 showing, and the text built from the
        // track's fields.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        assertEquals(text, activity.trackInfoView.getText().toString());
    }

    @Test
    public void aFirstRunBuildsAndSavesThePlaylistAndALaterOneLoadsIt() throws Exception {
        final Audio605893 first = start();
        assertTitles(first);
        assertTrue(app().getFileStreamPath(Audio605893.PLAYLIST_FILENAME).exists());
        assertEquals(Audio605893.CACHE_FILENAME, cacheService.currentFilename);

        // A long press on the first row must start FileDownloader with that track's URL in the
        // FROM_URI extra.
        first.getListView().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        final Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("http://localhost:8000/audio/morning.mp3",
                download.getStringExtra("com.brivitia.gntumam.extra.FROM_URI"));

        // With the static playlist cleared, the second start can get its titles only by loading
        // the file the first run saved, and it leaves the status FRESH.
        Audio605893_PlaylistManager.setCurrentPlaylist(null);
        assertTitles(start());
        assertEquals(PlaylistStatus.FRESH, Audio605893_PlaylistManager.getStatus(app()));
    }

    @Test
    public void audioAndStreamTracksShowTheirInfo() throws Exception {
        final Audio605893 activity = start();
        // The shadow retriever matches data by source and header map, so the key is the URL with
        // an empty map, the same form TrackMetadata.read passes to setDataSource for a URL.
        final DataSource source = DataSource.toDataSource("http://localhost:8000/audio/morning.mp3",
                new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        showInfo(activity, 0);
        // For an audio track the text joins title, artist, album, year and description, one per
        // line.
        assertInfo(activity, "Morning\nBand\nAlbum\n1999\nA morning recording");

        showInfo(activity, 3);
        // A plain stream track shows only its title and description.
        assertInfo(activity, "Live stream\nA plain stream");
    }

    @Test
    public void shoutcastTracksShowTheSongOrTellOfABadPage() throws Exception {
        // The song holds a comma, but the body is split into at most seven fields, so everything
        // after the sixth comma stays one title; the second field, 1, marks the stream as up.
        final HttpServer good = serve("/7.html", 200, "text/html",
                "<html><body>1,1,5,100,1,128,Band - Song, Part 2</body></html>".getBytes("UTF-8"));
        final HttpServer bad = serve("/7.html", 200, "text/html", "<html>busy</html>".getBytes("UTF-8"));
        try {
            final Audio605893 activity = start();
            // The ;stream path of the second track does not matter, because the fetcher keeps only
            // protocol, host and port and asks for /7.html.
            Audio605893_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("s", "S")
                    .addTracks(new String[] {url(good, "/"), url(bad, "/;stream")},
                            new String[] {"Radio", "Other"}, new String[] {"On air", "Off"},
                            new String[] {"shoutcast", "shoutcast"}).build());
            showInfo(activity, 0);
            assertInfo(activity, "Radio\nBand - Song, Part 2\nOn air");

            showInfo(activity, 1);
            // The busy page lacks the six leading number fields, so the fetch fails: the page is
            // kept in lastBadHtml and a toast shows instead of a dialog.
            assertEquals("<html>busy</html>", activity.lastBadHtml);
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(app().getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        }
        finally {
            // Both servers are stopped in finally, so their ports are freed even when an assertion
            // fails.
            good.stop(0);
            bad.stop(0);
        }
    }
}
