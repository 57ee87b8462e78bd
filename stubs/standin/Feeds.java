/*
 * Stand-in back end, feeds: the show's social feeds (tweets, pictures, Facebook posts, proxied by the show's server),
 * the photo server (pictures feed, photos, flagging, uploads), ads, the news page, audience response polls and
 * questions, abstract bodies on demand and the captive Wi-Fi connection check. Items come from the show's
 * server.json, uploads and statuses posted to the Twitter stand-in (ThirdParty); items dated after the server's
 * clock are not out yet.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

final class Feeds {
	static final String PHOTO_HOST = "m.photoserver.example";

	private static final Set<String> flagged = new HashSet<>();
	private static final List<JSONObject> uploaded = new ArrayList<>();
	private static final List<JSONObject> questions = new ArrayList<>();
	private static final Map<String, String> answers = new HashMap<>();
	private static int counter;
	// the device sits behind a Wi-Fi login page (StandInServer.setCapturedWifi)
	static boolean capturedWifi;

	private Feeds() {
	}

	static void reset() {
		flagged.clear();
		uploaded.clear();
		questions.clear();
		answers.clear();
		counter = 0;
		capturedWifi = false;
	}

	static Res answer(Req r) throws Exception {
		if (r.at("static.vendor.example") && r.is("testconnection.json")) {
			if (capturedWifi) {
				return StandInServer.html(200, "<html><body><form>Log in to use this Wi-Fi</form></body></html>");
			}
			return StandInServer.json(new JSONObject().put("iscoreapps", true));
		}
		String abbr = r.parts[0];
		if (!SampleShows.known(abbr)) {
			return null;
		}
		JSONObject fixture = SampleShows.fixture(abbr);
		if (r.at(SampleShows.APP_HOST)) {
			if (r.is("*", "tweets", "json")) {
				JSONObject tweets = fixture.optJSONObject("tweets") != null ? fixture.optJSONObject("tweets") : new JSONObject();
				JSONObject searches = tweets.optJSONObject("searches");
				JSONArray out = new JSONArray();
				for (JSONObject t : due(ThirdParty.tweets(tweets.optJSONArray("items"), searches))) {
					out.put(t.put("date", StandInServer.serverDate(StandInServer.parseDate(t.optString("date")))).put("deleted", false));
				}
				return StandInServer.json(new JSONObject().put("searches", searches != null ? searches : new JSONObject()).put("tweets", out));
			} else if (r.is("*", "pictures", "json")) {
				return StandInServer.json(new JSONObject().put("images", pictures(abbr, true)));
			} else if (r.is("*", "facebook", "json")) {
				JSONArray out = new JSONArray();
				for (JSONObject p : due(fixture.optJSONArray("facebook"))) {
					out.put(p.put("date", StandInServer.serverDate(StandInServer.parseDate(p.optString("date")))).put("deleted", false));
				}
				return StandInServer.json(new JSONObject().put("posts", out));
			} else if (r.is("*", "ads", "json")) {
				JSONArray ads = fixture.optJSONArray("ads");
				return StandInServer.json(new JSONObject().put("ads", ads != null ? ads : new JSONArray()));
			} else if (r.method.equals("POST") && r.is("*", "android", "uploadPicture")) {
				return upload(r, abbr);
			}
		} else if (r.at(PHOTO_HOST)) {
			if (r.is("*", "pictures", "json")) {
				return StandInServer.json(new JSONObject().put("images", pictures(abbr, false)));
			} else if (r.is("*", "photos", "*")) {
				return photo(r, abbr, r.parts[2]);
			}
		} else if (r.at("api.vendor.example") && r.is("*", "iphone", "flagPhoto")) {
			if (picture(abbr, r.q("id")) == null) {
				return StandInServer.text(404, "No such photo");
			}
			flagged.add(abbr + "/" + r.q("id"));
			return StandInServer.text(200, "OK");
		} else if (r.at("m.eventhost.example") && r.is("*", "news", "android")) {
			return news(fixture, r.q("feedName"));
		} else if (r.at("m.eventapp.example")) {
			if (r.is("*", "ars_poll")) {
				return poll(abbr, fixture, r.q("schedule_id"));
			} else if (r.is("*", "ars_ask_question")) {
				return ask(abbr, r.q("fmid"), r.q("schedule_id"), r.q("question"));
			} else if (r.is("*", "ars_submit")) {
				return submit(abbr, fixture, r.q("fmid"), r.q("id"), r.q("response"));
			}
		} else if (r.at("m.abstracts-host.example") && r.is("*", "abstract_body_on_demand")) {
			return abstractBody(abbr, r.q("id"), r.q("body_crc32"));
		}
		return null;
	}

	/** The items dated up to the server's clock, newest first (copies). */
	private static List<JSONObject> due(JSONArray items) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject o = new JSONObject(items.getJSONObject(i).toString());
			if (StandInServer.parseDate(o.optString("date")) <= StandInServer.now()) {
				out.add(o);
			}
		}
		out.sort((a, b) -> Long.compare(StandInServer.parseDate(b.optString("date")), StandInServer.parseDate(a.optString("date"))));
		return out;
	}

	// ---- pictures

	/** Fixture pictures plus uploads, with their photo server URLs; flagged ones are marked deleted or left out. */
	private static JSONArray pictures(String abbr, boolean markFlagged) throws Exception {
		List<JSONObject> all = due(SampleShows.fixture(abbr).optJSONArray("pictures"));
		for (JSONObject u : uploaded) {
			if (u.optString("abbr").equals(abbr)) {
				all.add(0, new JSONObject(u.toString()));
			}
		}
		JSONArray out = new JSONArray();
		for (JSONObject p : all) {
			String id = p.optString("id");
			boolean gone = flagged.contains(abbr + "/" + id);
			if (gone && !markFlagged) {
				continue;
			}
			String full = "http://" + PHOTO_HOST + "/" + abbr + "/photos/" + id + ".jpg";
			p.remove("abbr");
			p.put("date", StandInServer.serverDate(StandInServer.parseDate(p.optString("date")))).put("service", p.optString("service", "upload"))
					.put("thumbnail", "http://" + PHOTO_HOST + "/" + abbr + "/photos/" + id + "_thumb.jpg").put("full_image", full)
					.put("original_url", full).put("raw_id", id).put("deleted", gone);
			out.put(p);
		}
		return out;
	}

	private static JSONObject picture(String abbr, String id) throws Exception {
		for (JSONObject p : uploaded) {
			if (p.optString("abbr").equals(abbr) && p.optString("id").equals(id)) {
				return p;
			}
		}
		JSONArray fixed = SampleShows.fixture(abbr).optJSONArray("pictures");
		for (int i = 0; fixed != null && i < fixed.length(); i++) {
			if (fixed.getJSONObject(i).optString("id").equals(id)) {
				return fixed.getJSONObject(i);
			}
		}
		return null;
	}

	private static Res photo(Req r, String abbr, String name) throws Exception {
		boolean thumb = name.endsWith("_thumb.jpg");
		if (!name.endsWith(".jpg")) {
			return null;
		}
		String id = name.substring(0, name.length() - (thumb ? 10 : 4));
		byte[] upload = SampleShows.uploads.get(PHOTO_HOST + "/" + abbr + "/photos/" + id + ".jpg");
		JSONObject p = picture(abbr, id);
		if (p == null) {
			return null;
		}
		CRC32 crc = new CRC32();
		crc.update(id.getBytes(StandardCharsets.UTF_8));
		byte[] b = upload != null ? upload
				: SampleShows.image(thumb ? 150 : p.optInt("width", 640), thumb ? 150 : p.optInt("height", 480), (int) crc.getValue() & 0xffffff, "jpg");
		return SampleShows.ranged(r, b, name);
	}

	private static Res upload(Req r, String abbr) throws Exception {
		Map<String, byte[]> parts = r.multipart();
		byte[] image = parts.get("image");
		if (image == null || image.length == 0) {
			return StandInServer.text(400, "No image");
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
		String id = "upload" + (++counter);
		SampleShows.uploads.put(PHOTO_HOST + "/" + abbr + "/photos/" + id + ".jpg", image);
		uploaded.add(new JSONObject().put("abbr", abbr).put("id", id).put("date", StandInServer.serverDate(StandInServer.now()))
				.put("service", "upload").put("caption", UserSync.string(parts.get("caption")))
				.put("width", img != null ? img.getWidth() : 0).put("height", img != null ? img.getHeight() : 0));
		return StandInServer.text(200, "OK");
	}

	// ---- news

	private static Res news(JSONObject fixture, String feed) throws Exception {
		StringBuilder b = new StringBuilder();
		for (JSONObject n : due(fixture.optJSONArray("news"))) {
			if (feed.isEmpty() || feed.equals(n.optString("feed"))) {
				b.append("<div class=\"item\">\n<h2>").append(StandInServer.escapeHtml(n.optString("title"))).append("</h2>\n<p class=\"date\">")
						.append(StandInServer.escapeHtml(StandInServer.gmtDate(StandInServer.parseDate(n.optString("date"))))).append("</p>\n")
						.append(n.optString("body")).append("\n</div>\n");
			}
		}
		if (b.length() == 0) {
			b.append("<p>There is no news yet.</p>\n");
		}
		String title = feed.isEmpty() ? "News" : feed;
		return StandInServer.html(200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ StandInServer.escapeHtml(title) + "</title></head>\n<body>\n<h1>" + StandInServer.escapeHtml(title) + "</h1>\n" + b + "</body></html>\n");
	}

	// ---- audience response

	/** The schedule by server id, or by local row id (the app sends either). */
	private static JSONObject schedule(String abbr, String id) throws Exception {
		String sql = "SELECT schedules.rowid AS rowid, schedules.serverId AS serverId, schedules.date AS date, schedules.duration AS duration, "
				+ "schedules.questionsEnabled AS questionsEnabled, schedules.audienceResponseEnabled AS audienceResponseEnabled FROM schedules WHERE ";
		JSONObject s = SampleShows.first(abbr, sql + "serverId = ?", id);
		return s != null || !id.matches("\\d+") ? s : SampleShows.first(abbr, sql + "rowid = ?", id);
	}

	/** The fixture poll with this id, if it is open now (its opens/closes are minutes after the session starts). */
	private static JSONObject openPoll(String abbr, JSONObject fixture, String pollId, String scheduleId) throws Exception {
		JSONArray polls = fixture.optJSONArray("polls");
		for (int i = 0; polls != null && i < polls.length(); i++) {
			JSONObject p = polls.getJSONObject(i);
			JSONObject s = pollId != null ? (p.optString("id").equals(pollId) ? schedule(abbr, p.optString("schedule")) : null)
					: schedule(abbr, scheduleId);
			if (s == null || !p.optString("schedule").equals(s.optString("serverId"))) {
				continue;
			}
			long start = s.optLong("date") * 1000, now = StandInServer.now();
			if (now >= start + p.optLong("opens") * 60000 && now < start + p.optLong("closes") * 60000) {
				return p;
			}
		}
		return null;
	}

	private static Res poll(String abbr, JSONObject fixture, String scheduleId) throws Exception {
		if (schedule(abbr, scheduleId) == null) {
			return StandInServer.json(new JSONObject().put("error", "Unknown session"));
		}
		JSONObject p = openPoll(abbr, fixture, null, scheduleId);
		if (p == null) {
			return StandInServer.json(new JSONObject().put("error", "No open question"));
		}
		return StandInServer.json(new JSONObject().put("status", "OK").put("question_id", p.optString("id")).put("title", p.optString("title")));
	}

	private static Res ask(String abbr, String fmid, String scheduleId, String question) throws Exception {
		JSONObject s = schedule(abbr, scheduleId);
		boolean ok = UserSync.byFmid(abbr, fmid) != null && s != null && s.optLong("questionsEnabled") != 0 && !question.trim().isEmpty();
		if (ok) {
			questions.add(new JSONObject().put("abbr", abbr).put("fmid", fmid).put("schedule", s.optString("serverId")).put("question", question.trim())
					.put("date", StandInServer.serverDate(StandInServer.now())));
		}
		return StandInServer.json(new JSONObject().put("success", ok));
	}

	private static Res submit(String abbr, JSONObject fixture, String fmid, String questionId, String response) throws Exception {
		JSONObject p = openPoll(abbr, fixture, questionId, null);
		boolean ok = UserSync.byFmid(abbr, fmid) != null && p != null && response.length() == 1
				&& response.charAt(0) >= 'A' && response.charAt(0) < 'A' + p.optInt("choices", 6);
		if (ok) {
			answers.put(abbr + "/" + questionId + "/" + fmid, response);
		}
		return StandInServer.json(new JSONObject().put("success", ok));
	}

	/** What one device sent to audience response: its answers by question id and its questions. */
	static JSONObject arsOf(String abbr, String fmid) throws Exception {
		JSONObject given = new JSONObject();
		for (Map.Entry<String, String> a : answers.entrySet()) {
			String[] key = a.getKey().split("/", 3);
			if (key[0].equals(abbr) && key[2].equals(fmid)) {
				given.put(key[1], a.getValue());
			}
		}
		JSONArray asked = new JSONArray();
		for (JSONObject q : questions) {
			if (q.optString("abbr").equals(abbr) && q.optString("fmid").equals(fmid)) {
				asked.put(new JSONObject().put("schedule", q.optString("schedule")).put("question", q.optString("question")).put("date", q.optString("date")));
			}
		}
		return new JSONObject().put("answers", given).put("questions", asked);
	}

	// ---- abstracts

	private static Res abstractBody(String abbr, String id, String crc) throws Exception {
		JSONObject paper = SampleShows.first(abbr, "SELECT body FROM papers WHERE serverId = ?", id);
		if (paper == null) {
			return StandInServer.json(404, new JSONObject().put("status", "error").put("message", "No such abstract"));
		}
		String body = paper.isNull("body") ? "" : paper.optString("body");
		CRC32 c = new CRC32();
		c.update(body.getBytes(StandardCharsets.UTF_8));
		String current = Long.toString(c.getValue());
		if (current.equals(crc.trim())) {
			return StandInServer.json(new JSONObject().put("status", "match"));
		}
		return StandInServer.json(new JSONObject().put("status", "no match").put("new_body_crc32", current).put("body", body));
	}
}
