/*
 * Stand-in back end, the outside services the app signs in to (their hosts point here through stubs/hosts), each
 * signed in to its one sample account in sample/accounts.json:
 * - Facebook's Graph API: the signed-in user's profile (me) and picture (the Facebook stand-in in stubs/com/facebook
 *   always signs in).
 * - Twitter's API: the OAuth 1.0a PIN sign-in (request_token for a show's consumer key, an authorize page that shows
 *   the PIN, access_token for the right PIN) and statuses/update, every call checked against its HMAC-SHA1
 *   signature. A kept status that matches one of a show's tweet searches joins that show's tweets feed (Feeds).
 */
package standin;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

final class ThirdParty {
	static final String FACEBOOK_HOST = "graph.facebook.com";
	static final String TWITTER_HOST = "api.twitter.com";

	private static final SecureRandom random = new SecureRandom();
	// PINs come from a seeded sequence, so that the same steps from a new start see the same PIN
	private static Random pins = new Random(1);
	/** Twitter's tokens (request and access) by token: secret, consumer (key), pin (request tokens only). */
	private static final Map<String, JSONObject> tokens = new HashMap<>();
	private static final List<JSONObject> statuses = new ArrayList<>();

	private ThirdParty() {
	}

	static void reset() {
		tokens.clear();
		statuses.clear();
		pins = new Random(1);
	}

	private static JSONObject account(String service) throws Exception {
		return new JSONObject(StandInServer.read(new File(StandInServer.SAMPLE, "accounts.json"))).getJSONObject(service);
	}

	static Res answer(Req r) throws Exception {
		if (r.at(FACEBOOK_HOST)) {
			JSONObject account = account("facebook");
			// "me" is answered without looking for an access token, while the Graph API refuses a
			// request that carries none.
			if (r.is("me")) {
				return StandInServer.json(account);
			} else if (r.is(account.optString("id"), "picture")) {
				CRC32 crc = new CRC32();
				crc.update(r.path.getBytes(StandardCharsets.UTF_8));
				int w = r.q("width").matches("\\d{1,4}") ? Integer.parseInt(r.q("width")) : 50;
				int h = r.q("height").matches("\\d{1,4}") ? Integer.parseInt(r.q("height")) : 50;
				// The image comes back directly with status 200, while the Graph API answers a
				// picture request with a redirect to the image unless told otherwise.
				return new Res(200, "image/jpeg", SampleShows.image(Math.min(w, 2048), Math.min(h, 2048), (int) crc.getValue() & 0xffffff, "jpg"));
			}
		} else if (r.at(TWITTER_HOST)) {
			return twitter(r);
		}
		return null;
	}

	// ---- Twitter

	private static Res twitter(Req r) throws Exception {
		if (r.is("oauth", "authorize")) {
			JSONObject t = tokens.get(r.q("oauth_token"));
			if (t == null || !t.has("pin")) {
				return StandInServer.html(404, "<html><body><p>This page is no longer valid. Please go back to the app and sign in again.</p></body></html>");
			}
			return StandInServer.html(200, "<html><head><title>Authorize app</title></head><body><h1>Authorize "
					+ StandInServer.escapeHtml(t.optString("app")) + " to use your account?</h1><p>Signed in as @"
					+ StandInServer.escapeHtml(account("twitter").optString("screen_name"))
					+ ".</p><p>Enter this PIN in the app to complete the authorization.</p><p>PIN: <code>" + t.optString("pin") + "</code></p></body></html>");
		}
		if (!r.method.equals("POST")) {
			return null;
		}
		Map<String, String> oauth = signed(r);
		if (oauth == null) {
			return twitterError(401, 32, "Could not authenticate you.");
		} else if (r.is("oauth", "request_token")) {
			JSONObject t = token(oauth.get("oauth_consumer_key"), false);
			t.put("app", show(oauth.get("oauth_consumer_key")).optString("name")).put("pin", String.format("%07d", pins.nextInt(10000000)));
			return StandInServer.text(200, "oauth_token=" + t.getString("token") + "&oauth_token_secret=" + t.getString("secret") + "&oauth_callback_confirmed=true");
		} else if (r.is("oauth", "access_token")) {
			JSONObject request = tokens.get(oauth.get("oauth_token"));
			if (request == null || !request.has("pin") || !request.getString("pin").equals(oauth.get("oauth_verifier"))) {
				return StandInServer.text(401, "Invalid request token or PIN.");
			}
			tokens.remove(request.getString("token"));
			JSONObject t = token(request.getString("consumer"), true);
			JSONObject user = account("twitter");
			return StandInServer.text(200, "oauth_token=" + t.getString("token") + "&oauth_token_secret=" + t.getString("secret") + "&user_id="
					+ user.optString("user_id") + "&screen_name=" + user.optString("screen_name"));
		} else if (r.is("1.1", "statuses", "update.json")) {
			JSONObject t = tokens.get(oauth.get("oauth_token"));
			if (t == null || t.has("pin")) {
				return twitterError(401, 89, "Invalid or expired token.");
			}
			String status = r.form(StandardCharsets.UTF_8).getOrDefault("status", "").trim();
			JSONObject user = account("twitter");
			JSONObject kept = new JSONObject().put("id", Long.toString(600000000000000000L + statuses.size() + 1))
					.put("date", StandInServer.serverDate(StandInServer.now())).put("from_user", user.optString("screen_name"))
					.put("from_user_profile_image", user.optString("profile_image_url")).put("content", status);
			// Every status is kept, a repeated one too, while Twitter refuses a status that
			// duplicates the user's last one.
			statuses.add(kept);
			return StandInServer.json(new JSONObject().put("id_str", kept.getString("id")).put("text", status)
					.put("user", new JSONObject().put("id_str", user.optString("user_id")).put("screen_name", user.optString("screen_name"))));
		}
		return null;
	}

