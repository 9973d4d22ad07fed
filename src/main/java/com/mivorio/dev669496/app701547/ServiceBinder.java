/*
 * Clients reach the service by calling serviceReference.get() and must check the result for null
 * before using it.
 */
package com.mivorio.dev669496.app701547;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
