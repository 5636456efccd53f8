/*
 * Wraps one service object in a Binder so that a client in the same process can fetch it through
 * getService.
 */
package com.jallefen.djtariksissemongko;

import android.os.Binder;

/**
 * Returned from onBind, so a client bound in the same process gets the service itself.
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
