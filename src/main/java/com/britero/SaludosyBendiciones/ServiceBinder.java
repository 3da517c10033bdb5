package com.britero.SaludosyBendiciones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The reference is weak, so the binder does not keep the service alive. Clients must
        // expect get() to return null.
        this.serviceReference = new WeakReference<>(service);
    }
}
