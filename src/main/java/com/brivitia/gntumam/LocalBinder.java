package com.brivitia.gntumam;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound client gets the service itself.
 */
public class LocalBinder<T> extends Binder
{
	/**
	 * A direct reference, usable only by clients in the same process.
	 */
	private final T service;

	LocalBinder(final T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
