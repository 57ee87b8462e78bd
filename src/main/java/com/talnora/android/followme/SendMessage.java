/*
 * Composes a message to the recipient whose server id arrives in the "id" extra, with an optional
 * prefilled subject. The To row shows the friend's name from the user database when one matches.
 * Pressing the action bar's Send button posts the subject and body, with device and install ids,
 * to the event's sendMessage endpoint. The activity then sets a result of 1 on HTTP 200 or -1
 * otherwise, and finishes.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendMessage extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {
	private String friendServerId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_message);
		
		Bundle extras = getIntent().getExtras();
		friendServerId = extras.getString("id");
		if (extras.getString("subject") != null) {
			EditText etSubject = (EditText)findViewById(R.id.etSubject);
			etSubject.setText(extras.getString("subject"));
			// Places the cursor after the prefilled subject so typing continues it.
			etSubject.setSelection(etSubject.getText().length());
		}
		
		setTimedAction("Compose Message");
		setTimedId(friendServerId);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		
		actionBar.setText(SyncEngine.localizeString(this, "Compose"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Send"));
        
        actionBar.setOnItemPressedListener(this);
        
        Cursor name = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] {friendServerId});
        // A sender who is not a friend, such as an exhibitor, leaves the To row empty.
        TextView tvTo = (TextView) findViewById(R.id.tvTo);
        if (name.moveToFirst())
            tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + name.getString(0) + " " + name.getString(1));
        
        name.close();
        
        TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
        tvSubject.setText(SyncEngine.localizeString(this, "Subject") + ": ");
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the Send button added in onCreate.
		if (index == 0) {
			sendMessage();
		}
	}
	private void sendMessage() {
		
		// The POST below runs synchronously on the calling thread, so strict mode is turned off
		// before any network work.
		FMApplication.disableStrictMode();
		//TODO: fix blocking http post calls
		
		EditText etSubject = (EditText) findViewById(R.id.etSubject);
		EditText etBody = (EditText) findViewById(R.id.etBody);
		
		String subject = etSubject.getText().toString().trim();
		String body = etBody.getText().toString().trim();
		
		// ANDROID_ID is read through Settings.System here, and is sent alongside the app's
		// Installation id.
		String uid = android.provider.Settings.System.getString(getContentResolver(),
		        android.provider.Settings.System.ANDROID_ID);
		
        String url = "https://m.eventhost.example/" + SyncEngine.abbreviation(this) + "/android/sendMessage";
        
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("device_id", uid));
            nameValuePairs.add(new BasicNameValuePair("install_id", Installation.id(this)));
            nameValuePairs.add(new BasicNameValuePair("to", friendServerId));
            nameValuePairs.add(new BasicNameValuePair("message", body));
            nameValuePairs.add(new BasicNameValuePair("subject", subject));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            
            // Only status 200 counts as success; every other status sets -1 and logs the error
            // action.
            if (response.getStatusLine().getStatusCode() == 200) {
            	setResult(1);
            	UserDatabase.logAction(this, "Sent message", friendServerId);
            } else {
            	setResult(-1);
            	UserDatabase.logAction(this, "Error occured sending message", friendServerId);
            }
        } catch (Exception e) {
        	// Any exception also yields -1, but unlike a non-200 response it logs no action.
        	setResult(-1);
        }
        
        // Runs on every outcome, so the caller learns the result only through the code set above.
        finish();
	}

}
