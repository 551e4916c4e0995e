/*
 * Wraps a service in a binder that holds it only weakly, so a client keeping the binder does not
 * keep the service alive.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder a local service hands to its clients; serviceRef.get() is the service. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
