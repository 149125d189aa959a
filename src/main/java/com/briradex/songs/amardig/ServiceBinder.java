/*
 * Wraps a service instance in a Binder, so a client in the same process can cast the binder and
 * call getService to reach that instance, typed by S.
 */
package com.briradex.songs.amardig;

import android.os.Binder;

/**
 * The binder a local service hands to its clients, so they reach the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
