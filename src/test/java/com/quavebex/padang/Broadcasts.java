/*
 * Collects the app's local broadcasts for chosen actions into a list and drains the main looper so
 * queued deliveries arrive. Tests call record before acting, then idle, then read the list.
 */
package com.quavebex.padang;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, as a receiver of the app would.
 */
final class Broadcasts {
    private Broadcasts() {
    }

    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter must list every category an intent carries, so the default category keeps
        // intents that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list stays empty until the main looper runs the pending deliveries.
        return received;
    }

    static void idle() {
        // Runs every task queued on the main looper, including local broadcast deliveries and
        // layout passes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
