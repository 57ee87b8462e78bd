package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Composes a tweet and posts it to Twitter's statuses/update, signed with the show's consumer
 * credentials and the user's token that TwitterAuthorization stored in "FM_Profile". A refused
 * token is forgotten, so the next tweet asks for authorization again.
 */
public class TwitterPost extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {

	private static final String UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";
	private static final int MAX_LENGTH = 140;

	private EditText postField;
	private TextView charCountView;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_post_activity);
		setTimedAction("Twitter Post");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Tweet"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Post"));
		actionBar.setLeftButton(SyncEngine.localizeString(this, "Cancel"));
		actionBar.setOnItemPressedListener(this);

		postField = (EditText) findViewById(R.id.postField);
		postField.setHint(SyncEngine.localizeString(this, "What's happening?"));
		charCountView = (TextView) findViewById(R.id.charCountView);
		postField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateCharCount();
			}
		});
		updateCharCount();
	}

	/** Shows how many characters are left; a negative count is shown in red. */
	private void updateCharCount() {
		// Counts the untrimmed text, while posting checks the trimmed length: 138 letters plus 3
		// trailing spaces shows -1 in red, yet still posts.
		int left = MAX_LENGTH - postField.getText().length();
		charCountView.setText(Integer.toString(left));
		charCountView.setTextColor(left < 0 ? 0xFFCC0000 : 0xFF666666);
	}

	/**
	 * Index 0 is "Post", -1 the left "Cancel" button.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		if (index == -1) {
			finish();
		} else if (index == 0) {
			String status = postField.getText().toString().trim();
			// Empty or whitespace-only text does nothing.
			if (status.length() == 0) {
				return;
			}
			if (status.length() > MAX_LENGTH) {
				Toast.makeText(this, SyncEngine.localizeString(this, "tweetTooLong", "Your tweet is too long."), Toast.LENGTH_LONG).show();
				return;
			}
			new PostTask().execute(status);
		}
	}

	private void showError(String message) {
		new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Twitter"))
			.setMessage(message)
			.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	/** Posts the status; the answer is the HTTP status code, or 0 when Twitter could not be reached. */
	private class PostTask extends AsyncTask<String, Void, Integer> {
		private CommonsHttpOAuthConsumer consumer;

		@Override
		protected void onPreExecute() {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(TwitterPost.this, "FM_Profile", 0);
			consumer = new CommonsHttpOAuthConsumer(Twitter.CONSUMER_KEY, Twitter.CONSUMER_SECRET);
			// The token is read each time a post starts, on the main thread, so a token stored or
			// removed since the screen opened is taken into account.
			consumer.setTokenWithSecret(prefs.getString(Twitter.CONSUMER_KEY, ""), prefs.getString(Twitter.SECRET, ""));
			progressDialog = ProgressDialog.show(TwitterPost.this, SyncEngine.localizeString(TwitterPost.this, "Posting..."), null, true);
		}

		@Override
		protected Integer doInBackground(String... statuses) {
			try {
				HttpPost post = new HttpPost(UPDATE_URL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("status", statuses[0]));
				// The form body is set before signing, because the OAuth signature has to cover
				// the form-encoded status parameter.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				consumer.sign(post);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				// Any HTTP answer, error codes included, comes back as its status code, so
				// onPostExecute can sort 200, 401 and the rest.
				return response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
				// 0 means there was no HTTP answer at all; encoding and signing failures land here
				// too and are shown as a connection error.
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			// The dialog may no longer be showing when the answer arrives, so it is checked before
			// dismiss.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (status == 200) {
				UserDatabase.logAction(TwitterPost.this, "Posted Tweet");
				Toast.makeText(TwitterPost.this, SyncEngine.localizeString(TwitterPost.this, "tweetPosted", "Your tweet has been posted."), Toast.LENGTH_LONG).show();
				finish();
			} else if (status == 401) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(TwitterPost.this, "FM_Profile", 0);
				// Forgetting the refused token makes the next tweet ask for authorization again.
				prefs.edit().remove(Twitter.CONSUMER_KEY).remove(Twitter.SECRET).commit();
				showError(SyncEngine.localizeString(TwitterPost.this, "twitterNotAuthorized", "Twitter did not accept your authorization. Please sign in to Twitter again."));
			} else if (status == 0) {
				showError(SyncEngine.localizeString(TwitterPost.this, "twitterConnectionError", "Unable to connect to Twitter. Please check your connection and try again."));
			} else {
				showError(SyncEngine.localizeString(TwitterPost.this, "tweetFailed", "Your tweet could not be posted."));
			}
		}
	}
}
