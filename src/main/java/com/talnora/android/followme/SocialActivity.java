/*
 * Shows a combined list of tweets, Facebook posts and Instagram pictures, with one filter button
 * per type, and a Post action for tweeting or for sending a chosen or newly taken photo to
 * Instagram or to an upload screen. onCreate reads styling and Twitter keys from the show record,
 * sets up the filters and calls update, which asks SocialServices to refresh and reports back
 * through socialFeedsUpdated. That callback and every filter toggle go through updateList, which
 * turns the three active flags into a type mask, stores the result in items and installs a new
 * SocialAdapter that reads items directly. Picture posting starts another activity and resumes in
 * onActivityResult, with mUri carrying the camera file between the two steps.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.SocialServices.FacebookPost;
import com.talnora.android.followme.SocialServices.Picture;
import com.talnora.android.followme.SocialServices.Tweet;
import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

public class SocialActivity extends TimedListActivity implements SocialServices.UpdateDelegate, ActionBar.ActionBarOnItemPressedListener{

	/**
	 * Items currently displayed, replaced by updateList on each refresh or filter change and read
	 * by SocialAdapter through the outer instance; null until the first updateList.
	 */
	SocialServices.SocialItem[] items;
	/**
	 * Feed source, recreated in update if null; its hasRecent checks decide which filters are
	 * shown and which are switched on.
	 */
	SocialServices s;

	private Typeface customFont;
	private LinearLayout llTwitter;
	private LinearLayout llInstagram;
	private LinearLayout llFacebook;

	//default size
	int homeHeadingFontSize=11;
	/**
	 * Text sizes for row headings and row bodies; both are replaced from the sidebar style when
	 * the show record has one.
	 */
	int homePrimaryFontSize=16;

	private int twitterActiveColor;
	private int instagramActiveColor;
	private int facebookActiveColor;

	/**
	 * Filter state per type; updateList forces a flag to false when its type has no recent items,
	 * and the three flags together choose the mask passed to getRecentItems.
	 */
	boolean twitterActive;
	boolean instagramActive;
	boolean facebookActive;

	//Default border color
	private int borderColor;
	/**
	 * Glyphs meant to be drawn with the icon font loaded in onCreate, so they are only set on
	 * views that also get that typeface.
	 */
	private static final String TWITTER_ICON = "\ue000";
	private static final String INSTAGRAM__ICON = "\ue002";
	private static final String FACEBOOK_ICON = "\ue001";

	/**
	 * Static, so one consumer is shared by every instance; onCreate rebuilds it each time and
	 * twitterPost loads the stored token into it.
	 */
	private static CommonsHttpOAuthConsumer consumer;

	/**
	 * Shown on the first visit only (see isFirstLaunch); socialFeedsUpdated dismisses it and
	 * clears the field.
	 */
	ProgressDialog progressDialog;

	private int inactiveColor;
	/**
	 * Fill of a deselected filter container; selected filters use white.
	 */
	int deselectedBgColor = Color.LTGRAY;

	/**
	 * Backgrounds of the three filter containers, recoloured in place by the toggles; the casts in
	 * setupFilterButtons require the layout to give these containers GradientDrawable backgrounds.
	 */
	GradientDrawable twitterDrawable;
	GradientDrawable instagramDrawable;
	GradientDrawable facebookDrawable;
	
	//will store style of the sidebar

	JSONObject sidebarInfo;
	TextView filterTwitter;
	TextView filterInstagram;
	TextView filterFacebook;
	/**
	 * Request codes that onActivityResult uses to tell the four picture flows apart.
	 */
	final int INSTAGRAM_SELECT_PICTURE = 1;
	final int INSTAGRAM_TAKE_PICTURE = 2;
	
	final int PHOTOS_SELECT_PICTURE = 3;
	final int PHOTOS_TAKE_PICTURE = 4;
	
	int homePrimaryFontColor;
	int homeSecondaryFontColor;

	int homeSecondaryFontSize;


	/**
	 * Localized Post menu labels set in onCreate; onItemPressed identifies the chosen option by
	 * comparing its text with these, so they must be set before the menu opens.
	 */
	static String TWEET_OPTION;
	static String PICTURE_CHOOSE;
	static String PICTURE_TAKE;
	static String INSTAGRAM_CHOOSE;
	static String INSTAGRAM_TAKE;
	/**
	 * File URI of the camera output, saved when the capture intent is sent and read back in
	 * onActivityResult; both camera flows write to the same temp.jpg.
	 */
	Uri mUri;

	/**
	 * Builds the screen in a fixed order: styling values first, then the filter views that use
	 * them, then the initial filter state that needs those views, and last the feed refresh whose
	 * callback fills the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social);

		setTimedAction("Social Screen");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Social"));

		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(SyncEngine.localizeString(this, "Post"));

		// Twitter credentials from the show record replace the static defaults only when both key
		// and secret are present; the consumer is built after this check so it picks them up.
		if (SyncEngine.getShowRecord(this).optString("twitterApiKey", null) != null && SyncEngine.getShowRecord(this).optString("twitterApiSecret", null) != null) {
			Twitter.CONSUMER_KEY = SyncEngine.getShowRecord(this).optString("twitterApiKey", null);
			Twitter.CONSUMER_SECRET = SyncEngine.getShowRecord(this).optString("twitterApiSecret", null);
		}

		consumer = new CommonsHttpOAuthConsumer(Twitter.CONSUMER_KEY, Twitter.CONSUMER_SECRET);

		TWEET_OPTION = SyncEngine.localizeString(this, "Tweet");
		PICTURE_CHOOSE = SyncEngine.localizeString(this, "Choose Picture");
		PICTURE_TAKE = SyncEngine.localizeString(this, "Take Picture");
		INSTAGRAM_CHOOSE = SyncEngine.localizeString(this, "Choose Instagram Picture");
		INSTAGRAM_TAKE = SyncEngine.localizeString(this, "Take Instagram Picture");

		customFont = Typeface.createFromAsset(getAssets(), "icomoon.ttf");

		sidebarInfo = SyncEngine.getShowRecord(this).optJSONObject("sidebar");

		if (sidebarInfo != null){
			JSONObject style = sidebarInfo.optJSONObject("style");

			// Style values are stored as decimal strings; a missing key falls back to the default,
			// while a non-numeric value makes parseInt throw.
			homeHeadingFontSize = Integer.parseInt(style.optString("homeHeadingFontSize", "11"));
			homePrimaryFontSize = Integer.parseInt(style.optString("homePrimaryFontSize", "16"));
			borderColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("homeBorderColor", "15658734")));
		}

		else{
			// Without sidebar data the border uses the same default the style lookup falls back
			// to.
			borderColor = Utils.getColorFromDecimal(Integer.parseInt("15658734"));
		}
		
		inactiveColor = Color.GRAY;
		s = new SocialServices();
		setupFilterButtons();
		setAllTypesActive();

		// isFirstLaunch marks the screen as visited whenever it returns true, so the loading
		// dialog appears on the first visit only.
		if (isFirstLaunch() ) {
			progressDialog = ProgressDialog.show(this, SyncEngine.localizeString(this, "Loading..."), null);
		}

		update();

	}

	/**
	 * Asks SocialServices to refresh with this activity as the delegate; the result arrives in
	 * socialFeedsUpdated, which rebuilds the list.
	 */
	public void update() {
		if (s == null) {
			s = new SocialServices();
		}
		s.update(this,this);
	}

	/**
	 * Colours and wires the three filter buttons and their bordered containers, and sets the
	 * empty-list text to a loading message until the feed arrives; it needs customFont and
	 * borderColor from onCreate.
	 */
	private void setupFilterButtons() {

		if (sidebarInfo != null){

			JSONObject style = sidebarInfo.optJSONObject("style");
			// Active colours come from the sidebar style as decimal strings, with the same
			// defaults used when there is no sidebar at all.
			twitterActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("twitterColor", "105170")));
			instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("photoColor", "10844513")));
			facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt(style.optString("facebookColor", "3889560")));
		}

		else{
			twitterActiveColor = Utils.getColorFromDecimal(Integer.parseInt("105170"));
			instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt("10844513"));
			facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt("3889560"));

		}

		filterTwitter = (TextView) findViewById(R.id.icon_twitter);		
		filterTwitter.setText(TWITTER_ICON);
		filterTwitter.setTypeface(customFont);		
		filterTwitter.setTextSize(30);
		filterTwitter.setTextColor(twitterActiveColor);

		filterTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTwitter();
			}
		});

		//LinearLayout Twitter
		llTwitter = (LinearLayout) findViewById(R.id.ll_twitter);
		// White fill with a one-pixel border; the toggles later change only the fill.
		twitterDrawable = (GradientDrawable) llTwitter.getBackground();
		twitterDrawable.setColor(Color.WHITE);
		twitterDrawable.setStroke(1, borderColor);  

		filterInstagram = (TextView) findViewById(R.id.icon_instagram);		
		filterInstagram.setText(INSTAGRAM__ICON);
		filterInstagram.setTypeface(customFont);		
		filterInstagram.setTextSize(30);
		filterInstagram.setTextColor(instagramActiveColor);

		filterInstagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleInstagram();
			}
		});

		//LinearLayout Instagram		
		llInstagram = (LinearLayout) findViewById(R.id.ll_instagram);					
		instagramDrawable = (GradientDrawable) llInstagram.getBackground();
		instagramDrawable.setColor(Color.WHITE);
		instagramDrawable.setStroke(1, borderColor);  


		filterFacebook =  (TextView) findViewById(R.id.icon_facebook);		
		filterFacebook.setText(FACEBOOK_ICON);
		filterFacebook.setTypeface(customFont);		
		filterFacebook.setTextSize(30);
		filterFacebook.setTextColor(facebookActiveColor);

		filterFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				toggleFacebook();
			}
		});

		//LinearLayout Facebook
		llFacebook = (LinearLayout) findViewById(R.id.ll_facebook);		
		facebookDrawable = (GradientDrawable) llFacebook.getBackground();
		facebookDrawable.setColor(Color.WHITE);
		facebookDrawable.setStroke(1, borderColor);  

		// android.R.id.empty is the view a list activity shows while its adapter has no rows, so
		// it reads loading until socialFeedsUpdated fills the list.
		TextView noSocialItems = (TextView) findViewById(android.R.id.empty);
		noSocialItems.setText(SyncEngine.localizeString(this, "Loading..."));
	}

	/*
	 * Turns on the filter of every type 
	 * that has recent items
	 */
	private void setAllTypesActive() {
		// Only ever sets flags to true; a type without recent items keeps its current flag and
		// colours, and updateList then hides it and forces its flag to false.
		if (s.hasRecentTweets(this)) {
			twitterActive = true;
			filterTwitter.setTextColor(twitterActiveColor);		
			twitterDrawable.setColor(Color.WHITE);
		}
		if (s.hasRecentPictures(this)) {
			instagramActive = true;	
			filterInstagram.setTextColor(instagramActiveColor);	
			instagramDrawable.setColor(Color.WHITE);
		}
		
		if (s.hasRecentFacebookPosts(this)) {
			facebookActive = true;	
			filterFacebook.setTextColor(facebookActiveColor);
			facebookDrawable.setColor(Color.WHITE);
		}

	}

	/**
	 * Flips the Facebook filter, recolours its icon and container, and rebuilds the list. If this
	 * leaves no type active, updateList switches on every type with recent items again, so the
	 * last active filter cannot stay off.
	 */
	private void toggleFacebook() {
		facebookActive = !facebookActive;

		int facebookColor;
		int bgColor;

		if (facebookActive) {
			facebookColor = facebookActiveColor;
			bgColor = Color.WHITE;
		}
		else {
			facebookColor = inactiveColor;
			bgColor = deselectedBgColor;
		}

		filterFacebook.setTextColor(facebookColor);
		facebookDrawable.setColor(bgColor);
		updateList();
	}
	/**
	 * Same steps as toggleFacebook, for the picture filter.
	 */
	private void toggleInstagram() {
		instagramActive = !instagramActive;

		int picturesColor;
		int bgColor;
		if (instagramActive) {
			picturesColor = instagramActiveColor;
			bgColor = Color.WHITE;
		}
		else {
			picturesColor = inactiveColor;
			bgColor = deselectedBgColor;
		}

		filterInstagram.setTextColor(picturesColor);
		instagramDrawable.setColor(bgColor);
		updateList();
	}
	/**
	 * Same steps as toggleFacebook, for the Twitter filter.
	 */
	private void toggleTwitter() {
		twitterActive = !twitterActive;

		int tweetsColor;
		int bgColor;
		if (twitterActive) {
			tweetsColor = twitterActiveColor;
			bgColor = Color.WHITE;
		}
		else {
			tweetsColor = inactiveColor;
			bgColor = deselectedBgColor;
		}

		twitterDrawable.setColor(bgColor);
		filterTwitter.setTextColor(tweetsColor);	
		updateList();
	}


	/**
	 * Called when the refresh started in update finishes. The progress dialog is dismissed first
	 * so it never stays over the error dialog. A result of connection hides the empty-list text
	 * and shows a no-network dialog whose button closes the screen; any other result rebuilds the
	 * list.
	 */
	@Override
	public void socialFeedsUpdated(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if ("connection".equals(result)) {
			((TextView) this.findViewById(android.R.id.empty)).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(SyncEngine.localizeString(this, "noConnectionTitle", "Unable to connect to the internet"));
			builder.setMessage(SyncEngine.localizeString(this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
			builder.setCancelable(true);
			builder.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();		
		}
		else {
			updateList();
		}
	}

	/**
	 * Rebuilds the list from the current filters in three steps: hide the containers of types
	 * without recent items and clear their flags, re-enable everything when no flag is left, then
	 * fetch items for the chosen type mask and set a new adapter.
	 */
	private void updateList() {

		if (!s.hasRecentTweets(this)) {
			twitterActive = false;			
			llTwitter.setVisibility(View.GONE);		
		}
		else{
			llTwitter.setVisibility(View.VISIBLE);
		}

		if (!s.hasRecentPictures(this)) {
			instagramActive = false;
			llInstagram.setVisibility(View.GONE);
		}
		else{
			llInstagram.setVisibility(View.VISIBLE);
		}
		
		if (!s.hasRecentFacebookPosts(this)) {
			facebookActive = false;
			llFacebook.setVisibility(View.GONE);
		}
		else{
			llFacebook.setVisibility(View.VISIBLE);
		}

		// Example: only Twitter is on and the user taps it; all flags are now false,
		// setAllTypesActive switches on every type with recent items, and one recursive call
		// builds the full list. The recursion runs only when a flag became true, so it stops after
		// one level.
		if (!facebookActive && !twitterActive && !instagramActive) { //There's nothing to show? Turn all on.
			setAllTypesActive();
			if (facebookActive || twitterActive || instagramActive) {
				updateList();
			}
		}

		// Each combination of flags maps to an OR of the SocialServices type bits. When all three
		// flags are false no branch matches and items keeps its previous array.
		if (twitterActive && instagramActive && facebookActive) {

			items = s.getRecentItems(this, SocialServices.TWEETS | SocialServices.PICTURES | SocialServices.FACEBOOK);
		}
		else if (!twitterActive && instagramActive && facebookActive) {
			items = s.getRecentItems(this, SocialServices.PICTURES | SocialServices.FACEBOOK);
		}
		else if (twitterActive && !instagramActive && facebookActive) {
			items = s.getRecentItems(this, SocialServices.TWEETS | SocialServices.FACEBOOK);
		}
		else if (twitterActive && instagramActive && !facebookActive) {
			items = s.getRecentItems(this, SocialServices.TWEETS | SocialServices.PICTURES);
		}
		else if (twitterActive && !instagramActive && !facebookActive) {
			items = s.getRecentItems(this, SocialServices.TWEETS);
		}
		else if (!twitterActive && instagramActive && !facebookActive) {
			items = s.getRecentItems(this, SocialServices.PICTURES);
		}
		else if (!twitterActive && !instagramActive && facebookActive) {
			items = s.getRecentItems(this, SocialServices.FACEBOOK);
		}

		// The screen width in pixels is handed to the adapter to decide how each image is scaled.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float screenWidth = displayMetrics.widthPixels;
		setListAdapter(new SocialAdapter(this, screenWidth));
	}

	/**
	 * Shows the outer items array; because it reads that field directly, updateList sets a new
	 * adapter after each change of items.
	 */
	public class SocialAdapter extends BaseAdapter {

		Context ctx;
		float screenWidth;
		public SocialAdapter(Context ctx, float screenWidth) {
			this.screenWidth = screenWidth;
			this.ctx = ctx;
		}

		public int getCount() {
			// Zero rows while items is still null, before the first updateList.
			return items == null ? 0 : items.length;
		}

		public Object getItem(int i) {
			return items[i];
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			return position != 0;
		}

		/**
		 * Picks the row layout and content from the item's runtime type and builds the tap action
		 * from that item's link. Each call inflates a new row and does not reuse convertView, so a
		 * row built with one type's layout is never refilled for another type.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			View rowView = convertView;
			String actionUri = null;

			if (items[index] instanceof SocialServices.Tweet) {
				rowView = (View) LayoutInflater.from(ctx).inflate(R.layout.social_list_row_twitter, null);

				TextView type = (TextView) rowView.findViewById(R.id.type);				
				type.setText(SyncEngine.localizeString(ctx, "TWITTER"));
				type.setTextColor(twitterActiveColor);
				type.setTextSize(homeHeadingFontSize);
				type.setTypeface(null, Typeface.BOLD);

				ImageView displayPic = (ImageView) rowView.findViewById(R.id.displayPic);	      
				ImageViewHelper.loadImage(ctx, displayPic, ((Tweet) items[index]).fromUserProfileImage);

				TextView fromUser = (TextView) rowView.findViewById(R.id.fromUser);				
				fromUser.setText("@" + ((Tweet) items[index]).fromUser);
				fromUser.setTextColor(Color.GRAY);
				TextView content = (TextView) rowView.findViewById(R.id.content);
				// Tweet text is parsed as HTML and then linkified so addresses, links and numbers
				// in it become tappable.
				content.setText(Html.fromHtml(((Tweet) items[index]).content));
				content.setTextSize(homePrimaryFontSize);
				Linkify.addLinks(content, Linkify.ALL);

				// Tapping a tweet row opens its status page, built from the user name and the
				// tweet id.
				actionUri = "http://twitter.com/" + ((Tweet) items[index]).fromUser + "/status/" + ((Tweet) items[index]).id;
			}

			else if (items[index] instanceof SocialServices.FacebookPost) {
				rowView = (View) LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);

				TextView type = (TextView) rowView.findViewById(R.id.type);				
				type.setText(SyncEngine.localizeString(ctx, "FACEBOOK"));
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(facebookActiveColor);
				type.setTypeface(null, Typeface.BOLD);

				ImageView picture = (ImageView) rowView.findViewById(R.id.picture);				
				// A cached bitmap, if present, is used right away to choose the scale type;
				// loadImage below sets the image again from the same URL.
				Bitmap facebookImage = ImageCaching.imageForURL(ctx,((FacebookPost) items[index]).picture,false);

				if (facebookImage!=null){
					// Images wider than the screen plus 10 pixels are shrunk to fit and narrower
					// ones keep their own size. Example: on a 1080 px screen a 1200 px image gets
					// FIT_CENTER and a 1085 px image gets CENTER.
					if (facebookImage.getWidth() > (screenWidth + 10)) {
						picture.setScaleType(ScaleType.FIT_CENTER);
					} 
					else {
						picture.setScaleType(ScaleType.CENTER);	
					}
				}

				picture.setImageBitmap(facebookImage);

				ImageViewHelper.loadImage(ctx, picture, ((FacebookPost) items[index]).picture);	      

				//User
				TextView fromUser = (TextView) rowView.findViewById(R.id.fromUser);				
				fromUser.setText(((FacebookPost) items[index]).fromName);

				TextView content = (TextView) rowView.findViewById(R.id.content);				

				// The literal text null is treated like a missing message and hides the content
				// view.
				if(((FacebookPost) items[index]).message!=null && !((FacebookPost) items[index]).message.equals("null")){

					content.setVisibility(View.VISIBLE);
					content.setText(Html.fromHtml(((FacebookPost) items[index]).message));			
					content.setTextSize(homePrimaryFontSize);

					Linkify.addLinks(content, Linkify.ALL);
				}

				else{
					content.setVisibility(View.GONE);					
				}

				actionUri = ((FacebookPost) items[index]).link;				

			}

			//Instagram
			else if (items[index] instanceof Picture) {					
				// Pictures reuse the Facebook row layout, which already has the type, picture and
				// content views.
				rowView = (View) LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);
				TextView type = (TextView) rowView.findViewById(R.id.type);

				type.setText(SyncEngine.localizeString(ctx, "INSTAGRAM"));
				type.setTextSize(homeHeadingFontSize);
				type.setTextColor(instagramActiveColor);
				type.setTypeface(null, Typeface.BOLD);

				ImageView picture = (ImageView) rowView.findViewById(R.id.picture);

				// Uses the width stored with the picture instead of a loaded bitmap, with the same
				// 10 pixel margin as Facebook images.
				if (((Picture) items[index]).width > (screenWidth + 10)) {
					picture.setScaleType(ScaleType.FIT_CENTER);
				} 
				else {
					picture.setScaleType(ScaleType.CENTER);	
				}

				ImageViewHelper.loadImage(ctx, picture, ((Picture) items[index]).fullImage);	      		

				TextView content = (TextView) rowView.findViewById(R.id.content);

				if(((Picture) items[index]).caption!=null && !((Picture) items[index]).caption.equals("null")){
					Spanned spannedText = Html.fromHtml(((Picture) items[index]).caption);

					// A second check catches a caption that still reads null after HTML parsing.
					if(spannedText!=null && !spannedText.toString().equals("null")){
						content.setVisibility(View.VISIBLE);
						content.setText(spannedText);
						content.setTextSize(homePrimaryFontSize);
						Linkify.addLinks(content, Linkify.ALL);
					}

					else{
						content.setVisibility(View.GONE);
					}					
				}

				else{
					content.setVisibility(View.GONE);
				}				

				actionUri = ((Picture) items[index]).originalUrl;				
			}

			final String finalAction = actionUri;

			TextView time = (TextView) rowView.findViewById(R.id.time);
			Calendar now = Calendar.getInstance();
			// Age of the item in milliseconds; when the formatter returns null the row shows Just
			// Now instead of an "ago" text.
			long diff = (now.getTimeInMillis() - items[index].date.getTime());				
			String ago = Utils.millisToLongDHMS(diff, false, null);
			time.setText(ago != null ? ago + " ago" : SyncEngine.localizeString(ctx, "Just Now"));
			time.setTextSize(homeHeadingFontSize);

			rowView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Items whose link is missing or the literal text null get no tap action.
					if (finalAction != null && !finalAction.equals("null")) {
						FMUriLauncher.launchUri(ctx, Uri.parse(finalAction));
					}
				}
			});

			return rowView;
		}

	}

	/**
	 * Handles the action bar's Post button whatever the position. The option list comes from
	 * feature flags that default to on: the tweet option when socialPostTwitter is on, and two
	 * picture options when socialPostPhoto is on, which go to UploadPicture if photos is enabled
	 * and to Instagram otherwise.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, "Post"));

		ArrayList<String> items = new ArrayList<String>();
		if (SyncEngine.isFeatureEnabled(this, "socialPostTwitter", true)){
			items.add(SyncEngine.localizeString(this, TWEET_OPTION));
		}
		if (SyncEngine.isFeatureEnabled(this, "socialPostPhoto", true)){
			
			if(SyncEngine.isFeatureEnabled(this, "photos", true)){
				items.add(SyncEngine.localizeString(this, PICTURE_CHOOSE));
				items.add(SyncEngine.localizeString(this, PICTURE_TAKE));
			}
			else{
				items.add(SyncEngine.localizeString(this, INSTAGRAM_CHOOSE));
				items.add(SyncEngine.localizeString(this, INSTAGRAM_TAKE));
			}
			
		}

		final String[] itemsArray = items.toArray(new String[items.size()]);

		builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// The choice is matched by label text, not by index, because the length and order
				// of the list depend on the flags.
				if (itemsArray[i].equals(TWEET_OPTION)) {
					twitterPost();
				}
				 else if (itemsArray[i].equals(INSTAGRAM_CHOOSE)) {
					instagramPostPic();
				}
				 else if (itemsArray[i].equals(INSTAGRAM_TAKE)) {
						instagramTakePic();
					}
				 else if (itemsArray[i].equals(PICTURE_CHOOSE)) {
						photosPostPic();
					}
				 else if (itemsArray[i].equals(PICTURE_TAKE)) {
						photosTakePic();
					}
			}
		});
		builder.show();

	}

	/**
	 * A non-empty value stored in the FM_Profile preferences under the consumer key's name counts
	 * as an existing login: its token and secret are loaded into the shared consumer and the
	 * compose screen opens. Otherwise the authorization screen starts with request code 0, which
	 * onActivityResult does not act on.
	 */
	private void twitterPost() {	
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", 0);

		if (myPrefs.getString(Twitter.CONSUMER_KEY, "").length() > 0) {
			UserDatabase.logAction(this, "Social Screen Composing Tweet");
			consumer.setTokenWithSecret(myPrefs.getString(Twitter.CONSUMER_KEY, ""), myPrefs.getString(Twitter.SECRET, ""));

			Intent i = new Intent(this, TwitterPost.class); 
			startActivity(i);

		}
		else {
			Intent i = new Intent(this, TwitterAuthorization.class); 
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * Opens the gallery picker; the chosen image comes back to onActivityResult under
	 * INSTAGRAM_SELECT_PICTURE.
	 */
	private void instagramPostPic(){
			
			UserDatabase.logAction(this, "Social Screen Taking Instagram Picture");
			Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickPhoto , INSTAGRAM_SELECT_PICTURE);
	}
	
	/**
	 * Lets the user pick any image through a system chooser; the returned content URI goes
	 * straight to UploadPicture.
	 */
	private void photosPostPic(){
		
		UserDatabase.logAction(this, "Social Screen Choosing Picture");
		
		Intent intent = new Intent();		
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, SyncEngine.localizeString(this, "Select Picture")),PHOTOS_SELECT_PICTURE);
		
	}
	
	/**
	 * Asks the camera app to write to temp.jpg in external storage and keeps that file's URI in
	 * mUri, because with EXTRA_OUTPUT the photo is delivered in the file rather than in the result
	 * intent.
	 */
	private void photosTakePic(){
		
		UserDatabase.logAction(this, "Social Screen Taking Picture");

	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);       
	    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	    startActivityForResult(takePictureIntent, PHOTOS_TAKE_PICTURE);
		
		//getting an URI from file
		 mUri = Uri.fromFile(f);   
			    	  	    
	}
	
	/**
	 * Same as photosTakePic but tagged for the Instagram flow; both overwrite the same temp.jpg.
	 */
	private void instagramTakePic(){
		
		UserDatabase.logAction(this, "Social Screen Choosing Instagram Picture");

	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);       
	    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	    startActivityForResult(takePictureIntent, INSTAGRAM_TAKE_PICTURE);
		
		//getting an URI from file
		 mUri = Uri.fromFile(f);   
			    	  	    
	}

	/**
	 * Dispatches on the request code; cancelled results and other codes, such as the Twitter
	 * authorization result, fall through with no action. The Instagram branches first check that
	 * the Instagram app is installed and open its store page when it is not.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		String imageTempURI;

		if (resultCode == RESULT_OK && requestCode == INSTAGRAM_SELECT_PICTURE) {

			Uri selectedImage = data.getData();			
			Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.instagram.android");

			if (launchIntent != null){			
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage("com.instagram.android");
				
				try {
					// The picked content URI is turned into a file path, copied into the
					// MediaStore, and the new content URI is sent to Instagram. If the file cannot
					// be read, the send intent still starts but carries no image.
					imageTempURI = Utils.getRealPathFromURI(this, selectedImage);
					intent.putExtra(Intent.EXTRA_STREAM, 
							Uri.parse(Images.Media.insertImage(getContentResolver(),imageTempURI,"","")));
					
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				intent.setType("image/jpeg");
				startActivity(intent);
			}				
			
			else
				Utils.openPlayStoreApp(this,"com.instagram.android");
		}
		
		    else if (resultCode == RESULT_OK && requestCode == INSTAGRAM_TAKE_PICTURE && mUri!=null) {
				
				// Notifies observers of the camera file's URI that the file now holds the new
				// photo.
				this.getContentResolver().notifyChange(mUri, null);
				
				Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.instagram.android");

				if (launchIntent != null){			
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setPackage("com.instagram.android");
				 try {
		    	 	imageTempURI = Utils.getRealPathFromURI(this, mUri);
			     	intent.putExtra(Intent.EXTRA_STREAM, 
		    	 		Uri.parse(Images.Media.insertImage(getContentResolver(),imageTempURI,"","")));						
			     	
							 }
				catch (FileNotFoundException e) {
							e.printStackTrace();
							}
					intent.setType("image/jpeg");
					startActivity(intent);
				}				
				
				else
					Utils.openPlayStoreApp(this,"com.instagram.android");
				
			}
		
		    else if (resultCode == RESULT_OK && requestCode == PHOTOS_SELECT_PICTURE) {

		        // Get the Image from data
		    	Uri selectedImageUri = data.getData();
		    	// A gallery pick already yields a content URI, so it is passed on unchanged.
		    	Intent i = new Intent(this, UploadPicture.class);
		    	i.putExtra(Intent.EXTRA_STREAM,selectedImageUri);
		    	startActivity(i);		    	
		    }
		    
			else if (resultCode == RESULT_OK && requestCode == PHOTOS_TAKE_PICTURE && mUri!=null) {
							
				this.getContentResolver().notifyChange(mUri, null);	

				// The captured file is first copied into the MediaStore; if any step fails, the
				// exception is printed and UploadPicture is not started.
				Intent i = new Intent(this, UploadPicture.class);	
				
				try{		
					imageTempURI = Utils.getRealPathFromURI(this, mUri);
					 i.putExtra(Intent.EXTRA_STREAM, 
			    	 		Uri.parse(Images.Media.insertImage(getContentResolver(),imageTempURI,"","")));						
					   
						startActivity(i);  
				}				
				
				    catch(Exception e){					
					e.printStackTrace();										
				}
		    }
			
	}
		    
	 /**
	  * True when at least one installed activity can handle the action with the default category;
	  * an empty query result gives false.
	  */
	 public static boolean isIntentAvailable(Context context, String action) {
		 final PackageManager packageManager = context.getPackageManager();
		 final Intent intent = new Intent(action);
		 List<ResolveInfo> list =
		 packageManager.queryIntentActivities(intent,
		 PackageManager.MATCH_DEFAULT_ONLY);
		 return list.size() > 0;
	 }

	 /**
	  * Returns true only on the first call for this preference store and records the visit in that
	  * same call, so any later call, even in the same run, returns false; commit writes the flag
	  * synchronously.
	  */
	 private boolean isFirstLaunch() {
		 SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		 boolean visited = prefs.getBoolean("socialScreenVisited", false);
		 
		 if (!visited) {
			 prefs.edit().putBoolean("socialScreenVisited", true).commit();
			 return true;
		 }
		 return false;
	 }
};
