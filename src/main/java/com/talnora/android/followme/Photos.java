/*
 * Shows a photo gallery screen. Once a connectivity check succeeds, it downloads a JSON list of
 * images, renders a page of them into an HTML template and shows the result in the inherited web
 * view, or a placeholder image when the list is empty. Links tapped in the page come back through
 * shouldOverrideUrlLoading, which either opens one photo with its caption or moves the shared
 * start point and count and reruns setupPhotoGallery. jsonString, tpl and the counters are shared
 * across these calls, so setupPhotoGallery must have succeeded before captions or paging give
 * results.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.rheum2014.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * Raw JSON text of the last download; getPhotoCaption parses it again on every tapped link.
	 */
	String jsonString = null;
	/**
	 * Number of entries to render. It is cut to the list size when there are fewer than 12, and
	 * set to 12 or increased when paging.
	 */
	int numberOfPhotosToLoad = 30;
	Template tpl = null;
	/**
	 * Request code that onActivityResult checks to recognise the picture chooser's result.
	 */
	private static final int SELECT_PICTURE = 1;
	boolean firstLoad = true;
	int photosLoadStartPoint = 0;
	Handler mHandler;
	int numberOfPhotos;
	/**
	 * Running total raised by each loadMoreImages call; paging subtracts it from numberOfPhotos to
	 * find how many remain.
	 */
	int numberOfPhotosLoaded;
	
	
	/**
	 * Downloads and renders on the calling thread. Any network, template or JSON failure prints
	 * its trace and returns early, leaving the views as they were.
	 */
	public void setupPhotoGallery() {
	
		FMApplication.disableStrictMode();

		webView.setBackgroundColor(0x00000000);
		String jsonURL = "http://m.photoserver.example/" + SyncEngine.abbreviation(this) + "/pictures/json";
		
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(jsonURL).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.connect();

			StringBuilder sb = new StringBuilder();

			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024]; // Adjust if you want
			int len;
			// Each byte is widened to one char. The loop stops when read returns 0 or -1.
			while((len = in.read(buffer)) > 0)
			{
			    for(int i=0; i<len; i++)
			    {
			        char ch = (char)buffer[i];
			        sb.append(ch);
			    }
			}
			
			jsonString = sb.toString();

			// A new Template is built on every call, so the output holds only the image blocks
			// parsed during this call.
			InputStreamReader templateHTML = new InputStreamReader(this.getResources().openRawResource(R.raw.photos), "UTF-8");
			tpl = new Template(templateHTML);
		}
        
		catch (Exception e) {
		    e.printStackTrace();
		    return;
		}
		
		JSONArray images = null;
		try {
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		numberOfPhotos =  images.length();
		
		// With fewer than 12 images, the load count becomes the list length. For example, 5 images
		// give a count of 5, so loadMoreImages asks only for indices 0 to 4.
		if (images.length() < 12) {
			tpl.assign("FORWARD", "");
			tpl.assign("NEXTPAGE", "");
			numberOfPhotosToLoad = images.length();
		} else {
			tpl.assign("NEXTPAGE", "");
			tpl.assign("FORWARD", "");
		}
	
		if (photosLoadStartPoint >= 12) {	
			tpl.assign("BACK", "");
			tpl.assign("LASTPAGE", "");
		} else {
			tpl.assign("BACK", "");
			tpl.assign("LASTPAGE", "");
		}
		
		ImageView noPhotos = (ImageView) findViewById(R.id.image);
		noPhotos.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));

		// The placeholder replaces the web view only when the list is empty. Otherwise the page is
		// filled, parsed and loaded.
		if (images.length() < 1) {
			webView.setVisibility(View.GONE);
			noPhotos.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
			noPhotos.setVisibility(View.GONE);
		
			loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);
		
			tpl.parse("main");

			// The asset base URL lets relative paths in the template resolve against the app's
			// assets folder.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(),"text/html", "UTF-8", null);
		}
		firstLoad = false;
	}

	
	/**
	 * Parses one "main.image" block per entry, from startPoint for numberOfPhotos entries, and
	 * skips photos that UserDatabase reports as flagged. An index past the end makes getJSONObject
	 * throw JSONException, which is printed and that entry is skipped.
	 */
	public void loadMoreImages(JSONArray images, int startPoint, int numberOfPhotos ) {

		for (int i = startPoint; i < startPoint + numberOfPhotos; i++) {
			try {
				JSONObject obj = images.getJSONObject(i);
				if (!UserDatabase.isPhotoFlagged(this, obj.getString("full_image"))) {
					tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
					tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
					tpl.parse("main.image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		
		// Adds the field rather than the parameter, so flagged or skipped entries still count as
		// loaded.
		numberOfPhotosLoaded += numberOfPhotosToLoad;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
               
        
        actionBar.setText("Photo Gallery");
        actionBar.setOnItemPressedListener(this);
    	actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab), SyncEngine.localizeString(this, "Sync"));
    	actionBar.addRightButton(getResources().getDrawable(R.drawable.ic_menu_camera), SyncEngine.localizeString(this, "Select Picture"));
    	
    	setTimedAction("Photos");
    	firstLoad = true;
    	
    	// The gallery is built only when connected without a timeout. Otherwise a non-cancelable
    	// dialog appears, and its only button finishes the activity.
    	ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean connectionTimedOut) {
	    		if (isConnected && !connectionTimedOut) {
	    			setupPhotoGallery();
	    		} else {
	    			new AlertDialog.Builder(Photos.this)
	    				.setMessage(
	    						SyncEngine.localizeString(Photos.this, 
	    								SyncEngine.localizeString(Photos.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again.")))
	    				.setTitle(
	    						SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionTitle", "Unable to connect to the internet")))
	    				.setCancelable(false)
	    				.setPositiveButton(
	    						SyncEngine.localizeString(Photos.this, "Dismiss"), 
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(final DialogInterface dialog, final int id) {
	    								Photos.this.finish();
	    							}})
	    				.create()
	    				.show();
	    		}
			}
    	});
	
	}

	/**
	 * Only a successful chooser result is handled; the picked URI is handed to UploadPicture as
	 * EXTRA_STREAM.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	        if (requestCode == SELECT_PICTURE) {
	            Uri selectedImageUri = data.getData();
	            Intent i = new Intent(this, UploadPicture.class);
	            i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
	            startActivity(i);
	        }
	    }
	}

	/**
	 * Index 0 is the first right button added in onCreate. It starts a new Photos and finishes
	 * this one, which resets all counters. Index 1 opens a chooser for any image type.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		if(index == 0) {
			Intent i = new Intent(this, Photos.class);
	    	this.startActivity(i);
				    	
	    	finish();
		} else if (index == 1) {
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(i, SyncEngine.localizeString(this, "Select Picture")), SELECT_PICTURE);
		}
	}

	/**
	 * Returns the caption of the first entry whose full_image equals url, or null when none
	 * matches.
	 */
	public String getPhotoCaption(String url) {
		String caption = null;
		
		JSONArray images = null;
		try {
			images = new JSONObject(jsonString).getJSONArray("images");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < images.length(); i++) {
			try {
				JSONObject obj = images.getJSONObject(i);
				if (url.equals(obj.getString("full_image"))) {
					caption = obj.getString("caption");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		
		return caption;
	}

	@Override
	protected boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean handled = true;
		String caption = getPhotoCaption(url);
		
		// "nextpage://" is the template's link for loading the next page of photos
		if (url.equals("nextpage://")) {
			// For example, with 50 photos and 30 loaded, 20 remain, which is more than 12. The
			// start point becomes 29 and the next render loads 12 entries.
			int numberOfPhotosRemaining = numberOfPhotos - numberOfPhotosLoaded;
			if (numberOfPhotosRemaining > 12) {
				photosLoadStartPoint = numberOfPhotosLoaded - 1;
				System.out.println("photo start point: " + photosLoadStartPoint);
				System.out.println("photos loaded: " + numberOfPhotosLoaded);
				numberOfPhotosToLoad = 12;
				setupPhotoGallery();
			} else if (numberOfPhotosRemaining > 0 && numberOfPhotosRemaining < 12) {
				photosLoadStartPoint = numberOfPhotosLoaded - 1;
				numberOfPhotosToLoad += numberOfPhotosRemaining;
				setupPhotoGallery();
			}
		} else if (url.endsWith(".jpg")) {
				Intent i = new Intent(this, Photo.class);
				i.putExtra("img",  url);
				i.putExtra("caption", caption);
				startActivity(i);	
		} else  {
			// All other links are left to HTMLView's handling, and its result is returned.
			handled = super.shouldOverrideUrlLoading(view, url);
		}
	
		return handled;
	}

	private static class GetPhotosTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
	}
	
}
