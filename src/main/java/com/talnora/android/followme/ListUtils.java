/*
 * Shared helpers for list screens. They inflate and style a standard row, and inflate and style
 * section headers with the theme background image. They also build image loader options and hand
 * out one shared collator. init caches the theme background URL, which getListSeparatorImage later
 * reads as a file path, falling back to light-bg.png in the app's files directory.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.Collator;

public class ListUtils {
	private static Collator collator;
	
	public static void init(Context ctx) {
		ImageCaching.cacheURL(ctx, SyncEngine.getThemeResourceURL(ctx, "bg-primary-img"), null);
	}
	
	public static View getListLayout(Context ctx) {
		RelativeLayout listLayout = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
		
		// The minimum height is in pixels; the text sizes below are in scaled pixels, the unit
		// that setTextSize uses by default.
		listLayout.setMinimumHeight(50);
		
		TextView listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);
		listTitle.setTextColor(getColorFromHex("#444444"));
		listTitle.setTextSize(18);
		listTitle.setTypeface(Typeface.DEFAULT_BOLD);
		
		TextView listCaption = (TextView) listLayout.findViewById(R.id.list_complex_caption);
		listCaption.setTextColor(getColorFromHex("#666666"));
		listCaption.setTextSize(14);
		listCaption.setTypeface(Typeface.DEFAULT);
		
		return listLayout;
	}
	
	public static View getListSeparator(Context ctx) {
		return LayoutInflater.from(ctx).inflate(R.layout.alerts_list_header, null);
	}
	
	public static void setListSeparatorInActivity(Activity act) {
		TextView separatorLayout = (TextView) act.findViewById(R.id.list_header_title);
		separatorLayout.setTextSize(18);
		separatorLayout.setTypeface(Typeface.DEFAULT_BOLD);
		separatorLayout.setTextColor(getColorFromHex("#444444"));
		separatorLayout.setBackgroundDrawable(getListSeparatorImage(act));
	}
	
	public static Drawable getListSeparatorImage(Context ctx) {
		// createFromPath returns null when the file is missing or cannot be decoded, so the result
		// can still be null if the fallback fails too.
		Drawable d = Drawable.createFromPath(SyncEngine.getThemeResourceURL(ctx, "bg-primary-img"));
		if (d == null)
			d = Drawable.createFromPath(new File(ShellUtils.getFilesDir(ctx), "light-bg.png").getAbsolutePath());
		
		return d;
	}
	
	public static int getColorFromHex(String hex) {
		// Accepts #RRGGBB, #AARRGGBB and named colours, and throws IllegalArgumentException
		// otherwise.
		return Color.parseColor(hex);
	}
	
	public static TextView setTitleViewParams(TextView view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Passing 0 as the anchor clears the vertical centring rule. The view's parent must be a
		// RelativeLayout for the cast to work.
		params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		view.setLayoutParams(params);
		return view;
	}
	
	public static DisplayImageOptions getListDisplayImageOptions(int placeholderResource) {
		// RGB_565 uses two bytes per pixel against four for ARGB_8888, at the cost of
		// transparency.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderResource)
				.showImageForEmptyUri(placeholderResource)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	public static DisplayImageOptions getListDisplayImageOptions() {
		return getListDisplayImageOptions(R.drawable.defaultprofilephoto);
	}

	public static Collator getCollator() {
		// Created on first use and then shared. Primary strength ignores case and accents, so
		// "resume" and "Résumé" compare equal.
		if (collator == null) {
			collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
		}
		return collator;
	}
}
