/*
 * An Android Handler, optionally bound to a given Looper, that holds its context object only
 * weakly, so the handler alone never keeps it from being garbage collected.
 */
package com.dallania.config;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class WeakHandler<T> extends Handler {
	protected WeakReference<T> reference;

	public WeakHandler(Looper looper, T context) {
		super(looper);
		reference = new WeakReference<T>(context);
	}

	public WeakHandler(T context) {
		reference = new WeakReference<T>(context);
	}
}
