/*
 * Activity that signs in through a Facebook SDK session with read permissions, fetches the user's
 * profile and returns it to the caller as a JSON string under FB_PROFILE with RESULT_OK. On
 * success it also stores the user's Facebook id in the "Prefs" shared preferences. The static
 * helpers isLinked and getLinkedId read that stored id, and callFacebookLogout clears the session
 * token and removes it. onActivityResult must forward login results to the active session so the
 * status callback can run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends FragmentActivity {

	//Flag to which key the Facebook Linked Id is bound
	private static final String FB_LINKED_ID = "fb_linked_id"; 
	
	/**
	 * The FB_* keys below are the field names used inside the profile JSON returned under
	 * FB_PROFILE.
	 */
	public static final String FB_FIRST_NAME = "fb_first_name"; 
	public static final String FB_LAST_NAME = "fb_last_name";
	public static final String FB_ID = "fb_id";
	public static final String FB_PROFILE = "fb_profile"; //Flag to retrieve the FB Profile in the intent
	public static final String FB_EMAIL = "fb_email";
	public static final String FB_URL = "fb_url";
	public static final String FB_USERNAME = "fb_username";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on each session state change; the profile request is made only once the session
		// reports opened.
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// An error ends the activity with RESULT_CANCELED.
				if(exception != null){
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				if(session.isOpened()){
					// Asynchronously requests the signed-in user's profile for the opened session.
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// When the request returns no user, no result is set and the activity
							// is not finished here.
							if(user != null){
								JSONObject  fbInfo = new JSONObject();
								try {
									// FB_ID is always attempted. The other fields are added only
									// when non-null, so readers of the JSON must treat them as
									// optional.
									fbInfo.put(FB_ID, user.getId());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(user.getFirstName() != null){
									try {
										fbInfo.put(FB_FIRST_NAME, user.getFirstName());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if(user.getLastName() != null){
									try {
										fbInfo.put(FB_LAST_NAME, user.getLastName());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if(user.getProperty("email") != null){
									try {
										fbInfo.put(FB_EMAIL, user.getProperty("email").toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if(user.getLink() != null){
									try{
										fbInfo.put(FB_URL, user.getLink());
									}catch(JSONException e){
										e.printStackTrace();
									}
								}
								if(user.getUsername()!= null){
									try{
										fbInfo.put(FB_USERNAME, user.getUsername());
									}catch(JSONException e){
										e.printStackTrace();
									}
								}
								
								//Mark that FB is linked
								SharedPreferences prefs = ShellUtils.getSharedPreferences(FacebookLogin.this, "Prefs", Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putString(FB_LINKED_ID, user.getId());
								prefsEditor.commit();
								
								Intent data = new Intent();
								// The profile travels as a string, so the receiver must parse it
								// back into a JSONObject.
								data.putExtra(FB_PROFILE, fbInfo.toString());
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}
					});
				}
			}
		};
		// Passing allowLoginUI as true means the session is opened whether or not a cached token
		// exists.
		openActiveSession(this, true, statusCallback, getPermissions());
	}
	
	/**
	 * Builds a fresh session on every call and opens it for reading if a cached token was loaded
	 * or login UI is allowed. Otherwise it returns null without setting an active session.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
		Session.OpenRequest opr = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
	        session.openForRead(opr);
	        return session;
		}
		return null;
	}
	
	/**
	 * Checks if this user has linked their account to Facebook
	 * @param ctx
	 * @return true if Facebook account is linked.
	 */
	public static boolean isLinked(Context ctx){
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
    	boolean result = prefs.contains(FB_LINKED_ID);
    	return result;
	}
	
	/**
	 * Gets the linked Facebook Id, or null if not linked.
	 * @param ctx
	 * @return A String of the users Facebook id
	 */
	public static String getLinkedId(Context ctx){
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
    	String result = prefs.getString(FB_LINKED_ID, null);
    	return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Relies on openActiveSession having set the active session; forwarding the login result
	    // lets openForRead complete and fire the callback.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Read permissions requested when the session opens.
	 */
	private List<String> getPermissions(){
		List<String> permissions = new ArrayList<String>();
		permissions.add("basic_info");
		permissions.add("email");
		permissions.add("user_location");
		permissions.add("user_work_history");
		return permissions;
	}
	
	/**
	 * With no active session, a new one is created and made active just to clear any cached token.
	 * Either way, the stored linked id is removed so isLinked returns false afterwards.
	 */
	public static void callFacebookLogout(Context ctx) {
		Session session = Session.getActiveSession();
	    if (session != null) {
	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {
	        session = new Session(ctx);
	        Session.setActiveSession(session);
	        session.closeAndClearTokenInformation();
	    }
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove(FB_LINKED_ID);
		prefsEditor.commit();
	}
}