	private static Res twitterError(int status, int code, String message) throws Exception {
		return StandInServer.json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	/** A new request or access token, with its secret, for the consumer with this key. */
	private static JSONObject token(String consumer, boolean access) throws Exception {
		byte[] b = new byte[20];
		random.nextBytes(b);
		String token = (access ? "a-" : "r-") + new java.math.BigInteger(1, b).toString(36);
		random.nextBytes(b);
		JSONObject t = new JSONObject().put("token", token).put("secret", new java.math.BigInteger(1, b).toString(36)).put("consumer", consumer);
		tokens.put(token, t);
		return t;
	}

	/** The show config whose twitterApiKey is this consumer key, or null. */
	private static JSONObject show(String consumerKey) throws Exception {
		for (File d : new File(StandInServer.SAMPLE).listFiles()) {
			File f = new File(d, "show.json");
			if (SampleShows.known(d.getName()) && f.isFile()) {
				JSONObject show = new JSONObject(StandInServer.read(f));
				if (!show.optString("twitterApiKey").isEmpty() && show.optString("twitterApiKey").equals(consumerKey)) {
					return show;
				}
			}
		}
		return null;
	}

	/**
	 * The request's OAuth parameters (from its Authorization header) when it is signed with HMAC-SHA1 by a known
	 * consumer and, if it names one, a known token of that consumer, else null.
	 */
	private static Map<String, String> signed(Req r) throws Exception {
		String header = r.headers.getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		Map<String, String> oauth = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) {
			oauth.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		JSONObject show = show(oauth.get("oauth_consumer_key"));
		JSONObject token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : null;
		if (show == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| oauth.containsKey("oauth_token") && (token == null || !token.getString("consumer").equals(oauth.get("oauth_consumer_key")))) {
			return null;
		}
		// the signature base string: method, URL and every parameter (header, query, form body), encoded and sorted
		List<Map<String, String>> sources = new ArrayList<>();
		sources.add(oauth);
		sources.add(r.query);
		String type = r.headers.getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			sources.add(r.form(StandardCharsets.UTF_8));
		}
		List<String[]> params = new ArrayList<>();
		for (Map<String, String> source : sources) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
					params.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
				}
			}
		}
		params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : params) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		}
		String base = r.method + "&" + encode("https://" + r.host + r.path) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(show.optString("twitterApiSecret")) + "&" + encode(token == null ? "" : token.getString("secret")))
				.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		// Only the signature is compared: oauth_timestamp and oauth_nonce are never checked, so a
		// repeated request passes, while Twitter refuses a timestamp far from its own clock.
		return expected.equals(oauth.get("oauth_signature")) ? oauth : null;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** The show's fixture tweets and every kept status that one of its searches matches (by its text), as the feed serves them. */
	static JSONArray tweets(JSONArray fixture, JSONObject searches) throws Exception {
		JSONArray out = new JSONArray(fixture != null ? fixture.toString() : "[]");
		if (searches == null) {
			return out;
		}
		for (JSONObject s : statuses) {
			for (Iterator<String> names = searches.keys(); names.hasNext();) {
				String query = searches.getString(names.next());
				if (!query.isEmpty() && s.getString("content").toLowerCase().contains(query.toLowerCase())) {
					out.put(new JSONObject(s.toString()).put("content", StandInServer.escapeHtml(s.getString("content"))).put("keyword", query));
					break;
				}
			}
		}
		return out;
	}
}
