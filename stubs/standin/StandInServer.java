/*
 * Stands in for the app's own back end (its data host, its show web services and the files its data names).
 * One small in-process server for the tests: it listens on 127.0.0.1:80 (http) and :443 (https, key store
 * target/standin.p12, password changeit), the own host names are pointed at it by stubs/hosts, and every answer is
 * computed from the request, the sample data in stubs/standin/sample and the state it keeps per device.
 * Areas: SampleShows (data files, show config, theme, shell, named files), UserSync (devices, profile, schedule,
 * friends, messages, meetings, registrants, badge link, pages), Feeds (social feeds, photos, ads, news, polls,
 * abstracts, connectivity check), ThirdParty (the outside services the app signs in to).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInServer {
	static final String SAMPLE = "stubs/standin/sample";
	static final String SCHEMA = "src/main/schema/conference.sql";
	static final String KEYSTORE = "target/standin.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final Object LOCK = new Object();
	// the servers bound by this JVM, kept where every class loader (Robolectric sandbox) sees them
	private static final String BOUND = "standin.servers";

	private static HttpServer[] servers;
	private static Long clock;
	private static boolean offline;

	private StandInServer() {
	}

	/** Binds 127.0.0.1:80 and :443 once; later calls do nothing while this class (of this sandbox) holds them. */
	public static void start() {
		synchronized (LOCK) {
			Object previous = System.getProperties().get(BOUND);
			if (servers != null && previous == servers) {
				return;
			}
			// the ports may have been handed over to this class in another sandbox since
			servers = null;
			try {
				if (previous instanceof HttpServer[]) {
					// bound by this class in another sandbox: hand the ports over to this one
					for (HttpServer s : (HttpServer[]) previous) {
						s.stop(0);
					}
				}
				String address = System.getProperty("standin.address", "127.0.0.1");
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(KEYSTORE)) {
					keys.load(in, PASSWORD);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, PASSWORD);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				for (HttpServer s : new HttpServer[] { http, https }) {
					s.createContext("/", StandInServer::exchange);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "standin");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
				servers = new HttpServer[] { http, https };
				System.getProperties().put(BOUND, servers);
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
	}

	/**
	 * For tests: the network goes away (true) or comes back (false). Without it every connection to the own host
	 * names is dropped unanswered (the names still resolve, from the hosts file). reset() brings it back.
	 */
	public static void offline(boolean gone) {
		synchronized (LOCK) {
			offline = gone;
		}
	}

	/** Forgets every device's state, revision bumps, uploads, flags and the test clock. */
	public static void reset() {
		synchronized (LOCK) {
			clock = null;
			offline = false;
			SampleShows.reset();
			UserSync.reset();
			Feeds.reset();
			ThirdParty.reset();
		}
	}

	/**
	 * Publishes a newer version of a show: its currentRevision (data/currentVersion and the served database) rises
	 * by one. A statement given here (values as "?" arguments) is applied to this and every later build of the
	 * show's database, after its sample rows, until reset().
	 * @return the new revision
	 */
	public static int bumpRevision(String abbr, String sql, Object... args) {
		synchronized (LOCK) {
			return SampleShows.bump(abbr, sql, args);
		}
	}

	public static int bumpRevision(String abbr) {
		return bumpRevision(abbr, null);
	}

	/** Sets the server's clock (epoch milliseconds) for time-based answers; reset() returns to the real clock. */
	public static void setNow(long millis) {
		synchronized (LOCK) {
			clock = millis;
		}
	}

	/** Puts the device behind a Wi-Fi login page: the connection check gets that page instead of its answer, until reset(). */
	public static void setCapturedWifi(boolean captured) {
		synchronized (LOCK) {
			Feeds.capturedWifi = captured;
		}
	}

	/** What the server holds for one device (found by fm_id), as JSON text, or null. */
	public static String device(String abbr, String fmid) {
		synchronized (LOCK) {
			JSONObject d = UserSync.describe(abbr, fmid);
			return d == null ? null : d.toString();
		}
	}

	/**
	 * Test setup only: the server records that this device (found by fm_id) holds a licence for a locked feature,
	 * as an exhibitor's device that bought its package would; its next syncs name the feature in unlocked_features.
	 * The stand-in itself never grants anything (its unlock answer always refuses).
	 * @return false when the server knows no such device
	 */
	public static boolean grantFeature(String abbr, String fmid, String feature) {
		synchronized (LOCK) {
			return UserSync.grant(abbr, fmid, feature);
		}
	}

	static long now() {
		return clock != null ? clock : System.currentTimeMillis();
	}

	private static void exchange(HttpExchange ex) {
		synchronized (LOCK) {
			if (offline) {
				ex.close();
				return;
			}
		}
		Res res;
		try {
			Req req = new Req(ex);
			synchronized (LOCK) {
				res = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = text(500, "Server error: " + e);
		}
		try {
			Headers h = ex.getResponseHeaders();
			if (res.type != null) {
				h.set("Content-Type", res.type);
			}
			for (Map.Entry<String, String> e : res.headers.entrySet()) {
				h.set(e.getKey(), e.getValue());
			}
			byte[] body = res.body == null ? new byte[0] : res.body;
			if (ex.getRequestMethod().equals("HEAD")) {
				h.set("Content-Length", Integer.toString(body.length));
				ex.sendResponseHeaders(res.status, -1);
			} else if (body.length == 0) {
				ex.sendResponseHeaders(res.status, -1);
			} else {
				ex.sendResponseHeaders(res.status, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Res route(Req r) throws Exception {
		Res res = SampleShows.answer(r);
		if (res == null) {
			res = UserSync.answer(r);
		}
		if (res == null) {
			res = Feeds.answer(r);
		}
		if (res == null) {
			res = ThirdParty.answer(r);
		}
		if (res == null) {
			res = SampleShows.file(r);
		}
		return res != null ? res : text(404, "Not found");
	}

	/** One request: host (without port), decoded path split into parts, query, body. */
	static final class Req {
		final String method, host, path;
		final String[] parts;
		final Map<String, String> query;
		final Headers headers;
		final byte[] body;

		Req(HttpExchange ex) throws Exception {
			method = ex.getRequestMethod();
			headers = ex.getRequestHeaders();
			String h = headers.getFirst("Host");
			h = h == null ? "" : h.toLowerCase();
			host = h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
			path = ex.getRequestURI().getPath();
			parts = path.replaceFirst("^/", "").split("/", -1);
			query = decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
		}

		boolean at(String... hosts) {
			for (String h : hosts) {
				if (h.equals(host)) {
					return true;
				}
			}
			return false;
		}

		/** The path is exactly these parts; "*" matches any one part. */
		boolean is(String... pattern) {
			if (pattern.length != parts.length) {
				return false;
			}
			for (int i = 0; i < pattern.length; i++) {
				if (!pattern[i].equals("*") && !pattern[i].equals(parts[i])) {
					return false;
				}
			}
			return true;
		}

		String q(String name) {
			String v = query.get(name);
			return v == null ? "" : v;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** application/x-www-form-urlencoded fields, in the charset the Content-Type names, else the given one. */
		Map<String, String> form(java.nio.charset.Charset otherwise) {
			String type = headers.getFirst("Content-Type");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
			return decode(new String(body, StandardCharsets.ISO_8859_1), m.find() ? java.nio.charset.Charset.forName(m.group(1)) : otherwise);
		}

		/** multipart/form-data parts by name (the Content-Type header may come twice and hold "$"). */
		Map<String, byte[]> multipart() {
			Map<String, byte[]> out = new LinkedHashMap<>();
			String type = headers.getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			if (b < 0) {
				return out;
			}
			String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(java.util.regex.Pattern.quote("--" + boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = part.substring(0, split);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (!m.find()) {
					continue;
				}
				String content = part.substring(split + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				out.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
			return out;
		}
	}

	static Map<String, String> decode(String raw, java.nio.charset.Charset charset) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return out;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
		return out;
	}

	static final class Res {
		int status;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Res header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	static Res text(int status, String s) {
		return new Res(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Res html(int status, String s) {
		return new Res(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** JSON as ASCII (non-ASCII as \\uXXXX): several of the app's readers turn each byte into one char. */
	static Res json(int status, Object o) {
		String s = o.toString();
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 126) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return new Res(status, "application/json", b.toString().getBytes(StandardCharsets.US_ASCII));
	}

	static Res json(Object o) {
		return json(200, o);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String escapeHtml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String format(String pattern, long millis) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	/** "yyyy/MM/dd HH:mm:ss +0000", the form the app's SimpleDateFormat readers take. */
	static String serverDate(long millis) {
		return format("yyyy/MM/dd HH:mm:ss Z", millis);
	}

	/** "yyyy/MM/dd HH:mm:ss GMT", the form the app reads with new Date(String). */
	static String gmtDate(long millis) {
		return format("yyyy/MM/dd HH:mm:ss 'GMT'", millis);
	}

	/**
	 * Reads a date the app or the fixtures send: yyMMddHHmm (GMT, the app's sync form), epoch milliseconds,
	 * "yyyy-MM-dd HH:mm" (GMT, fixtures), or any form new Date(String) takes. -1 if none fits.
	 */
	@SuppressWarnings("deprecation")
	static long parseDate(String s) {
		if (s == null || s.trim().isEmpty()) {
			return -1;
		}
		s = s.trim();
		String[] patterns = s.matches("\\d{10}") ? new String[] { "yyMMddHHmm" }
				: new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss Z" };
		if (s.matches("\\d{12,}")) {
			return Long.parseLong(s);
		}
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p, java.util.Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) {
					return d.getTime();
				}
			} catch (Exception e) {
				// next form
			}
		}
		try {
			return Date.parse(s);
		} catch (Exception e) {
			return -1;
		}
	}
}
