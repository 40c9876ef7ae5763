/*
 * Lets a bound client reach the service object through serviceRef; get() returns null once the
 * service has been collected.
 */
package com.mivorio.dev28487.app291093;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weakly, so the binder does not keep it alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
