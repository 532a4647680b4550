// Stand-in for the SmartBeat crash-reporting SDK (com.smrtbeat.SmartBeat): the one call the app
// makes, as a no-op.
package com.smrtbeat;

import android.app.Application;

public final class SmartBeat {

	private SmartBeat() {
	}

	public static void initAndStartSession(Application application, String apiKey) {
	}
}
