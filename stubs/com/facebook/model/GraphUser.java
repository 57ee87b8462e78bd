// Stand-in for com.facebook.model.GraphUser (Facebook Android SDK 3.x, not served by any Maven
// registry): the profile fields the app reads.
package com.facebook.model;

/**
 * Unlike the SDK's GraphUser, this extends no GraphObject and lacks getName and getBirthday.
 */
public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	String getLink();

	String getUsername();

	Object getProperty(String propertyName);
}
