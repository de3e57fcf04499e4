/*
 * Holds a reference to a service object, so a client bound in the same process can call it
 * directly.
 */
package com.quavebex.padang;

import android.os.Binder;

/**
 * Returned by onBind; a client in this process gets the bound service through getService.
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
