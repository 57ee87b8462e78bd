package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ImageCaching;

/**
 * One picture and/or audio clip of a guided tour stop (conference table tourStopAssets). Both
 * files go through ImageCaching, so they can be used offline.
 */
public class GuidedTourStopAsset {
	public String serverId;
	public String description;
	public String imageURL;
	public String audioURL;

	public void cacheImage(Context ctx) {
		// An empty URL counts as no image. No delegate is passed, so nothing is told when the
		// image is saved.
		if (imageURL != null && imageURL.length() > 0) {
			ImageCaching.cacheURL(ctx, imageURL, null);
		}
	}

	/**
	 * Queues the audio file; the delegate hears when it is saved. Does nothing without audio.
	 */
	public void cacheAudioFile(Context ctx, ImageCaching.Delegate delegate) {
		if (hasAudioFile()) {
			ImageCaching.cacheURL(ctx, audioURL, delegate);
		}
	}

	public boolean isAudioFileCached(Context ctx) {
		// hasAudioFile is checked first, so no cache lookup runs for a null or empty URL.
		return hasAudioFile() && ImageCaching.imageDownloaded(ctx, audioURL);
	}

	public boolean hasAudioFile() {
		return audioURL != null && audioURL.length() > 0;
	}
}
