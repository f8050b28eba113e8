/*
 * Keeps a typed reference, so a client casts only the Binder and then calls the service's methods
 * directly.
 */
package com.calvanix.budidaya;

import android.os.Binder;

/**
 * Hands bound clients of the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
