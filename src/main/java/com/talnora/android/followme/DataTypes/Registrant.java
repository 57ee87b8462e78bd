package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * A show registrant downloaded for lead capture (user database table registrants). Only the names
 * are plain; the other contact details are in data, encrypted with the SHA hash of the show
 * abbreviation followed by the badge id, and Base64 encoded.
 */
public class Registrant extends Lead {
	public String serverId;
	public String data;

	/**
	 * Fills title, company, phone and email from data and stamps the capture time, so the
	 * registrant can be saved as a lead. A missing field, or one holding the text "null", stays
	 * empty. If data cannot be decoded or decrypted, the lead keeps just the names.
	 */
	public void decryptData(Context ctx) {
		// The time is stamped before decrypting, so a failed decrypt still gives a dated lead
		// waiting for upload.
		date = System.currentTimeMillis() / 1000;
		synced = 0;
		String key = SyncEngine.abbreviation(ctx) + badgeId;
		try {
			// The key is the hash of the text, not the text itself. Any decode, decrypt or JSON
			// failure lands in the catch.
			byte[] output = SecurityUtils.decrypt(SecurityUtils.SHAHash(key), Base64.decode(data));
			JSONObject obj = new JSONObject(new String(output, "UTF-8"));
			title = field(obj, "title");
			company = field(obj, "company");
			phone = field(obj, "phone");
			email = field(obj, "email");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String field(JSONObject obj, String name) {
		// isNull is true both for an absent key and for a JSON null.
		if (obj.isNull(name)) {
			return null;
		}
		String value = obj.optString(name, null);
		return "null".equals(value) ? null : value;
	}
}
