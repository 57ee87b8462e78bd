package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a remote image in an ImageView without blocking: a cached image is set at once, any other
 * is downloaded through ImageCaching and set when it arrives, unless the view has been given
 * another URL in the meantime.
 */
public class ImageViewHelper {

	public static void loadImage(final Context ctx, final ImageView imageView, final String url) {
		// The text "null" counts as no URL. Clearing the tag makes any download still pending for
		// this view drop its result.
		if (url == null || url.length() == 0 || url.equals("null")) {
			imageView.setTag(null);
			return;
		}
		// Tagged before the download starts, so each callback can tell whether this URL is still
		// the one wanted.
		imageView.setTag(url);
		if (ImageCaching.imageDownloaded(ctx, url)) {
			Bitmap image = ImageCaching.imageForURL(ctx, url, false);
			if (image != null) {
				imageView.setImageBitmap(image);
			}
			return;
		}
		ImageCaching.cacheURL(ctx, url, new ImageCaching.Delegate() {
			// Called on the download thread once the file is saved.
			public void imageCached(String cachedUrl) {
				if (!url.equals(imageView.getTag())) {
					return;
				}
				final Bitmap image = ImageCaching.imageForURL(ctx, url, false);
				if (image == null) {
					return;
				}
				// Views may only be touched on the UI thread.
				imageView.post(new Runnable() {
					public void run() {
						// The view may have been reused for another URL while decoding.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(image);
						}
					}
				});
			}
		});
	}
}
