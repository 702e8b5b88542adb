/*
 * Saves itself in a static field during onCreate; instance() returns null until then.
 */
package com.pelvorix.android.permmgrservice.service;

import android.app.Application;

public class PMApplication extends Application {
	private static PMApplication instance = null;

	public static PMApplication instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
