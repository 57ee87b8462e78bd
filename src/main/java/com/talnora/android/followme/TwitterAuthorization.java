package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Signs the user in to Twitter with OAuth 1.0a (PIN flow): a request token is fetched with the
 * show's consumer credentials (Twitter.CONSUMER_KEY/SECRET), Twitter's authorization page is shown,
 * and the PIN it gives is exchanged for the user's access token. The token is kept in the
 * "FM_Profile" preferences under the consumer key, its secret under Twitter.SECRET, where
 * SocialActivity looks for them; the tweet screen then opens and RESULT_OK is returned. When Twitter
 * cannot be reached an error is shown and RESULT_CANCELED is returned.
 */
public class TwitterAuthorization extends TimedActivity implements View.OnClickListener {

	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	private WebView webView;
	private View pinLayout;
	private EditText pin;
	private Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);
		setTimedAction("Twitter Authorization");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Twitter"));

		webView = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, links on the authorization page load inside this WebView and
		// are not handed to the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		pinLayout = findViewById(R.id.llPin);
		((TextView) findViewById(R.id.pin_text)).setText(SyncEngine.localizeString(this, "twitterPinPrompt", "Enter the PIN shown by Twitter:"));
		pin = (EditText) findViewById(R.id.pin);
		submit = (Button) findViewById(R.id.submit);
		submit.setText(SyncEngine.localizeString(this, "Submit"));
		submit.setOnClickListener(this);

		// Canceled is the default answer, so leaving by Back before a token is stored reports
		// failure; only a stored token turns it into RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		// The consumer holds the request token and then the access token, so both tasks must use
		// this same consumer and provider.
		consumer = new CommonsHttpOAuthConsumer(Twitter.CONSUMER_KEY, Twitter.CONSUMER_SECRET);
		provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
		new RequestTokenTask().execute();
	}

	@Override
	public void onClick(View v) {
		String code = pin.getText().toString().trim();
		if (code.length() > 0) {
			// Disabled until the exchange answers, so a second tap cannot start another exchange
			// with the same PIN; onPostExecute enables it again.
			submit.setEnabled(false);
			new AccessTokenTask().execute(code);
		}
	}

	private void showConnectionError() {
		new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Twitter"))
			.setMessage(SyncEngine.localizeString(this, "twitterConnectionError", "Unable to connect to Twitter. Please check your connection and try again."))
			.setCancelable(false)
			.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			})
			.show();
	}

	/** Fetches a request token; the answer is the authorization page's URL, or null on failure. */
	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// OUT_OF_BAND asks for the PIN flow: Twitter shows a PIN to type in and does not
				// redirect to a callback.
				return provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
			} catch (OAuthException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizationUrl) {
			// The user may have left while the request ran; then no page is loaded and no dialog
			// is shown.
			if (isFinishing()) {
				return;
			}
			if (authorizationUrl == null) {
				showConnectionError();
			} else {
				webView.loadUrl(authorizationUrl);
				// The PIN field appears only once a request token exists, so no PIN can be sent
				// before it.
				pinLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Exchanges the PIN for the access token. The answer is null when it worked, else the
	 * exception: a refused PIN can be entered again, any other failure ends the screen.
	 */
	private class AccessTokenTask extends AsyncTask<String, Void, OAuthException> {
		@Override
		protected OAuthException doInBackground(String... codes) {
			try {
				provider.retrieveAccessToken(consumer, codes[0]);
				return null;
			} catch (OAuthException e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(OAuthException error) {
			// The screen may be finishing by the time the answer arrives; nothing is stored or
			// shown then.
			if (isFinishing()) {
				return;
			}
			submit.setEnabled(true);
			if (error == null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(TwitterAuthorization.this, "FM_Profile", 0);
				// commit writes synchronously, so the token is saved before TwitterPost reads it.
				prefs.edit()
					.putString(Twitter.CONSUMER_KEY, consumer.getToken())
					.putString(Twitter.SECRET, consumer.getTokenSecret())
					.commit();
				UserDatabase.logAction(TwitterAuthorization.this, "Authorized Twitter");
				setResult(Activity.RESULT_OK);
				startActivity(new Intent(TwitterAuthorization.this, TwitterPost.class));
				finish();
			} else if (error instanceof OAuthNotAuthorizedException) {
				pin.setText("");
				Toast.makeText(TwitterAuthorization.this, SyncEngine.localizeString(TwitterAuthorization.this, "twitterPinRefused", "Twitter did not accept this PIN. Please try again."), Toast.LENGTH_LONG).show();
			} else {
				showConnectionError();
			}
		}
	}
}
