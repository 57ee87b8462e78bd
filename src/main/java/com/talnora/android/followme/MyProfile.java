/*
 * Shows and edits the user's own profile, which is kept in the "FM_Profile" shared preferences
 * under the FM_* keys. onCreate sets the background and the two feature flags, then populate()
 * loads the stored values into the edit texts and the picture button. Text watchers call
 * requiredFieldCheck to mark missing required fields and to enable the publish toggle. The form
 * can be filled from a picked contact, a Facebook result, a LinkedIn result (which reloads from
 * prefs) or a badge-link reply written to prefs. Save writes the form and leaves only once
 * profileFilledOut accepts the stored values.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.rheum2014.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, action bar and text listener. The AdapterView selection callbacks are
 * left empty.
 */
public class MyProfile extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ActionBar.ActionBarOnItemPressedListener, TextWatcher {

    public static final String STATUS = "FM_STATUS";
    /**
     * Preference keys for each profile field. They are public, so other classes can read the same
     * "FM_Profile" entries.
     */
    public static final String FNAME = "FM_First_Name";
    public static final String LNAME = "FM_Last_Name";
    public static final String EMAIL = "FM_Email";
    public static final String JOBTITLE = "FM_Job_Title";
    public static final String COMPANY = "FM_Company";
    public static final String PHONE = "FM_Phone";
    public static final String TWITTER = "FM_Twitter";
    public static final String FACEBOOK = "FM_Facebook";
    public static final String LINKEDIN = "FM_LinkedIn";
    public static final String PROFILE_PICTURE = "FM_Profile_Picture";
    public static final String VERSION = "FM_Profile_Version";
    public static final String PUBLISH_PROFILE = "FM_Publish_Profile";
    public static final String PROFILE_EDITED = "FM_Profile_Edited";
    /**
     * Size limit passed to Utils.scaleImage for every profile bitmap this screen shows.
     */
    public static final int PROFILE_PIC_MAX_SIZE = 300;

    /**
     * Request codes for startActivityForResult. Each one is distinct so onActivityResult can route
     * the result it gets back.
     */
    final int PICTURE = 1;
    final int PICK_CONTACT = 2;
    private static final int FACEBOOK_PROFILE_IMPORT = 3;
    private static final int LINKEDIN_PROFILE_IMPORT = 4;

    private Context ctx;

    /**
     * Static, so the static profileFilledOut sees the values computed by the most recent onCreate.
     * leadsEnabled comes from the "leads" feature flag, and huntEnabled from the treasureHunts row
     * count.
     */
    private static boolean leadsEnabled;
    private static boolean huntEnabled;
    private EditText etFName, etLName, etEmail, etTitle, etCompany, etPhone, etTwitter, etFacebook, etLinkedin;
    private ToggleButton publishToggle;
    /**
     * String form of the chosen picture's URI, or null when none is chosen. It is static, and it
     * reaches the prefs only on Save, except when the picture is deleted, which removes the key at
     * once.
     */
    private static String profilePictureUri;
    ImageButton profilePictureButton;
    /**
     * Black "Required" label used as the error text on empty required fields.
     */
    private SpannableStringBuilder ssbuilder;
    private final ContactAbstractor mContactAbstractor;

    /**
     * The contact helper is taken from its singleton when the activity is built, so it is ready
     * before any PICK_CONTACT result arrives.
     */
    public MyProfile() {
        mContactAbstractor = ContactAbstractor.getInstance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        requiredFieldCheck();
    }

