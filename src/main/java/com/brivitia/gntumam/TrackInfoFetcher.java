package com.brivitia.gntumam;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches what a SHOUTcast server is playing from its /7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class TrackInfoFetcher {
    
    interface TrackLoadCallback {
        
        void onTrackInfo(TrackDescription trackDescription);
        
        /**
         * @param html the page, or null when none came.
         * @param statusCode -1 when the page is not in the 7.html form, -2 when no page came,
         * -3 when the stream is down, else the HTTP status.
         */
        void onTrackError(String html, int statusCode);
    }
    
    private final String streamUrl;
    
    TrackInfoFetcher(final String streamUrl) {
        this.streamUrl = streamUrl;
    }
    
    /**
     * Fetches the page and hands the result to the callback; blocks, so call it off the main
     * thread.
     * @return true when the callback was given the track info, false after an error.
     */
    boolean fetch(final TrackLoadCallback callback) {
        String html = null;
        int statusCode = -2;
        try {
            final URL stream = new URL(streamUrl);
            // Same scheme, host and port as the stream, but with path /7.html. A port of -1 from
            // the stream URL keeps the protocol's default.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), 
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // the server answers a client that is not a browser with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                statusCode = connection.getResponseCode();
                // An error status still yields its body when the server sent one, so the callback
                // can show it.
                final InputStream in = (statusCode == HttpURLConnection.HTTP_OK) 
                    ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    // The \A delimiter makes next() return the whole stream at once. An empty body
                    // gives no token, hence the empty string.
                    final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    html = scanner.hasNext() ? scanner.next() : "";
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (final IOException ioe) {
            // A failure after the status was read still reports -2, since no usable page came.
            statusCode = -2;
        }
        if ((html == null) || (statusCode != HttpURLConnection.HTTP_OK)) {
            callback.onTrackError(html, statusCode);
            return false;
        }
        // Cuts everything up to <body> and from </body> on, in any case and across lines. A page
        // without these tags is kept whole.
        final String body = html.replaceAll("(?is).*<body>|</body>.*", "").trim();
        // Six numeric fields, each followed by a comma, must lead. The title may be anything, even
        // empty.
        if (!body.matches("(?s)(\\d+,){6}.*")) {
            callback.onTrackError(html, -1);
            return false;
        }
        // A limit of 7 keeps commas inside the title: "1,1,5,100,1,128,Band - Song, Part 2" gives
        // fields[6] = "Band - Song, Part 2".
        final String[] fields = body.split(",", 7);
        // fields[1] is STREAMSTATUS, and 0 means the stream is down.
        if ("0".equals(fields[1])) {
            callback.onTrackError(html, -3);
            return false;
        }
        callback.onTrackInfo(new TrackDescription(fields[6]));
        return true;
    }
}
