package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.rheum2014.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.sf.jtpl.Template;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class Photo extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Both fields are set in onCreate and read later by the report dialog's click handler;
	 * fullFilename keeps the path exactly as passed in.
	 */
	String filenameWithoutExtension, fullFilename;
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setText("Photo");
		
		Template tpl = null;
		String file, caption;
		
		
		
		final Bundle b = getIntent().getExtras();
         file = b.getString("img");
         caption = b.getString("caption");
		
		
		fullFilename = file;
		
		// The flag button goes on this bar, and this activity receives its presses.
		final ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		
		actionBar.addRightButton(getResources().getDrawable(R.drawable.flag));
		
		actionBar.setOnItemPressedListener(this);
		
		try {
			tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.photo), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is inserted into the template unchanged, so relative paths resolve against the
		// base URL given at load time.
		tpl.assign("IMAGE", file);
		
		// Strips the directory and the extension: for "photos/abc.jpg" slashIdx is 6 and dotIdx is
		// 10, giving "abc". With no slash, lastIndexOf returns -1 and the substring starts at 0.
		// With no dot, the whole tail is kept.
		int slashIdx = file.lastIndexOf('/');
		int dotIdx = file.lastIndexOf('.');
		
		if (dotIdx == -1) {
			filenameWithoutExtension = file.substring(slashIdx + 1);
		} else {
			filenameWithoutExtension = file.substring(slashIdx + 1, dotIdx);
		}
		
		// A missing caption is filled with a single space.
		if (caption != null) {
			tpl.assign("CAPTION", caption);
		} else {
			tpl.assign("CAPTION", " ");
		}
		tpl.assign("IMAGEID", filenameWithoutExtension);
		final WebSettings webSettings = webView.getSettings();
		// Enables zoom and lays the page out at viewport width, zoomed out to fit, starting at 100
		// percent scale.
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webView.setInitialScale(100);
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);

	}
	
	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Returning true for flag links stops the WebView from navigating; every other URL goes to
		// HTMLView's handling.
		boolean retVal = true;
		
		if(url.startsWith("flag://")) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle("Would you like to flag this photo?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) {
			String str = "http://api.vendor.example/" + SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id=" + url.substring(7);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(str);
			try {
				BasicHttpResponse resp = (BasicHttpResponse) httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		});
		builder.setNegativeButton("No", null);
		AlertDialog alert = builder.create();
		alert.show();
		}
		else {
			retVal = super.shouldOverrideUrlLoading(view,  url);
		}
		
		return retVal;
		
		
	}
	
	
	/**
	 * On Yes, records the full path through UserDatabase.flagPhoto, then posts the bare file name
	 * as the id. Exceptions are only printed, and finish still runs, so the activity closes
	 * whether or not the request succeeds.
	 */
	public void reportAsInappropriate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(SyncEngine.localizeString(this, "Would you like to report this photo as inappropriate?"));
		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) {
			String str = "http://api.vendor.example/" + SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id=" + filenameWithoutExtension;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(str);
			
			UserDatabase.flagPhoto(Photo.this, fullFilename);
			
			
			try {
				BasicHttpResponse resp = (BasicHttpResponse) httpclient.execute(httppost);
				
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finish();
			
		} 
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
		AlertDialog alert = builder.create();
		alert.show();
	}



	@Override
	public void onItemPressed(ActionBar bar, int itemIndex) {
		
		// Only item index 0 triggers a report; any other index is ignored.
		if(itemIndex == 0) {
			reportAsInappropriate();
			
		}
		
	}

	
	
}