    /**
     * Checks the on-screen text, not the saved prefs. First and last name are always required.
     * With leads or hunts enabled, at least one of email or phone is also needed: with email ""
     * and phone "555", both errors are cleared. The result enables or disables the publish toggle.
     */
    private void requiredFieldCheck() {
        boolean complete = true;

        // Trimming makes a field of spaces count as empty: "   " trims to length 0 and gets the
        // error.
        if (etFName.getText().toString().trim().length() <= 0) {
            etFName.setError(ssbuilder);
            complete = false;
        } else {
            etFName.setError(null);
        }

        if (etLName.getText().toString().trim().length() <= 0) {
            etLName.setError(ssbuilder);
            complete = false;
        } else {
            etLName.setError(null);
        }

        // With neither feature on, email and phone errors are never set or cleared here.
        if (leadsEnabled || huntEnabled) {
            int emailLength = etEmail.getText().toString().trim().length();
            int phoneLength = etPhone.getText().toString().trim().length();
            if (emailLength <= 0 && phoneLength <= 0) {
                etEmail.setError(ssbuilder);
                etPhone.setError(ssbuilder);
                complete = false;
            } else {
                etEmail.setError(null);
                etPhone.setError(null);
            }
        }

        // Depends on ssbuilder and publishToggle already being set. Both are assigned in onCreate,
        // so this method must not run before populate() and the ssbuilder setup have finished.
        publishToggle.setEnabled(complete);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("My Profile");

        setContentView(R.layout.my_profile);

        ctx = getApplicationContext();

        //Custom background set
        LinearLayout myProfileLayout = (LinearLayout) findViewById(R.id.myProfileLayout);
        // The theme background is a file name stored in "Prefs" and resolved under the app files
        // dir. The bundled cloth drawable is used when the key is absent or the file is missing.
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        if (prefs.contains("themeBackground")) {
            String path = ShellUtils.getFilesDir(ctx) + "/" + prefs.getString("themeBackground", null);
            File f = new File(path);
            if (f.exists()) {
                myProfileLayout.setBackgroundDrawable(Drawable.createFromPath(path));
            } else {
                myProfileLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloth_background));
            }
        } else {
            myProfileLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloth_background));
        }

        // Defaults to false when the feature is not configured.
        leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
        // Any row in treasureHunts turns huntEnabled on. This code only ever sets it to true,
        // never back to false.
        Cursor treasureHunts = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
        if (treasureHunts.moveToFirst()) {
            if (treasureHunts.getInt(0) > 0) {
                huntEnabled = true;
            }
        }
        // The cursor is closed right after its single count is read.
        treasureHunts.close();

        CustomButton linkbtn = (CustomButton) findViewById(R.id.link_btn);
        linkbtn.setText(SyncEngine.localizeString(this, "Link Badge"));
        linkbtn.setContentDescription(SyncEngine.localizeString(this, "Link Badge"));
        // Badge linking is hidden unless "leadsAllowBadgeLink" is enabled. The click listener is
        // still attached below.
        if (!SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
            linkbtn.setVisibility(View.GONE);
        }

        CustomButton importBtn = (CustomButton) findViewById(R.id.import_btn);
        importBtn.setText(SyncEngine.localizeString(this, "Import Profile"));
        importBtn.setContentDescription(SyncEngine.localizeString(this, "Import Profile"));
        // The import button stays only when "importContactToProfile" is enabled.
        if (!SyncEngine.isFeatureEnabled(this, "importContactToProfile", false)) {
            importBtn.setVisibility(View.GONE);
        }

        linkbtn.setOnClickListener(this);

        profilePictureButton = (ImageButton) findViewById(R.id.profilePictureSelectButton);
        profilePictureButton.setOnClickListener(this);
        profilePictureButton.setContentDescription(SyncEngine.localizeString(this, "Select Profile Picture"));

        // The only added button is "Save". onItemPressed ignores the index, so any press runs the
        // save flow.
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setOnItemPressedListener(this);
        ab.addRightButton(SyncEngine.localizeString(this, "Save"));
        ab.setText("My Profile");

        // populate() reads huntEnabled and leadsEnabled to choose hints and listeners, so it must
        // run after both flags are computed above.
        populate();

        // Trailing spaces pad the label shown in the error popup.
        String estring = SyncEngine.localizeString(this, "Required") + "     ";
        int ecolor = Color.BLACK;
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
        ssbuilder = new SpannableStringBuilder(estring);
        ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);

        // Fill Profile disclosure
        TextView profileDisclosure = (TextView) findViewById(R.id.profileDisclosure);
        profileDisclosure.setText(SyncEngine.localizeString(this, "ProfileDisclosure2"));

        // The policy text is underlined to look like a link. Tapping it opens PrivacyPolicy with
        // FLAG_ACTIVITY_NEW_TASK.
        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicy);
        String ppText = SyncEngine.localizeString(this, "PrivacyPolicy");

        SpannableString ss = new SpannableString(ppText);
        ss.setSpan(new UnderlineSpan(), 0, ppText.length(), 0);
        privacyPolicyLink.setText(ss);

        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyProfile.this, PrivacyPolicy.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

    }

    /**
     * Loads the picture and every field from "FM_Profile", sets the hints and wires the watchers.
     * It runs from onCreate and again after a LinkedIn result or a badge link, and each time it
     * overwrites on-screen edits with the stored values.
     */
    private void populate() {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        if (myPrefs.getString(PROFILE_PICTURE, null) != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bmp;
                String path = myPrefs.getString(PROFILE_PICTURE, null);
                // Values ending in .jpg or .png are decoded as file paths. Anything else is opened
                // as a content URI through the resolver.
                if (!(path.endsWith(".jpg") || path.endsWith(".png"))) {
                    bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(myPrefs.getString(PROFILE_PICTURE, null))), null, options);
                } else {
                    bmp = BitmapFactory.decodeFile(path);
                }
                // The bitmap is scaled to PROFILE_PIC_MAX_SIZE and then rotated by
                // Utils.autoRotateBitmap, using the stored value parsed as a URI.
                bmp = Utils.scaleImage(bmp, PROFILE_PIC_MAX_SIZE);
                bmp = Utils.autoRotateBitmap(this, bmp, Uri.parse(myPrefs.getString(PROFILE_PICTURE, null)));
                profilePictureButton.setImageBitmap(bmp);
                profilePictureButton.setVisibility(View.VISIBLE);

                // profilePictureUri is set only after a successful decode. On failure the default
                // photo is shown and the field keeps its earlier value.
                profilePictureUri = myPrefs.getString(PROFILE_PICTURE, null);
            } catch (Exception e) {
                profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.defaultprofilephoto));
            }
        } else {
            profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.defaultprofilephoto));
        }

        TextView publishProfile = (TextView) findViewById(R.id.publishProfile);
        publishProfile.setText(SyncEngine.localizeString(this, "publishProfileToAttendeeList", "Publish My Profile to People list"));
        //Publish Toggle
        publishToggle = (ToggleButton) findViewById(R.id.togPublish);
        // The publish row shows only when "friendsAllowPublish" is enabled. Its checked state
        // comes from PUBLISH_PROFILE, which defaults to off.
        if (SyncEngine.isFeatureEnabled(this, "friendsAllowPublish", false)) {

            String publishOn = SyncEngine.localizeString(this, "On");
            String publishOff = SyncEngine.localizeString(this, "Off");
            publishToggle.setTextOn(publishOn);
            publishToggle.setTextOff(publishOff);
            publishToggle.getPaint();
            publishToggle.setChecked(myPrefs.getBoolean(PUBLISH_PROFILE, false));


        } else {
            findViewById(R.id.publishProfileRl).setVisibility(View.GONE);
            publishToggle.setVisibility(View.GONE);
        }

        TextView publishProfileInfo = (TextView) findViewById(R.id.publishProfileInfo);
        publishProfileInfo.setText(SyncEngine.localizeString(this, "publishDetailText", "Enable this option to make your profile publicly visible in the Attendees section of the app."));

        etFName = (EditText) findViewById(R.id.etfirstname);
        // A missing key yields null, which the EditText shows as empty text.
        etFName.setText(myPrefs.getString(FNAME, null));
        etFName.setHint(getHint(SyncEngine.localizeString(this, "First Name"), true));

        etLName = (EditText) findViewById(R.id.lastname);
        etLName.setText(myPrefs.getString(LNAME, null));
        etLName.setHint(getHint(SyncEngine.localizeString(this, "Last Name"), true));

        etEmail = (EditText) findViewById(R.id.email);
        etEmail.setText(myPrefs.getString(EMAIL, null));
        // Email and phone are marked required only under the same leads-or-hunts condition that
        // requiredFieldCheck enforces.
        etEmail.setHint(getHint(SyncEngine.localizeString(this, "Email"), huntEnabled || leadsEnabled));

        etTitle = (EditText) findViewById(R.id.jobtitle);
        etTitle.setText(myPrefs.getString(JOBTITLE, null));
        etTitle.setHint(getHint(SyncEngine.localizeString(this, "Title"), false));

        etCompany = (EditText) findViewById(R.id.company);
        etCompany.setText(myPrefs.getString(COMPANY, null));
        etCompany.setHint(getHint(SyncEngine.localizeString(this, "Company"), false));

        etPhone = (EditText) findViewById(R.id.phone);
        etPhone.setText(myPrefs.getString(PHONE, null));
        etPhone.setHint(getHint(SyncEngine.localizeString(this, "Phone"), huntEnabled || leadsEnabled));

        etTwitter = (EditText) findViewById(R.id.twitter);
        etTwitter.setText(myPrefs.getString(TWITTER, null));
        etTwitter.setHint(getHint(SyncEngine.localizeString(this, "Twitter"), false));

        etFacebook = (EditText) findViewById(R.id.facebook);
        etFacebook.setText(myPrefs.getString(FACEBOOK, null));
        etFacebook.setHint(getHint(SyncEngine.localizeString(this, "Facebook"), false));

        etLinkedin = (EditText) findViewById(R.id.linkedin);
        etLinkedin.setText(myPrefs.getString(LINKEDIN, null));
        etLinkedin.setHint(getHint(SyncEngine.localizeString(this, "LinkedIn"), false));

        // Watchers are added after the initial setText calls, so loading the form does not run
        // requiredFieldCheck. On the first call, ssbuilder is still unset at this point.
        etFName.addTextChangedListener(this);
        etLName.addTextChangedListener(this);
        if (leadsEnabled || huntEnabled) {
            etEmail.addTextChangedListener(this);
            etPhone.addTextChangedListener(this);
        }
        /* Bypass this when profile publish is off*/
        if (publishToggle.getVisibility() != View.GONE) {
            publishToggle.setEnabled(profileFilledOut(this));
        }


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit in a watched field validates the form again.
        requiredFieldCheck();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Validates the saved profile, not the form. Example: FNAME "Ann" with LNAME " " gives false.
     * With leads or hunts enabled, a non-blank EMAIL or PHONE is also needed. Any exception is
     * logged and gives false.
     */
    public static boolean profileFilledOut(Context context) {
        try {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
            if (!leadsEnabled && !huntEnabled) {
                return (myPrefs.getString(FNAME, null) != null && myPrefs.getString(FNAME, null).trim().length() > 0 &&
                        myPrefs.getString(LNAME, null) != null && myPrefs.getString(LNAME, null).trim().length() > 0);
            } else {
                return (myPrefs.getString(FNAME, null) != null && myPrefs.getString(FNAME, null).trim().length() > 0 &&
                        myPrefs.getString(LNAME, null) != null && myPrefs.getString(LNAME, null).trim().length() > 0 &&
                        ((myPrefs.getString(EMAIL, null) != null && myPrefs.getString(EMAIL, null).trim().length() > 0) ||
                        (myPrefs.getString(PHONE, null) != null && myPrefs.getString(PHONE, null).trim().length() > 0)));
            }
        } catch (Exception c) {
            c.printStackTrace();
            return false;
        }
    }

    /**
     * Compares each edit text with its stored value, treating missing keys as "". An empty field
     * with no stored key counts as unchanged. The picture counts only when profilePictureUri is
     * non-null and differs from the stored value. The publish toggle is not compared.
     */
    private boolean hasProfileChanged(SharedPreferences prefs) {
        return (etFName.getText().toString().compareTo(prefs.getString(FNAME, "")) != 0 ||
                etLName.getText().toString().compareTo(prefs.getString(LNAME, "")) != 0 ||
                etEmail.getText().toString().compareTo(prefs.getString(EMAIL, "")) != 0 ||
                etTitle.getText().toString().compareTo(prefs.getString(JOBTITLE, "")) != 0 ||
                etCompany.getText().toString().compareTo(prefs.getString(COMPANY, "")) != 0 ||
                etPhone.getText().toString().compareTo(prefs.getString(PHONE, "")) != 0 ||
                etTwitter.getText().toString().compareTo(prefs.getString(TWITTER, "")) != 0 ||
                etFacebook.getText().toString().compareTo(prefs.getString(FACEBOOK, "")) != 0 ||
                etLinkedin.getText().toString().compareTo(prefs.getString(LINKEDIN, "")) != 0 ||
                (profilePictureUri != null &&
                        profilePictureUri.compareTo(prefs.getString(PROFILE_PICTURE, "")) != 0));
    }

    /**
     * Save handler. Changed fields are all written and acceptedProfileSharing is reset. In both
     * branches PUBLISH_PROFILE and PROFILE_EDITED are stored. The activity then leaves only if the
     * committed values pass profileFilledOut.
     */
    @Override
    public void onItemPressed(ActionBar actionBar, int index) {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        if (hasProfileChanged(myPrefs)) {
            prefsEditor.putBoolean("acceptedProfileSharing", false); //Force users to agree to profile sharing again after editing their profile.

            prefsEditor.putString(FNAME, etFName.getText().toString());
            prefsEditor.putString(LNAME, etLName.getText().toString());
            prefsEditor.putString(EMAIL, etEmail.getText().toString());
            prefsEditor.putString(JOBTITLE, etTitle.getText().toString());
            prefsEditor.putString(COMPANY, etCompany.getText().toString());
            prefsEditor.putString(PHONE, etPhone.getText().toString());
            prefsEditor.putString(TWITTER, etTwitter.getText().toString());
            prefsEditor.putString(FACEBOOK, etFacebook.getText().toString());
            prefsEditor.putString(LINKEDIN, etLinkedin.getText().toString());
            // A null URI passed to putString removes the key, so a cleared picture is dropped from
            // the prefs.
            prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
            prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
            // Once set, PROFILE_EDITED stops a later badge link from overwriting the profile with
            // server data.
            prefsEditor.putBoolean(PROFILE_EDITED, true);
            prefsEditor.commit();
        } else {
            prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
            prefsEditor.putBoolean(PROFILE_EDITED, true);
            prefsEditor.commit();
        }

        // Runs after commit, so the check sees exactly what was just saved. Incomplete text is
        // still stored, but the user stays on the screen.
        if (profileFilledOut(this)) {
            // StrictMode is turned off before the SyncEngine calls that follow.
            FMApplication.disableStrictMode();
            SyncEngine.sendUserInformation(ctx);
            if (profilePictureUri != null) {
                SyncEngine.uploadProfilePicture(this, Uri.parse(profilePictureUri));
            }
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("treasureHunt")) {
                String huntUri = SyncEngine.urlscheme(this) + "://huntCode?";
                if (extras.containsKey("hunt")) {
                    huntUri += "hunt=" + extras.getString("hunt") + "&";
                }
                huntUri += "code=" + extras.getString("code");
                Intent i = new Intent();
                i.putExtra("uri", huntUri);
                setResult(FMUriLauncher.RESULT_HUNT_CODE, i);
            }
            finish();
        } else {
            // The profile is incomplete, so a dialog explains why the screen stays open.
            // requiredFieldCheck then marks the fields that are still missing.
            new AlertDialog.Builder(this)
                    .setTitle(SyncEngine.localizeString(this, "Your Profile"))
                    .setMessage(SyncEngine.localizeString(this, "closeProfileMessage", "You must complete filling out your profile before leaving this activity."))
                    .setPositiveButton(SyncEngine.localizeString(this, "OK"), null)
                    .create().show();
            requiredFieldCheck();
        }

    }

    /**
     * Opens the gallery picker. The chosen image returns to onActivityResult under PICTURE.
     */
    public void pickPicture() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICTURE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked image is decoded, scaled, rotated and previewed in a dialog. "Use" stores the
        // URI in memory only, until Save. "Change" opens the picker again. "Cancel" discards the
        // choice. Any failure is only logged.
        if (resultCode == RESULT_OK && requestCode == PICTURE) {
            try {
                final Uri selectedImage = data.getData();

                Bitmap scaledBitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                InputStream is = getContentResolver().openInputStream(selectedImage);
                final Bitmap profileBitmap;
                scaledBitmap = BitmapFactory.decodeStream(is, null, options);
                scaledBitmap = Utils.scaleImage(scaledBitmap, PROFILE_PIC_MAX_SIZE);
                scaledBitmap = Utils.autoRotateBitmap(ctx, scaledBitmap, selectedImage);

                profileBitmap = scaledBitmap;


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));

                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(profileBitmap);
                builder.setView(imageView);

                builder.setPositiveButton(SyncEngine.localizeString(this, "Use"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        profilePictureUri = selectedImage.toString();
                        profilePictureButton.setImageBitmap(profileBitmap);
                    }
                });

                builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        pickPicture();
                    }
                });

                builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);

                AlertDialog alert = builder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == PICK_CONTACT) {
            UserDatabase.logAction(this, "Contact Profile Import");

            resetEditTexts();

            ContactInfo contactInfo = mContactAbstractor.loadContact(getContentResolver(), data.getData());

            if (contactInfo.getDisplayName() != null) {
                String[] contactName = contactInfo.getDisplayName().split("\\s+");

                if (contactName.length > 0 && contactName[0] != null) {
                    etFName.setText(contactName[0]);
                }

                if (contactName.length > 1 && contactName[1] != null) {
                    etLName.setText(contactName[1]);
                }

                if (contactInfo.getEmailAddress() != null) {
                    etEmail.setText(contactInfo.getEmailAddress());
                }

                if (contactInfo.getPhoneNumber() != null) {
                    etPhone.setText(contactInfo.getPhoneNumber());
                }
            }

        } else if (requestCode == FACEBOOK_PROFILE_IMPORT) {
            if (resultCode == RESULT_OK) {

                UserDatabase.logAction(this, "Facebook Profile Import");

                JSONObject fbProfile;
                try {
                    fbProfile = new JSONObject(data.getStringExtra("fb_profile"));
                    etFName.setText(fbProfile.optString("fb_first_name", ""));
                    etLName.setText(fbProfile.optString("fb_last_name", ""));
                    etEmail.setText(fbProfile.optString("fb_email", ""));
                    if (fbProfile.has("fb_id")) {
                        importFbPicture(fbProfile.getString("fb_id"));
                    }
                    if (fbProfile.has("fb_url")) {
                        etFacebook.setText(fbProfile.optString("fb_url"));
                    }

                    requiredFieldCheck();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (resultCode != RESULT_CANCELED) {
                Toast.makeText(this, SyncEngine.localizeString(this, "Error importing Facebook profile"), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LINKEDIN_PROFILE_IMPORT) {
            if (resultCode == RESULT_OK) {
                UserDatabase.logAction(this, "Linkedin Profile Import");
            } else {
                Toast.makeText(this, SyncEngine.localizeString(this, "Error importing Linkedin profile"), Toast.LENGTH_SHORT).show();
            }
            populate();
        }

    }

    /**
     * Clears the fields that a contact can refill. Each setText also fires the watchers where they
     * are registered.
     */
    private void resetEditTexts() {
        etCompany.setText("");
        etEmail.setText("");
        etFName.setText("");
        etLName.setText("");
        etPhone.setText("");
        etTitle.setText("");

    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Contacts is always option 0. Facebook and LinkedIn are appended only when enabled, so index
     * 1 is resolved by checking the Facebook flag again. With only LinkedIn enabled, the list is
     * [Contacts, Linkedin] and id 1 opens LinkedIn. With a single option the dialog is skipped.
     */
    public void importContact(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SyncEngine.localizeString(this, "Import From"));

        ArrayList<String> importOptions = new ArrayList<String>();
        importOptions.add(SyncEngine.localizeString(this, "Contacts"));
        if (SyncEngine.isFeatureEnabled(this, "importFacebookToProfile", false)) {
            importOptions.add(SyncEngine.localizeString(this, "Facebook"));
        }

        if (SyncEngine.isFeatureEnabled(this, "importLinkedInToProfile", false)) {
            importOptions.add(SyncEngine.localizeString(this, "Linkedin"));
        }

        // if only contacts option, go directly there
        if (importOptions.size() == 1) {
            importFromContacts();
        } else {
            final String[] importOptionsArray = new String[importOptions.size()];
            importOptions.toArray(importOptionsArray);
            builder.setItems(importOptionsArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (id == 0) {
                        importFromContacts();
                    } else if (id == 1) {
                        if (SyncEngine.isFeatureEnabled(MyProfile.this, "importFacebookToProfile", false)) {
                            facebookLogin();
                        } else {
                            linkedinLogin();
                        }
                    } else if (id == 2) {
                        linkedinLogin();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * The picker intent comes from the contact helper. Its result is read under PICK_CONTACT.
     */
    private void importFromContacts() {
        final Intent pickContactIntent = mContactAbstractor.getPickContactIntent();
        startActivityForResult(pickContactIntent, PICK_CONTACT);
    }

    @Override
    public void onClick(View v) {
        // The prefs and the editor are final so the badge-link callback below can write through
        // them after the request returns.
        final SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = myPrefs.edit();
        switch (v.getId()) {
            case R.id.link_btn:
                // The dialog collects a badge and a last name. "Link" sends them with the device's
                // ANDROID_ID as a GET request, with both values URL-encoded.
                View textEntryView = LayoutInflater.from(this).inflate(R.layout.link_badge_dialog, null);
                final TextView badgeField = (TextView) textEntryView.findViewById(R.id.badge);
                final TextView lastNameField = (TextView) textEntryView.findViewById(R.id.last_name);

                new AlertDialog.Builder(this).setTitle("Link Account").setView(textEntryView).setPositiveButton("Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String badge = badgeField.getText().toString();
                        String lastName = lastNameField.getText().toString();

                        final String url = "https://m.badgelink.example/" + SyncEngine.abbreviation(MyProfile.this)
                                + "linkBadge?device_id=" + Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                                + "&badge=" + Uri.encode(badge) + "&lastName=" + Uri.encode(lastName);

                        new AsyncTask<Void, Void, JSONObject>() {
                            @Override
                            protected JSONObject doInBackground(Void... params) {
                                JSONObject obj = null;
                                try {
                                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                                    c.setConnectTimeout(30000);
                                    c.setReadTimeout(60000);
                                    c.setRequestMethod("GET");
                                    c.addRequestProperty("Content-Type", "application/json");
                                    c.setDoInput(true);
                                    c.connect();

                                    StringBuilder b = new StringBuilder();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                                    String oneLine;
                                    while ((oneLine = reader.readLine()) != null) {
                                        b.append(oneLine).append('\n');
                                    }
                                    obj = new JSONObject(b.toString());
                                } catch (Exception e) {
                                }
                                return obj;
                            }

                            @Override
                            protected void onPostExecute(JSONObject obj) {
                                // A reply counts as a success only with an explicit "error":
                                // false. A null reply or a missing key counts as an error.
                                boolean error = obj == null || obj.optBoolean("error", true);

                                // The server profile is applied only when the user has never saved
                                // the profile by hand. Otherwise the link is reported as an error.
                                // Stored values are written to the prefs, and populate() reloads the
                                // form from them.
                                if (!error && !myPrefs.getBoolean(PROFILE_EDITED, false)) {
                                    try {
                                        JSONObject profile = obj.getJSONObject("profile");
                                        prefsEditor.putString(FNAME, profile.optString("first_name", ""));
                                        prefsEditor.putString(LNAME, profile.optString("last_name", ""));
                                        prefsEditor.putString(EMAIL, profile.optString("email", ""));
                                        prefsEditor.putString(JOBTITLE, profile.optString("title", ""));
                                        prefsEditor.putString(COMPANY, profile.optString("company", ""));
                                        prefsEditor.putString(PHONE, profile.optString("phone", ""));
                                        prefsEditor.putString(TWITTER, profile.optString("twitter_profile", ""));
                                        prefsEditor.putString(FACEBOOK, profile.optString("facebook_profile", ""));
                                        prefsEditor.putString(LINKEDIN, profile.optString("linkedin_profile", ""));
                                        // VERSION defaults to 1 when the reply has no version.
                                        prefsEditor.putInt(VERSION, profile.optInt("version", 1));
                                        prefsEditor.commit();
                                        populate();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showError();
                                    }
                                } else {
                                    showError();
                                }
                            }
                        }.execute();
                    }
                }).setNegativeButton("Cancel", null).create().show();
                break;
            case R.id.profilePictureSelectButton:
                // When a picture is already chosen, the user can change it, delete it or cancel.
                // Otherwise the picker opens directly.
                if (profilePictureUri != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
                    builder.setMessage(SyncEngine.localizeString(this, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));

                    builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);

                    builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            pickPicture();
                        }
                    });

                    builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {

                        // Delete takes effect at once, without Save: SyncEngine deletes the
                        // picture, the static URI is cleared, the prefs key is removed and the
                        // default photo is shown.
                        public void onClick(DialogInterface dialog, int id) {
                            SyncEngine.deleteProfilePicture(MyProfile.this);
                            profilePictureUri = null;
                            ShellUtils.getSharedPreferences(MyProfile.this, "FM_Profile", Context.MODE_PRIVATE).edit().remove(PROFILE_PICTURE).commit();
                            profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.defaultprofilephoto));
                        }
                    });

                    AlertDialog alert = builder.show();

                } else {
                    pickPicture();
                }
                break;

        }
    }

    /**
     * Generic badge-link failure dialog, used for both error replies and bad JSON.
     */
    private void showError() {
        new AlertDialog.Builder(MyProfile.this)
                .setTitle(SyncEngine.localizeString(MyProfile.this, "Error"))
                .setMessage(SyncEngine.localizeString(MyProfile.this, "Your badge could not be linked. Please re-check your settings and try again."))
                .setNegativeButton(SyncEngine.localizeString(MyProfile.this, "OK"), null)
                .create().show();
    }

    /**
     * Wraps the hint in small HTML text. A required hint gets a localized suffix: "Email" becomes
     * "<small>Email (Required)</small>".
     */
    private Spanned getHint(String hintText, boolean required) {
        if (required) {
            return Html.fromHtml("<small>" + hintText + " (" + SyncEngine.localizeString(this, "Required") + ")</small>");
        } else {
            return Html.fromHtml("<small>" + hintText + "</small>");
        }
    }

    /**
     * Downloads the 500x500 Facebook picture for the id in the background. It returns null when
     * the id is null or the download fails.
     */
    private void importFbPicture(String facebookId) {
        final String userFacebookId = facebookId;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                if (userFacebookId != null) {

                    String url = String.format("https://graph.facebook.com/%s/picture?width=500&height=500", userFacebookId);

                    try {
                        InputStream inputStream = new java.net.URL(url).openStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Skips the update when the activity is finishing or being recreated, so the
                    // picture is not written to views that are going away.
                    if (!isChangingConfigurations() && !isFinishing()) {
                        // The downloaded bitmap is saved to the media store, so profilePictureUri
                        // holds a content URI that populate and uploadProfilePicture can open
                        // later.
                        profilePictureUri = getImageUri(MyProfile.this, bitmap).toString();
                        profilePictureButton.setImageBitmap(bitmap);
                        profilePictureButton.setImageBitmap(Utils.autoRotateBitmap(MyProfile.this,
                                Utils.scaleImage(bitmap, PROFILE_PIC_MAX_SIZE), getImageUri(MyProfile.this, bitmap)));
                    }
                }
            }
        }.execute();
    }

    /**
     * Inserts the bitmap into MediaStore titled "FBProfile" and parses the returned string as a
     * Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "FBProfile", null);
        return Uri.parse(path);
    }

    /**
     * Starts LinkedinLogin. Its result is handled under LINKEDIN_PROFILE_IMPORT.
     */
    private void linkedinLogin() {
        Intent i = new Intent(this, LinkedinLogin.class);
        startActivityForResult(i, LINKEDIN_PROFILE_IMPORT);
    }

    /**
     * When an account is already linked, it is logged out before FacebookLogin starts. The result
     * returns under FACEBOOK_PROFILE_IMPORT.
     */
    private void facebookLogin() {
        if (FacebookLogin.isLinked(this)) {
            FacebookLogin.callFacebookLogout(this);
        }
        Intent i = new Intent(this, FacebookLogin.class);
        startActivityForResult(i, FACEBOOK_PROFILE_IMPORT);
    }

}
