/*
 * Stands in for the Android host in Robolectric tests. bind builds a service, registers its binder
 * with the shadow application and records its class name in the static set. runStartedServices
 * then drains the shadow's queue of started intents, skipping the action-less ones for recorded
 * classes, and gives each of the rest to run. run drives one fresh instance through its start
 * commands, then idles its new loopers and the main looper. bind must come before the app binds,
 * because the binder is only found once it is registered.
 */
package com.briradex.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Does the Android host's part under Robolectric, where started and bound services do not run by
 * themselves: it creates the services that the app binds, runs the services that it starts (an
 * IntentService's worker looper included), and delivers the local broadcasts on the main looper.
 * It does no more: what the app does with them is its own code.
 */
final class Host
{
    /**
     * Robolectric lists a bind intent among the started ones; the host knows it was a bind.
     */
    private static final Set<String> bound = new HashSet<>();

    private Host()
    {
    }

    /**
     * Creates the service, and hands its binder to whoever binds it.
     */
    static <T extends Service> T bind(Class<T> serviceClass)
    {
        // The intent only supplies the component name that the shadow keys the binder by.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // The recorded name is what lets runStartedServices tell a bind intent from a real start.
        bound.add(serviceClass.getName());
        return service;
    }

    /**
     * Runs every started service intent, in order, until none is left, and returns the services
     * that ran them.
     */
    static List<Service> runStartedServices()
    {
        List<Service> services = new ArrayList<>();
        // Work posted to the main looper, such as an activity's startService calls, must run
        // before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, and services started while run
        // idles the main looper join the queue, so the loop ends only when nothing new was
        // started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // An intent with an action always runs; an action-less intent for a class passed to
            // bind is taken as its bind and skipped.
            if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName()))
            {
                services.add(run(intent));
            }
        }
        return services;
    }

    /**
     * Starts one instance of the first intent's service with each intent in turn, waits until its
     * worker (if any) has handled them, delivers the broadcasts and destroys it.
     */
    static Service run(Intent... intents)
    {
        try
        {
            Class<? extends Service> cls =
                Class.forName(intents[0].getComponent().getClassName()).asSubclass(Service.class);
            // The snapshot makes the loopers created by this service's onCreate stand out
            // afterwards.
            Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intents[0]).create();
            for (int i = 0; i < intents.length; i++)
            {
                // Start ids count up from 1, one per intent, with no flags.
                controller.withIntent(intents[i]).startCommand(0, i + 1);
            }
            // An IntentService handles its intents on a worker looper it made in onCreate.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers()))
            {
                if (!before.contains(looper) && looper != Looper.getMainLooper())
                {
                    shadowOf(looper).idle();
                }
            }
            // Idling the main looper after the workers delivers the broadcasts they posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Destroying only after the work is done keeps onDestroy from cutting the queued
            // intents short.
            controller.destroy();
            return controller.get();
        }
        catch (ClassNotFoundException e)
        {
            // A component class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }
}
