/*
 * Stand-in back end, users: the state kept per device (fm_id, profile, schedule, tags, visits, notes, uploads,
 * location, inbox, friends, meetings, badge link) and the calls that read or change it: android/update,
 * android/friends, friends/request, defriend, sendMessage, uploadProfilePicture, registrants (encrypted),
 * exhibitors_staff, unlock (always refused: a licence check), deviceLocation, linkBadge, and the LinkedIn and
 * session check-in pages.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

final class UserSync {
	private static final String[] PROFILE = { "first_name", "last_name", "email", "title", "company", "phone", "twitter_profile",
			"facebook_profile", "linkedin_profile", "profile_image_url" };
	// the update request's profile keys, in PROFILE order
	private static final String[] SENT = { "fn", "ln", "e", "t", "c", "p", "tp", "fp", "lp" };

	static final class Device {
		String abbr, deviceId, installId, fmid, linked;
		final JSONObject profile = new JSONObject();
		int pversion, seq, eseq, pictures;
		long statusDate;
		boolean blocksAvailability;
		final Map<Integer, JSONObject> schedule = new LinkedHashMap<>();
		final Map<String, JSONObject> tags = new LinkedHashMap<>(), visits = new LinkedHashMap<>(), abstracts = new LinkedHashMap<>();
		final Map<String, JSONObject> notes = new LinkedHashMap<>();
		final JSONObject received = new JSONObject();
		JSONObject location;
		final List<JSONObject> inbox = new ArrayList<>();
		final Set<String> sharesWith = new HashSet<>();
		final Set<String> checkins = new LinkedHashSet<>();
		/** Licences this device holds (set only by a test's own call, StandInServer.grantFeature). */
		final Set<String> unlocked = new LinkedHashSet<>();
	}

	static final class Meeting {
		String abbr, id, requester, topic, location, exhibitor, status;
		long date;
		int duration;
		final Map<String, Boolean> staff = new LinkedHashMap<>();
		final Set<String> hiddenFor = new HashSet<>();
		final JSONArray comments = new JSONArray();
	}

	private static final List<Device> devices = new ArrayList<>();
	private static final List<Meeting> meetings = new ArrayList<>();
	private static final Set<String> friendships = new HashSet<>();
	private static final List<String[]> requests = new ArrayList<>();
	private static int counter;

	private UserSync() {
	}

	static void reset() {
		devices.clear();
		meetings.clear();
		friendships.clear();
		requests.clear();
		counter = 0;
	}

	static Res answer(Req r) throws Exception {
		String abbr = r.parts[0];
		boolean post = r.method.equals("POST");
		if (r.at("m.badgelink.example") && r.parts.length == 1 && abbr.endsWith("linkBadge")) {
			abbr = abbr.substring(0, abbr.length() - "linkBadge".length());
			return SampleShows.known(abbr) ? linkBadge(r, abbr) : null;
		}
		if (!SampleShows.known(abbr)) {
			return null;
		}
		if (r.at(SampleShows.APP_HOST)) {
			if (post && r.is("*", "android", "update")) {
				return update(r, abbr);
			} else if (post && r.is("*", "android", "friends")) {
				return friends(r, abbr);
			} else if (post && r.is("*", "android", "uploadProfilePicture")) {
				return profilePicture(r, abbr);
			} else if (r.is("*", "registrants")) {
				return registrants(r, abbr);
			} else if (r.is("*", "exhibitors_staff", "*")) {
				return staff(abbr, r.parts[2]);
			} else if (r.is("*", "unlock", "*")) {
				return refuse();
			} else if (r.is("*", "linkedin", "login", "*")) {
				return linkedin(r, abbr, r.parts[3]);
			} else if (r.is("*", "attendees", "*", "schedules", "*", "checkin")) {
				return checkin(abbr, r.parts[2], r.parts[4]);
			} else if (r.is("*", "checkin", "*") && r.parts[2].endsWith(".png")) {
				Device d = byFmid(abbr, r.parts[2].substring(0, r.parts[2].length() - 4));
				return d == null || d.linked == null ? null : new Res(200, "image/png", SampleShows.image(300, 300, 0x202020, "png"));
			}
		} else if (r.at("m.vendor.example")) {
			if (r.is("*", "friends", "request")) {
				return friendRequest(abbr, r.q("myid"), r.q("theirid"));
			} else if (r.is("*", "unlock", "*")) {
				return refuse();
			}
		} else if (r.at("m.app-vendor.example") && r.is("*", "android", "defriend")) {
			return defriend(abbr, r.q("device_id"), r.q("install_id"), r.q("friend_id"));
		} else if (r.at("m.eventhost.example") && post && r.is("*", "android", "sendMessage")) {
			// the app's form entity is ISO-8859-1 unless it says otherwise
			return sendMessage(abbr, r.form(StandardCharsets.ISO_8859_1));
		} else if (r.at("m.eventapp.example") && r.is("*", "deviceLocation")) {
			Device d = byFmid(abbr, r.q("fmid"));
			return d == null || d.location == null ? StandInServer.text(404, "No location") : StandInServer.json(d.location);
		}
		return null;
	}

	// ---- devices and people

	static Device byFmid(String abbr, String fmid) {
		for (Device d : devices) {
			if (d.abbr.equals(abbr) && d.fmid.equals(fmid)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * By install id when given (a device first met without one, by its device id alone, takes it on), else by
	 * device id; the most recently used first.
	 */
	static Device find(String abbr, String deviceId, String installId) {
		boolean byInstall = installId != null && !installId.isEmpty();
		for (int pass = 0; pass < 2; pass++) {
			for (int i = devices.size() - 1; i >= 0; i--) {
				Device d = devices.get(i);
				boolean match = !d.abbr.equals(abbr) ? false
						: !byInstall ? d.deviceId.equals(String.valueOf(deviceId))
						: pass == 0 ? installId.equals(d.installId) : d.installId == null && d.deviceId.equals(String.valueOf(deviceId));
				if (match) {
					if (byInstall) {
						d.installId = installId;
					}
					devices.remove(i);
					devices.add(d);
					return d;
				}
			}
		}
		return null;
	}

	private static Device create(String abbr, String deviceId, String installId, String fmid) {
		Device d = new Device();
		d.abbr = abbr;
		d.deviceId = String.valueOf(deviceId);
		d.installId = installId != null && !installId.isEmpty() ? installId : null;
		d.fmid = fmid != null && !fmid.isEmpty() ? fmid : "fm" + (++counter);
		devices.add(d);
		return d;
	}

	static JSONArray registrants(String abbr) throws Exception {
		JSONArray a = SampleShows.fixture(abbr).optJSONArray("registrants");
		return a != null ? a : new JSONArray();
	}

	private static JSONObject registrant(String abbr, String key, String value) throws Exception {
		JSONArray regs = registrants(abbr);
		for (int i = 0; i < regs.length(); i++) {
			if (regs.getJSONObject(i).optString(key).equalsIgnoreCase(value.trim())) {
				return regs.getJSONObject(i);
			}
		}
		return null;
	}

	/** A device user, a registrant or a listed attendee by id, in the friends answer's field names. */
	static JSONObject person(String abbr, String id) throws Exception {
		if (id == null || id.isEmpty()) {
			return null;
		}
		JSONObject p = new JSONObject().put("id", id);
		Device d = byFmid(abbr, id);
		JSONObject reg = d == null ? registrant(abbr, "attendee_id", id) : null;
		if (d != null || reg != null) {
			JSONObject from = d != null ? d.profile : reg;
			for (String k : PROFILE) {
				p.put(k, from.optString(k, ""));
			}
			if (reg != null) {
				p.put("profile_image_url", reg.optString("photo", ""));
			}
			p.put("status", d != null ? d.profile.optString("status", "") : "");
			p.put("status_date", d != null ? (double) d.statusDate : 0);
			return p;
		}
		JSONObject row = SampleShows.first(abbr, "SELECT name, title, company, email, phone, photoUrl, twitter, facebook, linkedin FROM people WHERE attendee_id = ?", id);
		if (row == null) {
			return null;
		}
		String name = row.optString("name", "").trim();
		int space = name.lastIndexOf(' ');
		p.put("first_name", space < 0 ? name : name.substring(0, space)).put("last_name", space < 0 ? "" : name.substring(space + 1));
		p.put("title", text(row, "title")).put("company", text(row, "company")).put("email", text(row, "email")).put("phone", text(row, "phone"));
		p.put("twitter_profile", text(row, "twitter")).put("facebook_profile", text(row, "facebook")).put("linkedin_profile", text(row, "linkedin"));
		p.put("profile_image_url", text(row, "photoUrl")).put("status", "").put("status_date", 0.0);
		return p;
	}

	private static String text(JSONObject row, String key) {
		return row.isNull(key) ? "" : row.optString(key);
	}

	/** Test setup: the device (by fm_id) holds a licence for a locked feature; false when no such device. */
	static boolean grant(String abbr, String fmid, String feature) {
		Device d = byFmid(abbr, fmid);
		if (d == null) {
			return false;
		}
		d.unlocked.add(feature);
		return true;
	}

	static JSONObject describe(String abbr, String fmid) {
		Device d = byFmid(abbr, fmid);
		if (d == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject().put("fm_id", d.fmid).put("device_id", d.deviceId).put("install_id", d.installId)
					.put("linked_attendee_id", d.linked).put("profile", d.profile).put("pversion", d.pversion)
					.put("schedule", new JSONArray(d.schedule.values())).put("exhibitor_tags", new JSONArray(d.tags.values()))
					.put("exhibitor_visits", new JSONArray(d.visits.values())).put("abstract_tags", new JSONArray(d.abstracts.values()))
					.put("notes", new JSONArray(d.notes.values())).put("received", d.received).put("location", d.location)
					.put("inbox", new JSONArray(d.inbox)).put("shares_schedule_with", new JSONArray(d.sharesWith))
					.put("checkins", new JSONArray(d.checkins)).put("friends", new JSONArray(friendsOf(abbr, d.fmid)))
					.put("ars", Feeds.arsOf(abbr, d.fmid));
			return o;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- android/update

	private static Res update(Req r, String abbr) throws Exception {
		JSONObject in = new JSONObject(r.text());
		String fmid = r.q("fmid");
		Device d = fmid.isEmpty() ? null : byFmid(abbr, fmid);
		if (d == null) {
			d = find(abbr, in.optString("device_id", null), in.optString("install_id", null));
		}
		if (d == null) {
			d = create(abbr, in.optString("device_id", null), in.optString("install_id", null), fmid);
		}
		d.blocksAvailability = in.optBoolean("schedule_blocks_availability");
		int si = number(r.q("si")), ei = number(r.q("ei"));

		JSONObject p = in.optJSONObject("p");
		if (p != null && p.optInt("v") > d.pversion) {
			for (int i = 0; i < SENT.length; i++) {
				d.profile.put(PROFILE[i], p.optString(SENT[i], ""));
			}
			if (!p.optString("s", "").equals(d.profile.optString("status", ""))) {
				d.statusDate = StandInServer.now() / 1000;
			}
			d.profile.put("status", p.optString("s", "")).put("pub", p.optBoolean("pub")).put("language_code", p.optString("language_code", ""));
			d.pversion = p.optInt("v");
		}

		JSONArray newIds = new JSONArray();
		JSONArray items = array(in, "si");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String ssid = item.optString("ssid", "");
			JSONObject old = d.schedule.get(item.optInt("id", 0));
			for (Iterator<JSONObject> it = d.schedule.values().iterator(); old == null && !ssid.isEmpty() && it.hasNext();) {
				JSONObject o = it.next();
				old = ssid.equals(o.optString("ssid")) ? o : null;
			}
			int id = old != null ? old.getInt("id") : ++counter;
			item.put("id", id).put("seq", ++d.seq);
			d.schedule.put(id, item);
			newIds.put(id);
		}
		flags(array(in, "eb"), "esi", d.tags, d);
		flags(array(in, "ev"), "esi", d.visits, d);
		flags(array(in, "ab"), "asi", d.abstracts, d);
		JSONArray notes = array(in, "notes");
		for (int i = 0; i < notes.length(); i++) {
			d.notes.put(notes.getJSONObject(i).optString("model_id"), notes.getJSONObject(i));
		}
		for (String key : new String[] { "r", "survey", "hunt", "leads", "s", "l" }) {
			JSONArray got = array(in, key);
			JSONArray all = d.received.optJSONArray(key) != null ? d.received.optJSONArray(key) : new JSONArray();
			for (int i = 0; i < got.length(); i++) {
				all.put(got.get(i));
			}
			d.received.put(key, all);
		}
		locate(abbr, d, array(in, "l"), in.optJSONObject("i"));
		JSONArray asked = array(in, "requestMeetings");
		for (int i = 0; i < asked.length(); i++) {
			requestMeeting(abbr, d, asked.getJSONObject(i));
		}
		JSONArray answers = array(in, "meetingResponses");
		for (int i = 0; i < answers.length(); i++) {
			respond(d, answers.getJSONObject(i));
		}
		return StandInServer.json(state(abbr, d, si, ei, newIds));
	}

	private static JSONArray array(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		return a != null ? a : new JSONArray();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void flags(JSONArray in, String key, Map<String, JSONObject> into, Device d) throws Exception {
		for (int i = 0; i < in.length(); i++) {
			JSONObject f = in.getJSONObject(i);
			into.put(f.optString(key), new JSONObject().put("id", f.optString(key)).put("deleted", f.optBoolean("del")).put("seq", ++d.eseq));
		}
	}

	/** The newest uploaded location; its place is the "i" entry whose index is "p" and that names a place. */
	private static void locate(String abbr, Device d, JSONArray locations, JSONObject ids) throws Exception {
		JSONObject last = null;
		for (int i = 0; i < locations.length(); i++) {
			JSONObject l = locations.getJSONObject(i);
			if (last == null || StandInServer.parseDate(l.optString("d")) >= StandInServer.parseDate(last.optString("d"))) {
				last = l;
			}
		}
		if (last == null || ids == null) {
			return;
		}
		JSONArray names = ids.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String place = names.getString(i);
			if (ids.optInt(place, -1) == last.optInt("p") && SampleShows.first(abbr, "SELECT rowid FROM places WHERE serverId = ?", place) != null) {
				d.location = new JSONObject().put("x", last.optDouble("x")).put("y", last.optDouble("y")).put("accuracy", last.optDouble("a"))
						.put("place_id", place);
			}
		}
	}

	private static JSONObject state(String abbr, Device d, int si, int ei, JSONArray newIds) throws Exception {
		JSONObject out = new JSONObject();
		out.put("serverTime", StandInServer.now() / 1000).put("fm_id", d.fmid).put("si", d.seq).put("ei", d.eseq);
		out.put("profile", profile(d)).put("pversion", d.pversion).put("new_schedule_ids", newIds);
		JSONArray schedule = new JSONArray(), custom = new JSONArray();
		for (JSONObject item : d.schedule.values()) {
			if (item.optInt("seq") <= si) {
				continue;
			}
			if (!item.optString("ssid", "").isEmpty()) {
				schedule.put(new JSONObject().put("schedule_id", item.optString("ssid")).put("is_deleted", item.optBoolean("del")));
			} else {
				custom.put(new JSONObject().put("id", item.getInt("id")).put("schedule_id", "")
						.put("start", StandInServer.serverDate(StandInServer.parseDate(item.optString("date"))))
						.put("minutes_long", (int) item.optDouble("dur", 0)).put("title", item.optString("n", ""))
						.put("is_external", item.optBoolean("ex")).put("location_description", item.optString("l", ""))
						.put("notes", item.optString("not", "")).put("color", item.optInt("c", 8385))
						.put("exhibitor_id", item.optString("esid", "")).put("deleted", item.optBoolean("del")));
			}
		}
		out.put("schedule", schedule).put("custom_schedule", custom);
		out.put("exhibitors", changed(d.tags, ei, "exhibitor_id")).put("exhibitors_visited", changed(d.visits, ei, "exhibitor_id"));
		JSONArray abstracts = changed(d.abstracts, ei, "abstract_id");
		for (int i = 0; i < abstracts.length(); i++) {
			abstracts.getJSONObject(i).put("is_external", false);
		}
		out.put("abstracts", abstracts).put("notes", new JSONArray(d.notes.values()));
		JSONArray mine = new JSONArray();
		for (Meeting m : meetings) {
			String viewer = viewer(d, m);
			if (viewer != null) {
				mine.put(meeting(m, viewer));
			}
		}
		out.put("meetings", mine).put("inbox", new JSONArray(d.inbox));
		// no code is ever redeemed here: unlocked_features names only what a test's own setup granted this device
		if (!d.unlocked.isEmpty()) {
			JSONObject unlocked = new JSONObject();
			for (String feature : d.unlocked) {
				unlocked.put(feature, true);
			}
			out.put("unlocked_features", unlocked);
		}
		out.put("beta", false);
		String staff = d.linked != null && SampleShows.first(abbr, "SELECT rowid FROM exhibitorStaff WHERE serverId = ?", d.linked) != null ? d.linked : "";
		out.put("linked_staff_id", staff);
		if (d.linked != null) {
			out.put("quick_checkin_image_url", "https://" + SampleShows.APP_HOST + "/" + abbr + "/checkin/" + d.fmid + ".png");
		}
		return out;
	}

	private static JSONObject profile(Device d) throws Exception {
		JSONObject p = new JSONObject();
		for (String k : PROFILE) {
			p.put(k, d.profile.optString(k, ""));
		}
		if (!d.profile.optString("language_code", "").isEmpty()) {
			p.put("language_code", d.profile.optString("language_code"));
		}
		return p;
	}

	private static JSONArray changed(Map<String, JSONObject> flags, int since, String idKey) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject f : flags.values()) {
			if (f.optInt("seq") > since) {
				out.put(new JSONObject().put(idKey, f.optString("id")).put("deleted", f.optBoolean("deleted")));
			}
		}
		return out;
	}

	// ---- meetings

	private static void requestMeeting(String abbr, Device d, JSONObject q) throws Exception {
		long date = StandInServer.parseDate(q.optString("date"));
		if (date < 0) {
			return;
		}
		Meeting m = new Meeting();
		m.abbr = abbr;
		m.id = "mtg" + (++counter);
		m.requester = d.fmid;
		m.topic = q.optString("topic", "");
		m.location = q.optString("location", "");
		m.exhibitor = q.optString("exhibitor_id", "");
		m.date = date;
		try {
			m.duration = (int) Double.parseDouble(q.optString("duration", "0"));
		} catch (NumberFormatException e) {
			m.duration = 0;
		}
		String wanted = q.optString("attendee_id", "");
		for (JSONObject s : SampleShows.query(abbr, "SELECT serverId FROM exhibitorStaff WHERE exhibitorId = ? ORDER BY rowid", m.exhibitor)) {
			if (wanted.isEmpty() || wanted.equals(s.optString("serverId"))) {
				m.staff.put(s.optString("serverId"), false);
			}
		}
		m.status = m.staff.isEmpty() ? "declined" : "pending";
		meetings.add(m);
	}

	/** The id under which a device takes part in a meeting (its fm_id, or the staff member it is linked to). */
	private static String viewer(Device d, Meeting m) {
		if (!m.abbr.equals(d.abbr)) {
			return null;
		}
		if (m.requester.equals(d.fmid)) {
			return d.fmid;
		}
		return d.linked != null && m.staff.containsKey(d.linked) ? d.linked : null;
	}

	private static void respond(Device d, JSONObject a) throws Exception {
		for (Meeting m : meetings) {
			String who = viewer(d, m);
			if (who == null || !m.id.equals(a.optString("meeting_id"))) {
				continue;
			}
			String response = a.optString("response", "");
			if (m.staff.containsKey(who) && response.equals("accept")) {
				m.staff.put(who, true);
				m.status = m.staff.containsValue(false) ? "pending" : "accepted";
			} else if (response.equals("decline_and_hide")) {
				m.status = "declined";
				m.hiddenFor.add(who);
			}
			long date = StandInServer.parseDate(a.optString("date", ""));
			if (date > 0 && date != m.date) {
				// a new time: the one who proposed it agrees, everyone else is asked again
				m.date = date;
				for (String s : m.staff.keySet()) {
					m.staff.put(s, s.equals(who));
				}
				m.status = m.staff.containsValue(false) ? "pending" : "accepted";
			}
			JSONArray comments = array(a, "comments");
			for (int i = 0; i < comments.length(); i++) {
				m.comments.put(new JSONObject().put("date", StandInServer.serverDate(StandInServer.now())).put("attendee_id", who)
						.put("text", comments.getJSONObject(i).optString("text")));
			}
		}
	}

	private static JSONObject meeting(Meeting m, String viewer) throws Exception {
		JSONArray attendees = new JSONArray();
		attendees.put(attendee(m.abbr, m.requester, true, false));
		for (Map.Entry<String, Boolean> s : m.staff.entrySet()) {
			attendees.put(attendee(m.abbr, s.getKey(), s.getValue(), true));
		}
		return new JSONObject().put("_id", m.id).put("topic", m.topic).put("duration", m.duration).put("status", m.status)
				.put("location", m.location).put("exhibitor_id", m.exhibitor).put("date", StandInServer.gmtDate(m.date))
				.put("hidden", m.hiddenFor.contains(viewer) ? "true" : "false").put("comments", m.comments).put("attendees", attendees);
	}

	private static JSONObject attendee(String abbr, String id, boolean accepted, boolean staff) throws Exception {
		JSONObject p = person(abbr, id);
		p = p != null ? p : new JSONObject();
		return new JSONObject().put("attendee_id", id)
				.put("name", (p.optString("first_name", "") + " " + p.optString("last_name", "")).trim())
				.put("picture_url", p.optString("profile_image_url", "")).put("title", p.optString("title", ""))
				.put("phone", p.optString("phone", "")).put("company", p.optString("company", "")).put("email", p.optString("email", ""))
				.put("accepted", accepted ? "true" : "false").put("staff", staff);
	}

	/** Staff availability: their meeting slots minus confirmed meetings (and schedules that block availability). */
	private static Res staff(String abbr, String exhibitorId) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject s : SampleShows.query(abbr, "SELECT serverId, meetingSlots FROM exhibitorStaff WHERE exhibitorId = ? ORDER BY rowid", exhibitorId)) {
			String id = s.optString("serverId");
			List<long[]> busy = new ArrayList<>();
			for (Meeting m : meetings) {
				if (m.abbr.equals(abbr) && m.status.equals("accepted") && m.staff.containsKey(id)) {
					busy.add(new long[] { m.date, m.date + m.duration * 60000L });
				}
			}
			for (Device d : devices) {
				if (d.abbr.equals(abbr) && id.equals(d.linked) && d.blocksAvailability) {
					for (JSONObject item : d.schedule.values()) {
						long start = StandInServer.parseDate(item.optString("date"));
						if (!item.optBoolean("del") && start > 0) {
							busy.add(new long[] { start, start + (long) (item.optDouble("dur", 0) * 60000) });
						}
					}
				}
			}
			JSONArray free = new JSONArray();
			JSONArray slots = new JSONArray(s.isNull("meetingSlots") ? "[]" : s.getString("meetingSlots"));
			for (int i = 0; i < slots.length(); i++) {
				JSONObject slot = slots.getJSONObject(i);
				List<long[]> pieces = new ArrayList<>();
				pieces.add(new long[] { StandInServer.parseDate(slot.optString("start", slot.optString("start_time"))),
						StandInServer.parseDate(slot.optString("end", slot.optString("end_time"))) });
				for (long[] b : busy) {
					List<long[]> rest = new ArrayList<>();
					for (long[] piece : pieces) {
						if (b[1] <= piece[0] || b[0] >= piece[1]) {
							rest.add(piece);
							continue;
						}
						if (b[0] > piece[0]) {
							rest.add(new long[] { piece[0], b[0] });
						}
						if (b[1] < piece[1]) {
							rest.add(new long[] { b[1], piece[1] });
						}
					}
					pieces = rest;
				}
				for (long[] piece : pieces) {
					if (piece[0] >= 0 && piece[1] > piece[0]) {
						free.put(new JSONObject().put("start", StandInServer.gmtDate(piece[0])).put("end", StandInServer.gmtDate(piece[1])));
					}
				}
			}
			JSONArray taken = new JSONArray();
			for (long[] b : busy) {
				taken.put(new JSONObject().put("start", StandInServer.gmtDate(b[0])).put("end", StandInServer.gmtDate(b[1])));
			}
			out.put(new JSONObject().put("attendee_id", id).put("meeting_slots", free).put("busy_slots", taken));
		}
		return StandInServer.json(out);
	}

	// ---- friends and messages

	private static String pair(String abbr, String a, String b) {
		return a.compareTo(b) < 0 ? abbr + "\n" + a + "\n" + b : abbr + "\n" + b + "\n" + a;
	}

	private static List<String> friendsOf(String abbr, String id) {
		List<String> out = new ArrayList<>();
		for (String f : friendships) {
			String[] p = f.split("\n");
			if (p[0].equals(abbr) && (p[1].equals(id) || p[2].equals(id))) {
				out.add(p[1].equals(id) ? p[2] : p[1]);
			}
		}
		out.sort(null);
		return out;
	}

	private static Res friends(Req r, String abbr) throws Exception {
		Device d = find(abbr, r.q("device_id"), r.q("install_id"));
		if (d == null) {
			return StandInServer.text(404, "Unknown device");
		}
		JSONArray sent = array(new JSONObject(r.text()), "friends");
		for (int i = 0; i < sent.length(); i++) {
			String id = sent.getJSONObject(i).optString("id");
			if (friendships.contains(pair(abbr, d.fmid, id)) && sent.getJSONObject(i).optBoolean("publish_schedule_to") != d.sharesWith.contains(id)) {
				if (!d.sharesWith.remove(id)) {
					d.sharesWith.add(id);
				}
				counter++;
			}
		}
		JSONArray list = new JSONArray();
		for (String id : friendsOf(abbr, d.fmid)) {
			JSONObject f = person(abbr, id);
			if (f == null) {
				continue;
			}
			Device other = byFmid(abbr, id);
			boolean theyShare = other != null && other.sharesWith.contains(d.fmid);
			f.put("profile_thumb_url", f.optString("profile_image_url")).put("status_exhibitor_id", "")
					.put("sharing_schedule", theyShare).put("sending_schedule", d.sharesWith.contains(id)).put("ts", counter);
			JSONArray schedule = new JSONArray();
			for (JSONObject item : theyShare ? other.schedule.values() : new ArrayList<JSONObject>()) {
				schedule.put(new JSONObject().put("id", item.getInt("id")).put("schedule_id", item.optString("ssid", ""))
						.put("deleted", item.optBoolean("del")).put("title", item.optString("n", "")).put("description", item.optString("not", ""))
						.put("minutes_long", (int) item.optDouble("dur", 0)).put("start", StandInServer.serverDate(StandInServer.parseDate(item.optString("date"))))
						.put("location_description", item.optString("l", "")).put("exhibitor_id", item.optString("esid", "")));
			}
			list.put(f.put("schedule", schedule));
		}
		JSONArray pending = new JSONArray();
		for (String[] q : requests) {
			JSONObject from = q[0].equals(abbr) && q[2].equals(d.fmid) ? person(abbr, q[1]) : null;
			if (from != null) {
				pending.put(new JSONObject().put("id", q[1]).put("key", md5(q[0] + q[1] + q[2])).put("first_name", from.optString("first_name"))
						.put("last_name", from.optString("last_name")).put("title", from.optString("title")).put("company", from.optString("company"))
						.put("profile_image_url", from.optString("profile_image_url")).put("ignored", false));
			}
		}
		return StandInServer.json(new JSONObject().put("ts", Integer.toString(counter)).put("friends", list).put("requests", pending));
	}

	private static Res friendRequest(String abbr, String myid, String theirid) throws Exception {
		if (byFmid(abbr, myid) == null) {
			return StandInServer.text(403, "Please synchronize before sending friend requests.");
		}
		JSONObject them = person(abbr, theirid);
		if (them == null) {
			return StandInServer.text(404, "This attendee could not be found.");
		}
		if (myid.equals(theirid)) {
			return StandInServer.text(409, "You cannot send a friend request to yourself.");
		}
		if (friendships.contains(pair(abbr, myid, theirid))) {
			return StandInServer.text(409, "You are already friends.");
		}
		for (String[] q : requests) {
			if (q[0].equals(abbr) && q[1].equals(myid) && q[2].equals(theirid)) {
				return StandInServer.text(409, "A friend request has already been sent.");
			}
		}
		counter++;
		boolean theyAsked = requests.removeIf(q -> q[0].equals(abbr) && q[1].equals(theirid) && q[2].equals(myid));
		JSONObject reg = byFmid(abbr, theirid) == null ? registrant(abbr, "attendee_id", theirid) : null;
		if (theyAsked || reg != null && reg.optBoolean("acceptsFriendRequests")) {
			friendships.add(pair(abbr, myid, theirid));
		} else {
			requests.add(new String[] { abbr, myid, theirid });
		}
		return StandInServer.text(200, "OK");
	}

	private static Res defriend(String abbr, String deviceId, String installId, String friendId) {
		Device d = find(abbr, deviceId, installId);
		if (d == null || !friendships.remove(pair(abbr, d.fmid, friendId))) {
			return StandInServer.text(200, "NOT_FOUND");
		}
		counter++;
		d.sharesWith.remove(friendId);
		Device other = byFmid(abbr, friendId);
		if (other != null) {
			other.sharesWith.remove(d.fmid);
		}
		return StandInServer.text(200, "OK");
	}

	private static Res sendMessage(String abbr, Map<String, String> form) throws Exception {
		Device d = find(abbr, form.get("device_id"), form.get("install_id"));
		String to = form.getOrDefault("to", "");
		if (d == null || !friendships.contains(pair(abbr, d.fmid, to))) {
			return StandInServer.text(403, "Messages can only be sent to friends.");
		}
		Device other = byFmid(abbr, to);
		if (other != null) {
			other.inbox.add(new JSONObject().put("_id", "msg" + (++counter)).put("date", StandInServer.serverDate(StandInServer.now()))
					.put("from_attendee_id", d.fmid).put("from_exhibitor_id", "").put("message", form.getOrDefault("message", ""))
					.put("subject", form.getOrDefault("subject", "")).put("meeting_id", ""));
		}
		return StandInServer.text(200, "OK");
	}

	private static Res profilePicture(Req r, String abbr) throws Exception {
		Map<String, byte[]> parts = r.multipart();
		Device d = find(abbr, string(parts.get("device_id")), string(parts.get("install_id")));
		if (d == null) {
			return StandInServer.text(404, "Unknown device");
		}
		if (string(parts.get("delete")).equals("true")) {
			d.profile.put("profile_image_url", "");
		} else if (parts.get("image") != null && parts.get("image").length > 0) {
			String path = "/" + abbr + "/profile/" + d.fmid + "-" + (++d.pictures) + ".jpg";
			SampleShows.uploads.put(SampleShows.APP_HOST + path, parts.get("image"));
			d.profile.put("profile_image_url", "https://" + SampleShows.APP_HOST + path);
		} else {
			return StandInServer.text(400, "No image");
		}
		return StandInServer.text(200, "OK");
	}

	static String string(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	// ---- registrants and badges

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	/** Base64(IV + AES/CBC/PKCS5Padding(JSON)) under the key SHA-256(abbr + badge). */
	static String encrypt(String abbr, String badge, String plain) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest((abbr + badge).getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] blob = new byte[16 + body.length];
		System.arraycopy(iv, 0, blob, 0, 16);
		System.arraycopy(body, 0, blob, 16, body.length);
		return Base64.getEncoder().encodeToString(blob);
	}

	/** The registrants after position "since" (1-based fixture order), their details encrypted per badge. */
	private static Res registrants(Req r, String abbr) throws Exception {
		int since = number(r.q("since"));
		JSONArray regs = registrants(abbr);
		JSONArray out = new JSONArray();
		for (int i = since; i < regs.length(); i++) {
			JSONObject g = regs.getJSONObject(i);
			JSONObject data = new JSONObject().put("title", g.optString("title")).put("company", g.optString("company"))
					.put("phone", g.optString("phone")).put("email", g.optString("email"));
			out.put(new JSONObject().put("id", md5(abbr + g.optString("badge"))).put("first_name", g.optString("first_name"))
					.put("last_name", g.optString("last_name")).put("data", encrypt(abbr, g.optString("badge"), data.toString())));
		}
		return StandInServer.json(new JSONObject().put("next_since", Math.max(since, regs.length())).put("registrants", out));
	}

	private static Res linkBadge(Req r, String abbr) throws Exception {
		JSONObject g = registrant(abbr, "badge", r.q("badge"));
		if (g == null || !g.optString("last_name").equalsIgnoreCase(r.q("lastName").trim())) {
			return StandInServer.json(new JSONObject().put("error", true).put("message", "No registration matches this badge and last name."));
		}
		Device d = find(abbr, r.q("device_id"), null);
		if (d == null) {
			d = create(abbr, r.q("device_id"), null, null);
		}
		d.linked = g.optString("attendee_id");
		for (String k : PROFILE) {
			d.profile.put(k, g.optString(k.equals("profile_image_url") ? "photo" : k, ""));
		}
		d.pversion++;
		JSONObject p = profile(d);
		return StandInServer.json(new JSONObject().put("error", false).put("profile", p.put("version", d.pversion)));
	}

	/** A licence check: no code unlocks anything here. */
	private static Res refuse() throws Exception {
		return StandInServer.json(new JSONObject().put("result", "ERROR").put("message", "Invalid code"));
	}

	// ---- pages

	private static String page(String title, String body, String next) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ (next != null ? "<meta http-equiv=\"refresh\" content=\"0; url=" + next + "\">" : "") + "<title>" + StandInServer.escapeHtml(title)
				+ "</title></head>\n<body>\n<h1>" + StandInServer.escapeHtml(title) + "</h1>\n" + body
				+ (next != null ? "\n<p><a href=\"" + next + "\">Continue</a></p>" : "") + "\n</body></html>\n";
	}

	/** LinkedIn import: a form (GET) that sets the profile (POST), then hands back to the app with <scheme>://sync. */
	private static Res linkedin(Req r, String abbr, String fmid) throws Exception {
		Device d = byFmid(abbr, fmid);
		if (d == null) {
			return StandInServer.html(404, page("LinkedIn", "<p>Please synchronize the app first, then sign in again.</p>", null));
		}
		if (r.method.equals("POST")) {
			Map<String, String> form = r.form(StandardCharsets.UTF_8);
			for (String k : PROFILE) {
				if (form.containsKey(k) && !form.get(k).trim().isEmpty()) {
					d.profile.put(k, form.get(k).trim());
				}
			}
			d.pversion++;
			return StandInServer.html(200, page("LinkedIn", "<p>Your profile has been imported.</p>", SampleShows.scheme() + "://sync"));
		}
		StringBuilder b = new StringBuilder("<form method=\"post\" accept-charset=\"utf-8\">\n");
		String[] labels = { "First name", "Last name", "Email", "Headline", "Company", "Phone" };
		String[] keys = { "first_name", "last_name", "email", "title", "company", "phone", "linkedin_profile" };
		for (int i = 0; i < keys.length; i++) {
			b.append("<p><label>").append(i < labels.length ? labels[i] : "Public profile URL").append(" <input name=\"").append(keys[i])
					.append("\" value=\"").append(StandInServer.escapeHtml(d.profile.optString(keys[i], ""))).append("\"></label></p>\n");
		}
		b.append("<p><input type=\"submit\" value=\"Import from LinkedIn\"></p>\n</form>");
		return StandInServer.html(200, page("LinkedIn", b.toString(), null));
	}

	/** Session check-in: succeeds for a known device while the session runs and has check-in enabled. */
	private static Res checkin(String abbr, String fmid, String scheduleId) throws Exception {
		Device d = byFmid(abbr, fmid);
		JSONObject s = SampleShows.first(abbr, "SELECT schedules.date, schedules.duration, sessions.title, sessions.checkinEnabled FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", scheduleId);
		long now = StandInServer.now() / 1000;
		String why = d == null ? "We could not find your registration. Please synchronize the app and try again."
				: s == null ? "This session could not be found."
				: s.optLong("checkinEnabled") == 0 ? "Check-in is not available for this session."
				: now < s.optLong("date") || now > s.optLong("date") + s.optLong("duration") * 60 ? "Check-in is only open while the session runs."
				: null;
		if (why != null) {
			return StandInServer.html(200, page("Check-in", "<p>" + why + "</p>", SampleShows.scheme() + "://checkinFailure"));
		}
		d.checkins.add(scheduleId);
		return StandInServer.html(200, page("Check-in", "<p>You are checked in to " + StandInServer.escapeHtml(s.optString("title")) + ".</p>",
				SampleShows.scheme() + "://checkinSuccess"));
	}
}
