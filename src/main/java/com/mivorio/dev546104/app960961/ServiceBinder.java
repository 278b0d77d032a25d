/*
 * A Binder that carries a weak reference to a service, for binding within the process.
 */
package com.mivorio.dev546104.app960961;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the screens that bind it. The reference is weak, so a bound screen
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every reader must check for null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
