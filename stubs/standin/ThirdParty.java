/*
 * Stand-in back end, the outside services the app signs in to (their hosts point here through stubs/hosts):
 * Facebook's Graph API, the signed-in user's profile (me) and picture, for the one sample account in
 * sample/facebook.json (the Facebook stand-in in stubs/com/facebook always signs in to it).
 */
package standin;

import java.io.File;
import java.util.zip.CRC32;

import org.json.JSONObject;

import standin.StandInServer.Req;
import standin.StandInServer.Res;

final class ThirdParty {
	static final String FACEBOOK_HOST = "graph.facebook.com";

	private ThirdParty() {
	}

	static Res answer(Req r) throws Exception {
		if (r.at(FACEBOOK_HOST)) {
			JSONObject account = new JSONObject(StandInServer.read(new File(StandInServer.SAMPLE, "facebook.json")));
			if (r.is("me")) {
				return StandInServer.json(account);
			} else if (r.is(account.optString("id"), "picture")) {
				CRC32 crc = new CRC32();
				crc.update(r.path.getBytes("UTF-8"));
				int w = r.q("width").matches("\\d{1,4}") ? Integer.parseInt(r.q("width")) : 50;
				int h = r.q("height").matches("\\d{1,4}") ? Integer.parseInt(r.q("height")) : 50;
				return new Res(200, "image/jpeg", SampleShows.image(Math.min(w, 2048), Math.min(h, 2048), (int) crc.getValue() & 0xffffff, "jpg"));
			}
			return StandInServer.json(404, new JSONObject().put("error", new JSONObject().put("message", "Unknown path components: " + r.path)));
		}
		return null;
	}
}
