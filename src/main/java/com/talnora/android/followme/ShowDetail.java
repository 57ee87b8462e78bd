/*
 * Shows one show's details, found by the "abbreviation" intent extra: name, dates, location, icon,
 * description and tag badges. Badge colors come from the shell settings when present, with fixed
 * defaults otherwise. The launch button's label follows the show's state (installed, preview-only
 * or downloadable). A click, or a correct preview code entered in a dialog opened by a five-second
 * press on the icon, leads to downloadShow. downloadShow saves the chosen show in the "Prefs"
 * preferences, resets the databases, creates the files folder and starts LaunchScreen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ShowDetail extends Activity implements View.OnClickListener {
	FMShow show;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_detail);
        
        JSONObject data = ShellUtils.getShellData(this);
		// When the settings object is absent, all three color strings stay null and each badge
		// falls back to its default color.
		JSONObject settings = data.optJSONObject("settings");
		String installedShowColor = null;
		String featuredShowColor = null;
		String lockedShowColor = null;
		if (settings != null) {
			installedShowColor = settings.optString("installedShowColor", null);
			featuredShowColor = settings.optString("featuredShowColor", null);
			lockedShowColor = settings.optString("lockedShowColor", null);
		}
		
        show = ShellUtils.getShow(this, getIntent().getExtras().getString("abbreviation"));
		TextView showName = (TextView) findViewById(R.id.show_name);
		
		ShellUtils.roundCorners(findViewById(R.id.inner_layout), Color.WHITE, new float[]{10,10,10,10,10,10,10,10});
		
		showName.setText(show.name);
		
		TextView showDates = (TextView) findViewById(R.id.show_dates);
		// Any exception while formatting the start or end date hides the date row instead of
		// showing partial text.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			showDates.setText(sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()));
		}
		catch(Exception e) {
			e.printStackTrace();
			showDates.setVisibility(View.GONE);
		}
		
		TextView showLocation = (TextView) findViewById(R.id.show_location);
		// Null, empty and the literal text "null" all count as having no location.
		if (show.location != null && show.location.length() > 0 && !show.location.equals("null")) {
			showLocation.setText(show.location);
		}
		else {
			showLocation.setVisibility(View.GONE);
		}
		
	    ImageButton showIcon = (ImageButton) findViewById(R.id.show_icon);
	    showIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    RelativeLayout rl = (RelativeLayout) findViewById(R.id.show_icon_layout);
        
	    // A failure while decoding or rounding the icon hides both the icon and its dark rounded
	    // frame.
	    try {
	    	ShellUtils.roundCorners(rl, Color.argb(128, 0, 0, 0), new float[]{15,15,15,15,15,15,15,15});

	    	Bitmap bmp = ShellUtils.getRoundedCornerBitmap(Utils.decodeSampledBitmapFromURL(show.icon, 100, 100));

	        showIcon.setImageBitmap(bmp);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    	showIcon.setVisibility(View.GONE);
	    	rl.setVisibility(View.GONE);
	    }
	    
	    if (show.previewCode != null && !ShellUtils.isShowInstalled(this, show)) {
	    	// holding the icon for five seconds opens the preview code dialog
	    	Handler handler = new Handler();
	    	Runnable run = new Runnable() {
				public void run() {
					showPreviewDialog();
				}
			};
			showIcon.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) { 
					case MotionEvent.ACTION_DOWN: {			    
						// The dialog opens only if the finger stays down for 5000 ms. Lifting it
						// or a cancelled gesture before then removes the pending task.
						handler.postDelayed(run, 5000);
						break;
					}
					
					case MotionEvent.ACTION_UP: {
						handler.removeCallbacks(run);
						break;
					}
						
					case MotionEvent.ACTION_CANCEL: {
						handler.removeCallbacks(run);
						break;
					}
					
					}
					// Returning true for every event, including the press, lets the listener keep
					// getting the up and cancel events that remove the task.
					return true;
				}
			});
	    }
	    
	    
	    
	    TextView showDesc = (TextView) findViewById(R.id.show_description);
	    showDesc.setText(show.description);
	    			
	    float tagCornerRadius = 10;
	    float[] tagCornerRadii = new float[]{tagCornerRadius,tagCornerRadius,tagCornerRadius,tagCornerRadius,tagCornerRadius,tagCornerRadius,tagCornerRadius,tagCornerRadius};
	    
	    boolean tagsVisible = false;
	    
	    CustomButton showLaunch = (CustomButton) findViewById(R.id.show_launch);
	    
	    RelativeLayout rlTags;
	    int color;
	    
	    TextView downloadSize = (TextView) findViewById(R.id.download_size);
	    if (ShellUtils.isShowInstalled(this, show.abbreviation)) {
	    	((TextView) findViewById(R.id.installed_text)).setText(ShellUtils.localizeString(this, "Installed"));
	    	rlTags = (RelativeLayout) findViewById(R.id.tags_installed);
	    	if (installedShowColor != null && installedShowColor.length() > 0) {
	    		// The setting is parsed with Integer.parseInt, so it must be a signed decimal
	    		// color int. A hex string such as "#3388cc" would throw NumberFormatException
	    		// here.
	    		color = Integer.parseInt(installedShowColor);
	    	}
	    	else {
	    		color = Color.parseColor("#3388cc");
	    	}
			ShellUtils.roundCorners(rlTags, color, tagCornerRadii);
			rlTags.setVisibility(View.VISIBLE);
			showLaunch.setText(ShellUtils.localizeString(this, "Open"));
			
			tagsVisible = true;
			
			// For the MSA upgrade case the whole files folder is measured. Otherwise only the
			// show's subfolder is measured, its name taken from the abbreviation with "_" replaced
			// by "-", so "ab_cd" measures "ab-cd".
			if (ShellUtils.isMSAUpgrade(this) && ShellUtils.isAbbrMSAUpgrade(this, show.abbreviation)) {
				downloadSize.setText(ShellUtils.localizeString(this, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(getFilesDir()), true));
			}
			else {
				downloadSize.setText(ShellUtils.localizeString(this, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(new File(getFilesDir() + "/" + show.abbreviation.replace("_", "-"))), true));
			}
	    }
	    else if (show.previewCode != null) {
			showLaunch.setText(ShellUtils.localizeString(this, "Coming Soon"));
	    }
	    else {
			showLaunch.setText(ShellUtils.localizeString(this, "Download"));
			downloadSize.setText(ShellUtils.localizeString(this, "Est. Download Size") + ": " + Utils.humanReadableByteCount(show.size, true));
	    }
	    
	    showLaunch.setOnClickListener(this);
		
	    
	    if (show.featured) {
	    	((TextView) findViewById(R.id.featured_text)).setText(ShellUtils.localizeString(this, "Featured"));
	    	rlTags = (RelativeLayout) findViewById(R.id.tags_featured);
	    	rlTags.setVisibility(View.VISIBLE);
	    	if (featuredShowColor != null && featuredShowColor.length() > 0) {
	    		color = Integer.parseInt(featuredShowColor);
	    	}
	    	else {
	    		color = Color.parseColor("#C767B4");
	    	}
			ShellUtils.roundCorners(rlTags, color, tagCornerRadii);
			
			tagsVisible = true;
	    }
		
	    if (show.locked) {
	    	((TextView) findViewById(R.id.locked_text)).setText(ShellUtils.localizeString(this, "Locked"));
	    	rlTags = (RelativeLayout) findViewById(R.id.tags_locked);
	    	if (lockedShowColor != null && lockedShowColor.length() > 0) {
	    		color = Integer.parseInt(lockedShowColor);
	    	}
	    	else {
	    		color = Color.parseColor("#666666");
	    	}
			ShellUtils.roundCorners(rlTags, color, tagCornerRadii);
			rlTags.setVisibility(View.VISIBLE);
			
			tagsVisible = true;
		}
		
	    // The separator line appears only when at least one of the three badges was shown.
	    if (tagsVisible) {
	    	findViewById(R.id.line2).setVisibility(View.VISIBLE);
	    }
    }

	public void onClick(View view) {
		// A download starts when there is no preview code, for the MSA upgrade abbreviation, or
		// when the show is installed. A preview-only show can reach downloadShow only through the
		// preview dialog.
		if ((show.previewCode == null) || 
				ShellUtils.isAbbrMSAUpgrade(this, show.abbreviation) ||
				ShellUtils.isShowInstalled(this, show)) {
			downloadShow();
		}
	}
	
	
    /**
     * Reuses the unlock dialog layout with its second field hidden. The first field takes the
     * code, shown as plain characters, and its trimmed text goes to handlePreviewCode.
     */
    private void showPreviewDialog() {
    	
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.unlock_dialog, null);
        

        TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
        explanationField.setText(ShellUtils.localizeString(this, "Please enter your preview code"));
        
        
        final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
        etAbbr.setHint("Code");
        etAbbr.setTransformationMethod(null);
        
        EditText etSlug = (EditText) textEntryView.findViewById(R.id.unlock_code);
        etSlug.setTransformationMethod(null);
        
        etSlug.setVisibility(View.GONE);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(ShellUtils.localizeString(this, "Preview code required"));
        dialog.setView(textEntryView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, ShellUtils.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	handlePreviewCode(etAbbr.getText().toString().trim());
            }
        });
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ShellUtils.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });
       
        dialog.show();
    }

	/**
	 * The trimmed input must equal the show's preview code exactly, with case counted. Any other
	 * text shows an error dialog and downloads nothing.
	 */
	private void handlePreviewCode(String code) {
		if (code.equals(show.previewCode)) {
			downloadShow();
		}
		else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(ShellUtils.localizeString(this, "Incorrect Preview Code"));
			b.setMessage(ShellUtils.localizeString(this, "Preview code not recognized."));
			b.setPositiveButton(ShellUtils.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.show();
		}
	}

	private void downloadShow() {
			// All the work runs only once a connection is established.
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					SharedPreferences.Editor e = ShellUtils.getShellSharedPreferences(ShowDetail.this, "Prefs", 0).edit();
					// The abbreviation is saved with "_" replaced by "-", the same form used for
					// the show's folder name when measuring its size.
					e.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
					e.putBoolean("locked", show.locked);
					e.commit();
					ShellUtils.resetDatabases(ShowDetail.this);
					
					File f = ShellUtils.getFilesDir(ShowDetail.this);
					f.mkdirs();
					
					Intent i = new Intent(ShowDetail.this, LaunchScreen.class);
					// The "no_delay" extra is passed to LaunchScreen with the value true.
					i.putExtra("no_delay", true);
					startActivity(i);
				}
			});
	}
}
