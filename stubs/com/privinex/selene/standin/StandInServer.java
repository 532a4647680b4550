// Stand-in for the servers the app talks to and that cannot be had: the version/info XML and
// neko words (content.example), the ad XML (calendar.apps.vendor.example), the Linno push API
// (platform.example), the beacon collector (log-collector.example) and the click beacons
// (rdsig.weltalin.co.jp). A loopback HTTP server answers from the files in stubs/standin/<host>/
// and keeps every request; start() also maps those hosts to it for the whole JVM and makes every
// other non-loopback http(s) URL fail, so nothing leaves this machine. The click beacons' Apache
// client opens its own sockets: stubs/standin/hosts sends rdsig.weltalin.co.jp to 127.0.0.1, where
// an HTTPS listener on port 443 answers with the self-signed certificate in stubs/standin/rdsig.p12
// (the test JVM's trust store). Used by the start and tests.
package com.privinex.selene.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	private static StandInServer instance;

	// JDK types only: a Robolectric sandbox's copy of this class shares them with the system copy.
	private final int port;
	private final List<Map<String, String>> received;
	private final AtomicBoolean down;

	private StandInServer(int port, List<Map<String, String>> received, AtomicBoolean down) {
		this.port = port;
		this.received = received;
		this.down = down;
	}

	/**
	 * Starts the server and installs the host mapping once per JVM; later calls return the same
	 * server, from any class loader.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized StandInServer start() {
		if (instance != null) {
			return instance;
		}
		try {
			Class<?> root = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			if (root != StandInServer.class) {
				// Loaded inside a sandbox: the server and the URL mapping belong to the system copy.
				Object r = root.getMethod("start").invoke(null);
				instance = new StandInServer((Integer) field(root, r, "port"),
						(List<Map<String, String>>) field(root, r, "received"), (AtomicBoolean) field(root, r, "down"));
				return instance;
			}
		} catch (ClassNotFoundException e) {
			// Not on the system class path: this copy is the only one.
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			StandInServer s = new StandInServer(server.getAddress().getPort(),
					Collections.synchronizedList(new ArrayList<Map<String, String>>()), new AtomicBoolean());
			server.createContext("/", s::handle);
			server.start();
			startHttps(s);
			// Captured before the factory is set, these keep the JDK's own http/https handlers.
			URL http = new URL("http://127.0.0.1/");
			URL https = new URL("https://127.0.0.1/");
			URL local = new URL("http://127.0.0.1:" + s.port + "/");
			URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HostMap(http, local)
					: "https".equals(protocol) ? new HostMap(https, local) : null);
			instance = s;
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The HTTPS listener on 127.0.0.1:443 for the Apache client's click beacons (needs that port). */
	private static void startHttps(StandInServer s) {
		try (FileInputStream in = new FileInputStream("stubs/standin/rdsig.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "standin".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", s::handle);
			https.start();
		} catch (Exception e) {
			System.err.println("StandInServer: no HTTPS listener on 127.0.0.1:443 (" + e + ")");
		}
	}

	private static Object field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public int port() {
		return port;
	}

	/**
	 * Copy of the requests received so far, oldest first; each has method, host, path (with
	 * query), body (UTF-8), authorization (if sent) and, for a beacon POST, json (decoded).
	 */
	public List<Map<String, String>> received() {
		synchronized (received) {
			return new ArrayList<Map<String, String>>(received);
		}
	}

	/** The received requests whose host + path contains the given text. */
	public List<Map<String, String>> received(String hostOrPath) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : received()) {
			if ((r.get("host") + r.get("path")).contains(hostOrPath)) list.add(r);
		}
		return list;
	}

	public void clear() {
		received.clear();
	}

	/** While down, every request gets 503 and is not kept. */
	public void setDown(boolean isDown) {
		down.set(isDown);
	}

	private void handle(HttpExchange ex) throws IOException {
		// The mapping sends http(s)://<host>/<path> here as /<host>/<path>; the HTTPS listener gets it as sent.
		String prefix = ex instanceof HttpsExchange ? "/" + ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "") : "";
		String uri = prefix + ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
		int slash = uri.indexOf('/', 1);
		String host = slash < 0 ? uri.substring(1) : uri.substring(1, slash);
		String path = slash < 0 ? "/" : uri.substring(slash);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (down.get()) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("method", ex.getRequestMethod());
		r.put("host", host);
		r.put("path", path);
		r.put("body", new String(body, StandardCharsets.UTF_8));
		if (ex.getRequestHeaders().getFirst("Authorization") != null) {
			r.put("authorization", ex.getRequestHeaders().getFirst("Authorization"));
		}
		if (path.startsWith("/v1/public/yql")) {
			r.put("json", decodeBeacon(r.get("body")));
		}
		received.add(r);

		File file = new File(new File(System.getProperty("standin.dir", "stubs/standin")), prefix + ex.getRequestURI().getPath());
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
		} else {
			byte[] out = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	/** The fields of an application/x-www-form-urlencoded body. */
	public static Map<String, String> form(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/**
	 * The JSON text of a beacon POST: body q=SELECT * FROM s WHERE a = '<data>', data being base64 of
	 * gzipped JSON, or the JSON itself when the SDK could not compress it.
	 */
	public static String decodeBeacon(String body) {
		String q = form(body).get("q");
		if (q == null || q.indexOf('\'') < 0) {
			return null;
		}
		String a = q.substring(q.indexOf('\'') + 1, q.lastIndexOf('\''));
		try {
			byte[] gz = Base64.getDecoder().decode(a);
			return new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | IOException e) {
			return a;
		}
	}

	/** Sends the stand-in hosts to the server, loopback to the JDK handler, and fails the rest. */
	private static final class HostMap extends URLStreamHandler {
		private final URL jdk;
		private final URL local;

		HostMap(URL jdk, URL local) {
			this.jdk = jdk;
			this.local = local;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			String host = u.getHost().toLowerCase(Locale.ROOT);
			if (host.endsWith(".example") || host.equals("rdsig.weltalin.co.jp")) {
				return new URL(local, "/" + host + u.getFile()).openConnection(Proxy.NO_PROXY);
			}
			if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]")) {
				return new URL(jdk, "//" + u.getAuthority() + u.getFile()).openConnection(Proxy.NO_PROXY);
			}
			throw new IOException("StandInServer: " + host + " is not reachable from this machine");
		}

		@Override
		protected InetAddress getHostAddress(URL u) {
			// URL.equals/hashCode must not look names up in DNS.
			return null;
		}
	}
}
