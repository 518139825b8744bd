package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder a bound service hands its clients; they reach the service through serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder( T service) {
		serviceRef = new WeakReference<>( service);
	}
}
