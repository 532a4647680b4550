package com.cf.common.android.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request helpers of the Linno push client: OAuth 1.0 signing, the HTTP call and the values
 * sent with a device registration.
 */
public final class LinnoUtil {

	private LinnoUtil() {
	}

	/**
	 * OAuth 1.0 HMAC-SHA1 Authorization header. The token is the access token if set, else the
	 * request token; empty fields are left out.
	 */
	public static String generateOauthHeader(String url, String httpMethod,
			String requestKey, String requestSecret, String consumerKey,
			String consumerSecret, String accessKey, String accessSecret,
			String verifier, String callback, Bundle params, String realm)
			throws Exception {
		String token = accessKey.length() > 0 ? accessKey : requestKey;
		String tokenSecret = accessKey.length() > 0 ? accessSecret : requestSecret;

		HashMap<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token.length() > 0) oauth.put("oauth_token", token);
		if (verifier.length() > 0) oauth.put("oauth_verifier", verifier);
		if (callback.length() > 0) oauth.put("oauth_callback", callback);

		// Signature base: method, URL and the sorted, encoded oauth and request parameters.
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		}
		if (params != null) {
			for (String key : params.keySet()) {
				pairs.add(encode(key) + "=" + encode(String.valueOf(params.get(key))));
			}
		}
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			if (normalized.length() > 0) normalized.append('&');
			normalized.append(pair);
		}
		String base = httpMethod.toUpperCase(Locale.US) + "&" + encode(url) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		if (realm.length() > 0) header.append("realm=\"").append(encode(realm)).append("\", ");
		boolean first = true;
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!first) header.append(", ");
			header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
			first = false;
		}
		return header.toString();
	}

	private static String encode(String s) throws IOException {
		// RFC 3986 percent-encoding, as OAuth requires.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Performs the request; POST sends params form-encoded, other methods put them in the query.
	 * Returns "response" (the body, or the temp file path when isGetBinary), "header" (lower-case
	 * names) and, when isGetBinary, "response_byte" (the temp file path). filePath is the
	 * caller's final destination; the caller copies the temp file there.
	 */
	public static HashMap<String, Object> openUrl(String url, String httpMethod,
			Bundle params, String filePath, boolean isGetBinary, String authHeader)
			throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		boolean post = "POST".equalsIgnoreCase(httpMethod);
		if (!post && form.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(httpMethod);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (authHeader != null && authHeader.length() > 0) {
				conn.setRequestProperty("Authorization", authHeader);
			}
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.toString().getBytes("UTF-8"));
				os.close();
			}

			int code = conn.getResponseCode();
			// An error status still carries the server's JSON status and description.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code);
			}

			HashMap<String, Object> resp = new HashMap<String, Object>();
			Map<String, List<String>> header = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) header.put(e.getKey().toLowerCase(Locale.US), e.getValue());
			}
			resp.put("header", header);

			if (isGetBinary) {
				File temp = File.createTempFile("linno", ".tmp");
				copy(in, new FileOutputStream(temp));
				resp.put("response", temp.getAbsolutePath());
				resp.put("response_byte", temp.getAbsolutePath());
			} else {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(in, body);
				resp.put("response", body.toString("UTF-8"));
			}
			in.close();
			return resp;
		} finally {
			conn.disconnect();
		}
	}

	/** Closes out, not in. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Two-letter language code of the device, e.g. "ja" or "en".
	 */
	public static String getNormal2Langage(Context context) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		return lang.length() >= 2 ? lang.substring(0, 2).toLowerCase(Locale.US) : "en";
	}

	/**
	 * "enabled" when the user allows this app's notifications, else "disabled".
	 */
	public static String getPushSetting(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled() ? "enabled" : "disabled";
	}

	/**
	 * The app's version code, or "0" when it cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	public static boolean unzip(String zipPath, String targetDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				File out = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					copy(zis, new FileOutputStream(out));
				}
			}
		} finally {
			zis.close();
		}
		return true;
	}

	public static boolean copyFile(String from, String to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		try {
			copy(in, new FileOutputStream(to));
		} finally {
			in.close();
		}
		return true;
	}

	/**
	 * null for an empty reply; a reply that is not JSON is a LinnoError.
	 */
	public static JSONObject parseJson(String response) throws LinnoError {
		if (response == null || response.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			throw new LinnoError(e.getMessage());
		}
	}
}
