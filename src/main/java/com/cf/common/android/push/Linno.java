/*
 * Process-wide singleton that holds the consumer key, secret and a context, loads cached token
 * values from a private preferences file and sends signed API requests.
 * requestWithNonBlockGraphPath builds the URL from the graph path and an OAuth header, then either
 * calls LinnoUtil.openUrl directly and returns the map, or hands the call to one shared
 * AsyncLinnoRunner that answers through a GraphListener. setBasicInfo has to run before requests
 * or handler creation so the context and keys are set.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public final class Linno {

	private Context context;
	private static final Linno instance = new Linno();
	private String consumerKey = "";
	private String consumerSecret = "";
	private String requestKey = "";
	private String requestSecret = "";
	private String requestExpdate = "";
	private String accessKey = "";
	private String accessSecret = "";
	private String accessExpdate = "";
	private AsyncLinnoRunner asyncRunner;
	private LiApiHandler.LiApiHandlerListener apiListener;
	private String prefsName = "linno";
	private String language = "en";
	private boolean enabled = false;
	private int retryCount = 0;

	public static Linno getInstance() {
		return instance;
	}

	private Linno() {
	}

	/**
	 * Stores the keys and context, then rereads the cached tokens; a second call replaces all
	 * three and rereads the file.
	 */
	public void setBasicInfo(String ckey, String csecret, Context context) {
		consumerKey = ckey;
		consumerSecret = csecret;
		this.context = context;
		setCachedTokenToMem();
	}

	public void setCachedTokenToMem() {
		// Each missing preference key leaves its field as an empty string.
		Container container = new Container(prefsName, this.context);

		requestKey = container.getString("request_key");
		requestSecret = container.getString("request_secret");
		requestExpdate = container.getString("request_expdate");

		accessKey = container.getString("access_key");
		accessSecret = container.getString("access_secret");
		accessExpdate = container.getString("access_expdate");
	}

	public void requestWithNonBlockGraphPath(String graphPath, Bundle params,
			String imagePath, String httpMethod, boolean isGetBinary,
			GraphListener listener) {
		// The short form always runs in the background and ignores the returned map.
		this.requestWithNonBlockGraphPath(graphPath, params, imagePath,
				httpMethod, isGetBinary, false, listener);
	}

	public HashMap<String, Object> requestWithNonBlockGraphPath(
			String graphPath, Bundle params, String imagePath,
			String httpMethod, boolean isGetBinary, boolean isPararelUsage,
			GraphListener listener) {
		HashMap<String, Object> resp = null;
		String url = "https://platform.example" + "/api" + graphPath;
		try {

			// The cached request and access token fields are not passed here; those arguments are
			// empty strings.
			String authHeader = LinnoUtil.generateOauthHeader(url, httpMethod,
					"", "", consumerKey, consumerSecret, "", "", "", "", params,
					"");

			// Parallel mode blocks the calling thread and returns the map; the listener is never
			// called in this branch.
			if (isPararelUsage)
				resp = LinnoUtil.openUrl(url, httpMethod, params, imagePath,
						isGetBinary, authHeader);
			else {
				// The runner is created on first use and then reused, while each request still
				// gets its own thread.
				if (asyncRunner == null)
					asyncRunner = new AsyncLinnoRunner();

				// The state is passed as null; each callback forwards to the GraphListener, and
				// all three exception kinds become a LinnoError carrying the same message.
				asyncRunner
						.request(url, params, httpMethod, authHeader,
								imagePath, isGetBinary, null, listener,
								new AsyncLinnoRunner.LinnoRequestGraphListener() {

									public void onComplete(
											HashMap<String, Object> response,
											Object state,
											GraphListener graphListener) {
										graphListener.onComplete(response);
									}

									public void onIOException(IOException e,
											Object state,
											GraphListener graphListener) {
										graphListener.onError(new LinnoError(e
												.getMessage()));
									}

									public void onFileNotFoundException(
											FileNotFoundException e,
											Object state,
											GraphListener graphListener) {
										graphListener.onError(new LinnoError(e
												.getMessage()));
									}

									public void onMalformedURLException(
											MalformedURLException e,
											Object state,
											GraphListener graphListener) {
										graphListener.onError(new LinnoError(e
												.getMessage()));
									}
								});
			}
		} catch (Exception e) {
			if (!isPararelUsage)
				listener.onError(new LinnoError(e.getMessage()));
		}
		// After an exception null is returned; without isPararelUsage the listener gets the error.
		return resp;
	}

	/**
	 * Each handler made by getMessageInstance keeps the listener current at that moment, so set
	 * this first.
	 */
	public void setApiListener(LiApiHandler.LiApiHandlerListener apiListener) {
		this.apiListener = apiListener;
	}

	public interface GraphListener {
		void onComplete(HashMap<String, Object> resp);

		void onError(LinnoError error);
	}

	/**
	 * Each call makes a new handler sharing this instance, its context and the current
	 * apiListener, while request fields stay separate per handler.
	 */
	public LiMessageHandler getMessageInstance(){
		LiMessageHandler handler =  new LiMessageHandler(this, apiListener);
		handler.setContext(this.context);
		return handler;
	}

}
