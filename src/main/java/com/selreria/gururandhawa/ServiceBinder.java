package com.selreria.gururandhawa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
