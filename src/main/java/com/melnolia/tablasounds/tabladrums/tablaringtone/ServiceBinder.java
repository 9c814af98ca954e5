/*
 * Lets a client that binds to a service get that service object back from the binder passed to
 * onBind.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.os.Binder;

/**
 * Hands a bound client the service that returned it from onBind.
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
