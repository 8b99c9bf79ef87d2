/*
 * Drives TrackInfoFetcher against local HTTP servers from ServiceHost and checks how failures
 * reach the callback: fetch gives false, plus an error code and the page where one was read.
 */
package com.brivitia.gntumam;

import static com.brivitia.gntumam.ServiceHost.serve;
import static com.brivitia.gntumam.ServiceHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class TrackInfoFetcherTest {

    /**
     * Written only by onTrackError and never reset, so each assertion reads what the latest error
     * callback passed.
     */
    private String html;

    private int statusCode;

    private final TrackInfoFetcher.TrackLoadCallback callback = new TrackInfoFetcher.TrackLoadCallback() {
        @Override
        public void onTrackInfo(final TrackDescription trackDescription) {
            statusCode = 200;
        }

        @Override
        public void onTrackError(final String page, final int code) {
            html = page;
            statusCode = code;
        }
    };

    /**
     * Only /7.html is served, while the fetcher gets the /stream address of the same server;
     * stop(0) in finally frees the port even if fetch throws.
     */
    private boolean fetch(final int status, final String page) throws Exception {
        final HttpServer server = serve("/7.html", status, "text/html", page.getBytes("UTF-8"));
        try {
            return new TrackInfoFetcher(url(server, "/stream")).fetch(callback);
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void errorsTellWhatWentWrong() throws Exception {
        assertFalse(fetch(200, "<body>3,0,5,100,1,128,Old song</body>"));
        assertEquals(-3, statusCode);
        assertEquals("<body>3,0,5,100,1,128,Old song</body>", html);

        assertFalse(fetch(503, "busy"));
        assertEquals(503, statusCode);

        final HttpServer stopped = serve("/7.html", 200, "text/html", "x".getBytes("UTF-8"));
        // Stopped before the fetch, so nothing serves its port any more.
        stopped.stop(0);
        assertFalse(new TrackInfoFetcher(url(stopped, "/")).fetch(callback));
        assertEquals(-2, statusCode);
        // html is not cleared between cases, so this checks the page passed by this latest error
        // callback.
        assertNull(html);
    }
}
