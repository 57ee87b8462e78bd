package com.talnora.android.followme;

/**
 * The Twitter app credentials and the preference key of the user's token secret. The credentials
 * come from the show record (SocialActivity sets them); the user's token is kept in the
 * "FM_Profile" preferences under the consumer key, and its secret under SECRET.
 */
public class Twitter {

	/**
	 * Not final, so they can be filled in from the show record at run time.
	 */
	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	public static final String SECRET = "twitterTokenSecret";
}
