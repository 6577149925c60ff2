/*
 * Wraps the given service in a Binder subclass.
 */
package com.zalvolor.refaatmohmdmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound caller its service. The reference is weak, so a held binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so each use must check for null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
