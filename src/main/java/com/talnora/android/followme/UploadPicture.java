package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.rheum2014.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows the picture passed as Intent.EXTRA_STREAM with a caption field; "Upload" posts it to the
 * show's photo feed (multipart: device_id, install_id, caption and the JPEG as image/upload.jpg,
 * built the way SyncEngine.uploadProfilePicture builds its body). A 200 answer closes the screen.
 */
public class UploadPicture extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {

	/**
	 * The same string separates every part, and the body ends with it plus "--". The Content-Type
	 * header passes it to the server, so the header and the body must use the same constant.
	 */
	private static final String BOUNDARY = "AaB03xNAbAbAnAbAnsldkANbglkn$$";
	/** Longest side of the uploaded picture, in pixels. */
	private static final int MAX_SIZE = 1024;

	private Bitmap picture;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		setTimedAction("Upload Picture");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Upload Picture"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Upload"));
		actionBar.setOnItemPressedListener(this);

		EditText caption = (EditText) findViewById(R.id.caption);
		caption.setHint(SyncEngine.localizeString(this, "Caption"));

		Uri pictureUri = getIntent().getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		// Without an EXTRA_STREAM, or when it cannot be decoded, the screen closes at once. So
		// picture is non-null whenever the upload button can be pressed.
		picture = (pictureUri != null) ? loadPicture(pictureUri) : null;
		if (picture == null) {
			Toast.makeText(this, SyncEngine.localizeString(this, "pictureNotReadable", "The picture could not be opened."), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(picture);
	}

	/**
	 * Decodes the picture at about twice the upload size, turns it upright and scales it down to
	 * MAX_SIZE; null when it cannot be read.
	 */
	private Bitmap loadPicture(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Stops at the last halving that still leaves a long side of at least 2 * MAX_SIZE.
			// For example, 8000 px: 8000/2 = 4000 >= 2048 gives 2, but 8000/4 = 2000 stops, so the
			// picture decodes at 4000 px and is then scaled to 1024. When the bounds cannot be
			// read, outWidth is -1 and the size stays 1.
			while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE * 2) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null) {
				return null;
			}
			// autoRotateBitmap reads the orientation from the URI, so it is given the same URI the
			// pixels came from.
			bitmap = Utils.autoRotateBitmap(this, bitmap, uri);
			if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_SIZE) {
				bitmap = Utils.scaleImage(bitmap, MAX_SIZE);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the "Upload" button, the only right button added in onCreate. Each press
		// starts its own task.
		if (index == 0 && picture != null) {
			String caption = ((EditText) findViewById(R.id.caption)).getText().toString().trim();
			new UploadTask().execute(caption);
		}
	}

	private class UploadTask extends AsyncTask<String, Void, Boolean> {
		private byte[] image;
		private String deviceId;
		private String installId;
		private String url;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Uploading..."), null, true);
			// These run on the UI thread before doInBackground, so the background part only reads
			// fields the task holds. The JPEG is made at quality 80.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 80, os);
			image = os.toByteArray();
			deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			installId = Installation.id(UploadPicture.this);
			url = "https://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(UploadPicture.this) + "/android/uploadPicture";
		}

		@Override
		protected Boolean doInBackground(String... captions) {
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				writeField(body, "device_id", deviceId);
				writeField(body, "install_id", installId);
				// The caption was trimmed by onItemPressed and may be empty. Fields go before the
				// image part.
				writeField(body, "caption", captions[0]);
				body.write(("--" + BOUNDARY + "\r\n").getBytes("UTF8"));
				body.write("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
				body.write(image);
				body.write("\r\n".getBytes("UTF8"));
				body.write(("--" + BOUNDARY + "--\r\n\r\n").getBytes("UTF8"));

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				post.addHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				post.setEntity(new ByteArrayEntity(body.toByteArray()));
				HttpResponse response = client.execute(post);
				// Only exactly 200 counts as uploaded. Any other status, or any exception, gives
				// false.
				return response.getStatusLine().getStatusCode() == 200;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private void writeField(ByteArrayOutputStream body, String name, String value) throws java.io.IOException {
			body.write(("--" + BOUNDARY + "\r\n").getBytes("UTF8"));
			body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF8"));
			// A null field value is sent as an empty part, not left out.
			body.write((value == null ? "" : value).getBytes("UTF8"));
			body.write("\r\n".getBytes("UTF8"));
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			// doInBackground never returns null, so unboxing cannot fail. After a failure the
			// screen stays open, so the user can press Upload again.
			if (uploaded) {
				UserDatabase.logAction(UploadPicture.this, "Uploaded Picture");
				Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "pictureUploaded", "Your picture has been uploaded."), Toast.LENGTH_LONG).show();
				finish();
			} else {
				new AlertDialog.Builder(UploadPicture.this)
					.setTitle(SyncEngine.localizeString(UploadPicture.this, "Error"))
					.setMessage(SyncEngine.localizeString(UploadPicture.this, "pictureUploadFailed", "The picture could not be uploaded. Please check your connection and try again."))
					.setPositiveButton(SyncEngine.localizeString(UploadPicture.this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		}
	}
}
