// Stand-in for the support library's LocalBroadcastManager: in-process receivers, matched by their
// IntentFilter and called on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    // One manager per application.
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Replaces the instance when the application context changes; the library's manager keeps
        // its first instance for the life of the process.
        if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(Pair.create(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Iterator<Pair<BroadcastReceiver, IntentFilter>> i = registrations.iterator(); i.hasNext(); ) {
                if (i.next().first == receiver) i.remove();
            }
        }
    }

    // Returns whether any receiver matched. Each matching receiver gets the intent once, later, on
    // the main looper, unless it has been unregistered by then.
    public boolean sendBroadcast(final Intent intent) {
        // A set, so a receiver registered more than once gets the intent once; the library
        // delivers it once for each matching registration.
        final Set<BroadcastReceiver> targets = new LinkedHashSet<>();
        String type = intent.resolveTypeIfNeeded(context.getContentResolver());
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> r : registrations) {
                if (r.second.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) targets.add(r.first);
            }
        }
        if (targets.isEmpty()) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    if (isRegistered(receiver)) receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> r : registrations) {
                if (r.first == receiver) return true;
            }
            return false;
        }
    }
}
