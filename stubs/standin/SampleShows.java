/*
 * Stand-in back end, sample shows: builds each sample conference database (db.sqlite3) from the app's schema, the
 * show's sample rows and its theme files, and serves the data host (currentVersion, db.sqlite3[.gz], newest alert),
 * the show config and theme CSS, the shell's group, per-show alerts and strings, and the files the sample data
 * names (generated placeholder images and documents, with byte ranges).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

final class SampleShows {
	static final String APP_HOST = "m.appserver.example";
	// a URL in text; a trailing full stop or comma belongs to the sentence
	private static final Pattern URL = Pattern.compile("https?://([A-Za-z0-9.-]+)(/[^\\s\"'<>()\\\\]*[^\\s\"'<>()\\\\.,;:])?");

	/** A built sample show. */
	static final class Show {
		File db;
		byte[] bytes, gz;
		int revision;
	}

	private static final Map<String, Show> built = new HashMap<>();
	private static final Map<String, Integer> bumps = new HashMap<>();
	private static final Map<String, List<Object[]>> extraSql = new HashMap<>();
	// host + path of every URL the sample data names, and uploaded files by host + path
	private static Set<String> named;
	static final Map<String, byte[]> uploads = new HashMap<>();

	private SampleShows() {
	}

	static void reset() {
		built.clear();
		bumps.clear();
		extraSql.clear();
		uploads.clear();
		named = null;
	}

	static boolean known(String abbr) {
		return abbr != null && abbr.matches("[A-Za-z0-9_-]+") && new File(StandInServer.SAMPLE, abbr + "/conference.sql").isFile();
	}

	static File dir(String abbr) {
		return new File(StandInServer.SAMPLE, abbr);
	}

	/** The show's own server fixture, sample/<abbr>/server.json (empty when absent). */
	static JSONObject fixture(String abbr) throws Exception {
		File f = new File(dir(abbr), "server.json");
		return f.isFile() ? new JSONObject(StandInServer.read(f)) : new JSONObject();
	}

	/** The app's URI scheme (R.string.fm_shortcode), which the server's pages hand back to: sample/app.json "scheme". */
	static String scheme() throws Exception {
		return new JSONObject(StandInServer.read(new File(StandInServer.SAMPLE, "app.json"))).getString("scheme");
	}

	static int bump(String abbr, String sql, Object[] args) {
		if (!known(abbr)) {
			throw new IllegalArgumentException("no sample show " + abbr);
		}
		bumps.merge(abbr, 1, Integer::sum);
		if (sql != null) {
			extraSql.computeIfAbsent(abbr, k -> new ArrayList<>()).add(new Object[] { sql, args != null ? args : new Object[0] });
		}
		built.remove(abbr);
		try {
			return show(abbr).revision;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Show show(String abbr) throws Exception {
		Show s = built.get(abbr);
		if (s == null) {
			s = build(abbr);
			built.put(abbr, s);
		}
		return s;
	}

	private static Show build(String abbr) throws Exception {
		File file = new File("target/standin/" + abbr + ".sqlite3");
		file.getParentFile().mkdirs();
		for (String suffix : new String[] { "", "-journal" }) {
			new File(file.getPath() + suffix).delete();
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Show s = new Show();
		s.db = file;
		try {
			db.beginTransaction();
			for (String st : statements(StandInServer.read(new File(StandInServer.SCHEMA)))) {
				db.execSQL(st);
			}
			for (String st : statements(StandInServer.read(new File(dir(abbr), "conference.sql")))) {
				db.execSQL(st);
			}
			db.execSQL("UPDATE shows SET currentRevision = currentRevision + ?", new Object[] { bumps.getOrDefault(abbr, 0) });
			for (Object[] st : extraSql.getOrDefault(abbr, new ArrayList<>())) {
				db.execSQL((String) st[0], (Object[]) st[1]);
			}
			try (Cursor c = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null)) {
				s.revision = c.moveToFirst() ? c.getInt(0) : 0;
			}
			JSONObject theme = theme(abbr);
			if (theme != null) {
				theme.put("timestamp", s.revision);
				db.execSQL("INSERT INTO strings (name, value, language, showAbbreviation) VALUES (?, ?, ?, ?)",
						new Object[] { "CopernicusTheme", theme.toString(), "en", abbr });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		s.bytes = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(s.bytes);
		}
		s.gz = out.toByteArray();
		return s;
	}

	/** Splits SQL text into statements (quotes and comments respected); transaction statements are dropped. */
	static List<String> statements(String sql) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
				cur.append('\n');
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
				cur.append(' ');
			} else if (c == '\'' || c == '"') {
				int end = sql.indexOf(c, i + 1);
				end = end < 0 ? n - 1 : end;
				cur.append(sql, i, end + 1);
				i = end;
			} else if (c == ';') {
				add(out, cur);
			} else {
				cur.append(c);
			}
		}
		add(out, cur);
		return out;
	}

	private static void add(List<String> out, StringBuilder cur) {
		String st = cur.toString().trim();
		cur.setLength(0);
		if (!st.isEmpty() && !st.matches("(?is)(BEGIN|COMMIT|END)(\\s+TRANSACTION)?")) {
			out.add(st);
		}
	}

	/**
	 * The CopernicusTheme row: header, footer, one template per other <key>.html, theme.css, resources.json. A show's
	 * theme folder holds the files in which it differs from the full sample's (rheum2014), which gives the others.
	 */
	static JSONObject theme(String abbr) throws Exception {
		File dir = new File(dir(abbr), "theme");
		if (!dir.isDirectory()) {
			return null;
		}
		JSONObject theme = new JSONObject();
		JSONObject templates = new JSONObject();
		Map<String, File> files = new TreeMap<String, File>();
		for (File base : new File[] { new File(dir("rheum2014"), "theme"), dir }) {
			for (File f : base.listFiles()) {
				files.put(f.getName(), f);
			}
		}
		for (File f : files.values()) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String key = dot < 0 ? name : name.substring(0, dot);
			if (name.equals("theme.css")) {
				theme.put("css", css(abbr));
			} else if (name.equals("header.html") || name.equals("footer.html")) {
				theme.put(key, StandInServer.read(f));
			} else if (name.endsWith(".html")) {
				templates.put(key, StandInServer.read(f));
			}
		}
		File resources = files.get("resources.json");
		theme.put("templates", templates).put("resources", resources != null ? new JSONObject(StandInServer.read(resources)) : new JSONObject());
		return theme;
	}

	/** The show's CSS: the full sample's (rheum2014), followed by the show's own rules, which take precedence. */
	static String css(String abbr) throws Exception {
		String css = StandInServer.read(new File(dir("rheum2014"), "theme/theme.css"));
		File own = new File(dir(abbr), "theme/theme.css");
		return abbr.equals("rheum2014") || !own.isFile() ? css : css + "\n" + StandInServer.read(own);
	}

	/** Rows of a query on a show's built database, each as a JSON object by column name. */
	static List<JSONObject> query(String abbr, String sql, String... args) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(show(abbr).db.getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(c.getColumnName(i), c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(c.getColumnName(i), c.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_NULL:
						row.put(c.getColumnName(i), JSONObject.NULL);
						break;
					default:
						row.put(c.getColumnName(i), c.getString(i));
					}
				}
				rows.add(row);
			}
		} finally {
			db.close();
		}
		return rows;
	}

	static JSONObject first(String abbr, String sql, String... args) throws Exception {
		List<JSONObject> rows = query(abbr, sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	static Res answer(Req r) throws Exception {
		String abbr = r.parts[0];
		if (r.at("api.appdata.example", "api.vendor.example") && r.is("*", "data", "currentVersion")) {
			return known(abbr) ? StandInServer.text(200, Integer.toString(show(abbr).revision)) : null;
		}
		if (r.at("api.appdata.example") && r.is("*", "data", "*") && known(abbr)) {
			switch (r.parts[2]) {
			case "db.sqlite3":
				return new Res(200, "application/octet-stream", show(abbr).bytes);
			case "db.sqlite3.gz":
				return new Res(200, "application/octet-stream", show(abbr).gz);
			case "alert.android.json":
				JSONObject a = first(abbr, "SELECT serverId, status, description FROM conferenceAlerts WHERE android <> 0 AND date <= ? ORDER BY date DESC, rowid DESC LIMIT 1",
						Long.toString(StandInServer.now() / 1000));
				if (a == null) {
					return StandInServer.text(404, "No alert");
				}
				return StandInServer.json(new JSONObject().put("_id", a.opt("serverId")).put("title", a.opt("status")).put("description", a.opt("description")));
			default:
				return null;
			}
		}
		if (r.at(APP_HOST) && (r.is("*", "settings", "json") || r.is("*", "settings", "css")) && known(abbr)) {
			boolean json = r.parts[2].equals("json");
			if (!json) {
				return new Res(200, "text/css; charset=utf-8", css(abbr).getBytes(StandardCharsets.UTF_8));
			}
			File f = new File(dir(abbr), "show.json");
			return !f.isFile() ? null : new Res(200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
		}
		if (r.at("m.vendor.example", "m.eventhost.example") && r.is("groups", "*")) {
			File f = new File(StandInServer.SAMPLE, "groups/" + r.parts[1] + ".json");
			if (!r.parts[1].matches("[A-Za-z0-9_-]+") || !f.isFile()) {
				return null;
			}
			return new Res(200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
		}
		if (r.at("m.eventhost.example") && r.is("*", "android", "alerts", "json") && known(abbr)) {
			JSONArray alerts = new JSONArray();
			for (JSONObject a : query(abbr, "SELECT serverId, date, status, description, android FROM conferenceAlerts ORDER BY date")) {
				alerts.put(new JSONObject().put("_id", a.opt("serverId")).put("title", a.opt("status")).put("description", a.opt("description"))
						.put("date", StandInServer.gmtDate(a.optLong("date") * 1000)).put("show_on_android", a.optLong("android") != 0).put("deleted", "false"));
			}
			return StandInServer.json(alerts);
		}
		if (r.at("m.eventhost.example") && r.is("strings", "json")) {
			JSONArray rows = new JSONArray();
			Set<String> seen = new HashSet<>();
			File[] dirs = new File(StandInServer.SAMPLE).listFiles();
			Arrays.sort(dirs);
			for (File d : dirs) {
				if (!known(d.getName())) {
					continue;
				}
				for (JSONObject s : query(d.getName(), "SELECT name, language, value FROM strings WHERE showAbbreviation IS NULL AND name <> ? ORDER BY rowid",
						"CopernicusTheme")) {
					if (seen.add(s.optString("language") + "\n" + s.optString("name"))) {
						rows.put(new JSONObject().put("doc", s));
					}
				}
			}
			return StandInServer.json(new JSONObject().put("rows", rows));
		}
		return null;
	}

	/** A file the sample data names, or one uploaded to the server; Range requests get 206. */
	static Res file(Req r) throws Exception {
		if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
			return null;
		}
		String key = r.host + r.path;
		byte[] b = uploads.get(key);
		File own = r.is("*", "theme", "*") && known(r.parts[0]) ? new File(dir(r.parts[0]), "theme/" + r.parts[2]) : null;
		if (b == null && named().contains(key)) {
			// a theme resource present in the show's theme folder is served as it is
			b = own != null && own.isFile() ? Files.readAllBytes(own.toPath()) : generated(key);
		}
		return b == null ? null : ranged(r, b, r.path);
	}

	private static Set<String> named() throws Exception {
		if (named == null) {
			named = new HashSet<>();
			scan(new File(StandInServer.SAMPLE));
		}
		return named;
	}

	private static void scan(File f) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				scan(c);
			}
		} else if (f.getName().matches(".*\\.(sql|json|html|css|txt)")) {
			Matcher m = URL.matcher(StandInServer.read(f).replace("\\/", "/"));
			while (m.find()) {
				named.add(m.group(1).toLowerCase() + (m.group(2) == null ? "/" : m.group(2)));
			}
		}
	}

	/** The content type by the name's extension; a name without one is a page. */
	static String type(String name) {
		name = name.substring(name.lastIndexOf('/') + 1);
		String ext = name.indexOf('.') < 0 ? "html" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		Map<String, String> types = new LinkedHashMap<>();
		types.put("png", "image/png");
		types.put("jpg", "image/jpeg");
		types.put("jpeg", "image/jpeg");
		types.put("gif", "image/gif");
		types.put("pdf", "application/pdf");
		types.put("mp3", "audio/mpeg");
		types.put("mp4", "video/mp4");
		types.put("html", "text/html");
		types.put("txt", "text/plain");
		types.put("css", "text/css");
		types.put("js", "application/javascript");
		types.put("json", "application/json");
		return types.getOrDefault(ext, "application/octet-stream");
	}

	static Res ranged(Req r, byte[] b, String name) {
		String range = r.headers.getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m == null || !m.matches()) {
			return new Res(200, type(name), b).header("Accept-Ranges", "bytes");
		}
		long from = Long.parseLong(m.group(1));
		if (from >= b.length) {
			return new Res(416, null, null).header("Content-Range", "bytes */" + b.length);
		}
		long to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
		return new Res(206, type(name), Arrays.copyOfRange(b, (int) from, (int) to + 1))
				.header("Content-Range", "bytes " + from + "-" + to + "/" + b.length).header("Accept-Ranges", "bytes");
	}

	/** Placeholder bytes for a named file: a plain image (size from a WxH in its name) or a document. */
	static byte[] generated(String key) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(key.getBytes(StandardCharsets.UTF_8));
		long seed = crc.getValue();
		String t = type(key);
		if (t.startsWith("image/")) {
			Matcher m = Pattern.compile("(\\d{2,4})x(\\d{2,4})").matcher(key);
			int w = 160, h = 120;
			if (m.find()) {
				w = Math.min(Integer.parseInt(m.group(1)), 2048);
				h = Math.min(Integer.parseInt(m.group(2)), 2048);
			}
			return image(w, h, (int) seed & 0xffffff, t.substring(6));
		}
		if (t.startsWith("text/")) {
			return ("Placeholder for " + key + "\n").getBytes(StandardCharsets.UTF_8);
		}
		byte[] b = new byte[64 * 1024 + (int) (seed % 1024)];
		new Random(seed).nextBytes(b);
		if (t.equals("application/pdf")) {
			byte[] head = ("%PDF-1.4\n% placeholder for " + key + "\n").getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(head, 0, b, 0, head.length);
		}
		return b;
	}

	static byte[] image(int w, int h, int rgb, String format) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("jpeg") ? "jpg" : format, out);
		return out.toByteArray();
	}
}
