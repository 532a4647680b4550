/*
 * Runs one HTTP request per call on a new background thread through LinnoUtil.openUrl and reports
 * back through a LinnoRequestGraphListener, either with the response map or with one callback per
 * exception type. The caller's state and GraphListener pass through untouched, and every callback
 * runs on the worker thread, not the caller's.
 */
package com.cf.common.android.push;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class AsyncLinnoRunner {

	/**
	 * Holds only the most recently started thread; each request call replaces it while earlier
	 * threads keep running.
	 */
	private Thread thread;

	public AsyncLinnoRunner() {
	}

	public void request(final String targetUrl, final Bundle parameters,
			final String httpMethod, final String oauthHeader,
			final String filePath, final boolean isGetBinary, final Object state,
			final Linno.GraphListener graphListener,
			final LinnoRequestGraphListener listener) {

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> resp = LinnoUtil.openUrl(targetUrl,
							httpMethod, parameters, filePath,
							isGetBinary, oauthHeader);

					listener.onComplete(resp, state, graphListener);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state, graphListener);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state, graphListener);
				} catch (IOException e) {
					listener.onIOException(e, state, graphListener);
				}
			}
		};

		thread = new Thread(runnable);
		thread.start();
	}

	public interface LinnoRequestGraphListener {
		void onComplete(HashMap<String, Object> resp, Object state,
				Linno.GraphListener graphListener);

		void onIOException(IOException e, Object state,
				Linno.GraphListener graphListener);

		void onFileNotFoundException(FileNotFoundException e, Object state,
				Linno.GraphListener graphListener);

		void onMalformedURLException(MalformedURLException e, Object state,
				Linno.GraphListener graphListener);
	}

}
