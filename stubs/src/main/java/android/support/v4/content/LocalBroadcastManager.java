/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry reachable
 * here serves. It keeps only the members the app calls: broadcasts go to each registered receiver
 * whose IntentFilter matches, delivered on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(final Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(final Context context) {
        final Context application = context.getApplicationContext();
        // Unlike the library, which makes one instance per process and keeps it, this stub
        // replaces the instance, and with it every registered receiver, when a different
        // application context asks.
        if ((instance == null) || (instance.context != application)) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(final BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < receivers.size(); i++) {
                if (filters.get(i).match(intent.getAction(),
                        intent.resolveTypeIfNeeded(context.getContentResolver()), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(receivers.get(i));
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final BroadcastReceiver receiver : targets) {
                    receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
