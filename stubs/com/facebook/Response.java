// Stand-in for com.facebook.Response (Facebook Android SDK 3.x, not served by any Maven registry).
// The app only passes it along, so it carries nothing.
package com.facebook;

/**
 * The SDK's Response has getError() and getGraphObject(); this one has neither.
 */
public class Response {
}
