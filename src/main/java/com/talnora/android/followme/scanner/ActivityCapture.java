package com.talnora.android.followme.scanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.ActionBar;
import com.talnora.android.followme.CaptureLeads;
import com.talnora.android.followme.FMUriLauncher;
import com.talnora.android.followme.Leads;
import com.talnora.android.followme.QRHistory;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedActivity;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.rheum2014.R;

import java.util.HashMap;

/**
 * The code scanner. The camera and the barcode decoder are a device: here the text a code holds
 * is typed into a field, and handleDecode does with it what the app does with a scanned code.
 *
 * Lead mode (started by CaptureLeads, which always passes "allowSmartSourceScan"): the code is an
 * attendee badge. A badge that carries the lead's own fields (see parseLeadFields) is saved as it
 * is when smart-source badges are allowed; any other badge id is looked up and decrypted from the
 * registrants. With quick capture on, the scanner stays open for the next badge.
 *
 * QR mode (any other start): the code is remembered in the scan history, unless it is there
 * already, and then opened like a link of the app.
 */
public class ActivityCapture extends TimedActivity implements Leads.ScannerCallback, ActionBar.ActionBarOnItemPressedListener, View.OnClickListener {

	private boolean leadMode;
	private boolean allowSmartSourceScan;
	private EditText codeField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_capture);

		// Lead mode depends only on whether the extra is there. An extra set to false still gives
		// lead mode, with smart-source badges turned off.
		leadMode = getIntent().hasExtra("allowSmartSourceScan");
		allowSmartSourceScan = getIntent().getBooleanExtra("allowSmartSourceScan", false);
		setTimedAction(leadMode ? "Lead Scanner" : "QR Scanner");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Scan"));
		actionBar.setOnItemPressedListener(this);
		if (leadMode) {
			actionBar.addRightButton(SyncEngine.localizeString(this, "Settings"));
		}

		TextView status = (TextView) findViewById(R.id.status_view);
		status.setText(SyncEngine.localizeString(this, leadMode ? "scanBadgePrompt" : "scanCodePrompt",
				leadMode ? "Enter the code on the badge:" : "Enter the text of the code:"));

		codeField = (EditText) findViewById(R.id.contents_text_view);
		codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// GO from the soft keyboard, or Enter pressed on a hardware keyboard. The Enter
				// key-up returns false. For soft-keyboard actions, event can be null.
				if (actionId == EditorInfo.IME_ACTION_GO || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					decode();
					return true;
				}
				return false;
			}
		});

		Button decodeButton = (Button) findViewById(R.id.decode);
		decodeButton.setText(SyncEngine.localizeString(this, "Scan"));
		decodeButton.setOnClickListener(this);

		Button historyButton = (Button) findViewById(R.id.history);
		historyButton.setText(SyncEngine.localizeString(this, "QR History"));
		historyButton.setOnClickListener(this);
		historyButton.setVisibility(leadMode ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.decode) {
			decode();
		} else if (v.getId() == R.id.history) {
			// QRHistory's back key reopens the scanner, so this one makes way for it.
			startActivity(new Intent(this, QRHistory.class));
			finish();
		}
	}

	/**
	 * Index 0 is the lead scanner's settings (quick capture).
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		if (leadMode && index == 0) {
			Leads.showScannerSettings(this);
		}
	}

	private void decode() {
		String text = codeField.getText().toString().trim();
		// Empty or all-blank input does nothing, and the field keeps what was typed.
		if (text.length() > 0) {
			handleDecode(text);
		}
	}

	/**
	 * What a scanned code does; the field is cleared for the next one first, so a callback that
	 * resets the scanner finds it ready.
	 */
	void handleDecode(String text) {
		codeField.setText("");
		if (leadMode) {
			HashMap<String, String> lead = parseLeadFields(text);
			// A badge that carries fields, scanned while smart-source badges are off, still gets
			// its id looked up.
			if (lead != null && allowSmartSourceScan) {
				CaptureLeads.saveScannedLead(this, lead, this);
			} else {
				// Text with no id field is looked up as a badge id exactly as typed.
				String badgeId = (lead != null) ? lead.get("id") : text;
				// This context shows the lookup's dialogs (unknown badge, name check) over the
				// scanner; this callback resets it afterwards.
				CaptureLeads.captureLead(badgeId, this, this);
			}
		} else {
			// A code is stored in the history only once, but it opens every time it is scanned.
			if (!UserDatabase.isQRCodeScanned(this, text)) {
				UserDatabase.saveQRCode(this, text);
			}
			FMUriLauncher.launchUri(this, Uri.parse(text));
		}
	}

	/**
	 * A badge that carries the lead itself holds its fields as a query string, e.g.
	 * "id=1234&first=Ann&last=Lee&title=...&company=...&email=...&phone=..." (values URL-encoded).
	 * Returns the fields by those keys, or null when the text is not of this kind (no "id").
	 */
	static HashMap<String, String> parseLeadFields(String text) {
		// A leading "?" is dropped, so "?id=7" and "id=7" parse the same way.
		String query = text.startsWith("?") ? text.substring(1) : text;
		if (query.indexOf('=') < 0) {
			return null;
		}
		HashMap<String, String> fields = new HashMap<String, String>();
		for (String part : query.split("&")) {
			int equals = part.indexOf('=');
			// Parts with no "=" or an empty key are skipped. A repeated key keeps its last value,
			// and "a=b=c" gives a the value "b=c".
			if (equals > 0) {
				fields.put(Uri.decode(part.substring(0, equals)), Uri.decode(part.substring(equals + 1)));
			}
		}
		String id = fields.get("id");
		// An empty id gives null, the same as text with no id at all.
		return (id != null && id.length() > 0) ? fields : null;
	}

	/**
	 * Ready for the next code: the field is emptied and focused.
	 */
	@Override
	public void resetScanner() {
		codeField.setText("");
		codeField.requestFocus();
	}
}
