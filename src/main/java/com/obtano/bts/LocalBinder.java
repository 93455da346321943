/*
 * Wraps a service in a Binder that hands the service object itself to clients in the same process.
 */
package com.obtano.bts;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound within this process; clients reach the service itself through
 * serviceRef. The reference is weak so a bound client never keeps a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
