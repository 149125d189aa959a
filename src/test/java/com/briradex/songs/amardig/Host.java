package com.briradex.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part under Robolectric, where started and bound services do not run by
 * themselves: it creates the services that the app binds, runs the services that it starts (an
 * IntentService's worker included), and delivers what they post to the main thread, as the system
 * would. It does no more: what the app does with them is its own code.
 */
final class Host
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Creates the service now, and hands its binder to whoever binds it.
     */
    <T extends Service> T bind(Class<T> serviceClass)
    {
        Intent intent = new Intent(application, serviceClass);
        T service = serviceClass.cast(controller(serviceClass.getName()).get());
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Runs each service intent that the app started, until none is left, delivering the main
     * thread's messages between them. A service that stopped itself is destroyed.
     */
    void run()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controller(name);
            controller.withIntent(intent).startCommand(0, ++startId);
            idleWorkers();
            if (shadowOf(controller.get()).isStoppedBySelf())
            {
                controller.destroy();
                services.remove(name);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until every worker thread's looper has handled what it was given.
     */
    static void idleWorkers()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name)
    {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            try
            {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
