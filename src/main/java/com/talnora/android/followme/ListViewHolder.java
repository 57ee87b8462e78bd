/*
 * Holds the child views of one list row, or of a section header, so adapters can reuse them
 * without repeated lookups.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewHolder {
	TextView listTitle;
	TextView listCaption;
	ImageView listImage;
	ImageView adornmentVideo;
	ImageView adornmentPdf;
	ProgressBar progressBar;
	
	public static class ListHeaderViewHolder {
		TextView headerView;
		ImageView headerBackground;
	}
}
