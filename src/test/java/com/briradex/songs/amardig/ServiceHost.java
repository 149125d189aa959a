package com.briradex.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host for the services the app starts, which Robolectric does not run by itself: each
 * started service intent is run through its service, an IntentService's worker looper is waited
 * for, and the local broadcasts are delivered on the main looper.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    // runStartedServices()
    //     Run every started service intent, in order, until none is left, and return the
    //     services that ran them.
    static List<Service> runStartedServices() {
        List<Service> services = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            services.add(run(intent));
        }
        return services;
    }

    // run(intents)
    //     Start one instance of the first intent's service with each intent in turn, wait until
    //     its worker (if any) has handled them, deliver the broadcasts and destroy it.
    static Service run(Intent... intents) {
        try {
            Class<? extends Service> cls =
                Class.forName(intents[0].getComponent().getClassName()).asSubclass(Service.class);
            Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
            ServiceController<? extends Service> controller =
                Robolectric.buildService(cls, intents[0]).create();
            for (int i = 0; i < intents.length; i++) {
                controller.withIntent(intents[i]).startCommand(0, i + 1);
            }
            // An IntentService handles its intents on a worker looper it made in onCreate.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (!before.contains(looper) && looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
