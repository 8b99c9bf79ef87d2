package com.brivitia.gntumam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Does for the tests what the Android host does and Robolectric only records: runs the services
 * that were started and the work posted to the main thread. Also catches local broadcasts and
 * serves HTTP on 127.0.0.1.
 */
final class ServiceHost {

    private ServiceHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs one start intent of an IntentService in a new instance of it. Robolectric records a
     * bind as a start too: a bound service is the test's own, so others are passed over.
     */
    static void run(final Intent intent) throws ClassNotFoundException {
        // The intent must name a component; the class must be on the test classpath, or
        // ClassNotFoundException stops the settle.
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        // Any other started service is taken off the queue without running.
        if (IntentService.class.isAssignableFrom(type)) {
            // A new instance per intent, so nothing kept in the service's fields carries over to
            // the next intent.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                .create().handleIntent().destroy();
        }
    }

    /**
     * Runs the main looper's work and each started service, until neither has work left. The
     * clock moves on a millisecond each round, as time passes for a real host.
     */
    static void settle() throws ClassNotFoundException {
        Intent intent;
        do {
            // idleFor moves the clock, unlike idle, so work posted with a short delay comes due;
            // work posted by this round may start services that the same round then runs.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
            // Taking the intent removes it from the queue, so each start runs once; null ends the
            // loop even if later delayed work is still queued.
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                run(intent);
            }
        } while (intent != null);
    }

    /** Settles until done answers true, waiting for background threads for up to ten seconds. */
    static void settleUntil(final Callable<Boolean> done) throws Exception {
        // Wall time, since background threads run outside the Robolectric clock.
        final long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time to finish and post their results.
            Thread.sleep(10);
            settle();
        }
    }

    /** @return the list that the local broadcasts of these actions are added to. */
    static List<Intent> listen(final String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Delivery runs on the main looper, so the list fills only when settle idles it.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Serves one answer at path on 127.0.0.1, on a free port. */
    static HttpServer serve(final String path, final int status, final String type,
            final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by prefix, so any path under path gets this answer; other paths get 404.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // An empty body gives length 0, which sends it chunked rather than with a fixed
                // length.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(final HttpServer server, final String path) {
        // The port is read from the bound address, since the system chose it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
