package com.privinex.selene;

import com.privinex.selene.db.DB;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's application for every test (found by its name): each test is a new process with
 * a new data directory, so the database singleton of the one before is dropped first.
 */
public class TestSeleneApplication extends SeleneApplication {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(DB.class, "instance", null);
		super.onCreate();
	}
}
