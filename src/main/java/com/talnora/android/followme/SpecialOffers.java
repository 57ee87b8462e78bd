/*
 * Lists live coupon ads ordered by vendor and acts on the one tapped. The action handler returns
 * an Intent only when at least one live coupon exists. Each row shows the ad's banner bitmap. A
 * tap opens the full-screen ad when a landing page URL is set, otherwise the detail screen of the
 * linked exhibitor.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.HashMap;

public class SpecialOffers extends TimedListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Returns null when no live coupon exists.
	 */
	public static Intent handleSpecialOffersAction(Context ctx,
			HashMap<String, String> parameters) {
		if (AdEngine
				.queryHasResults(ctx,
						"SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1",
						null)) {
			return new Intent(ctx, SpecialOffers.class);
		} else {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Special Offers");

		setContentView(R.layout.exhibitors_list);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		String viewTitle = SyncEngine.localizeString(this, "Special Offers");
		actionBar.setText(viewTitle);
		actionBar.removeRightButtons();

		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAds",
				"There are no special offers currently available"));

		((EditText) findViewById(R.id.searchText)).setVisibility(View.GONE);

		// The _id alias is required by the cursor adapter, and its value becomes the id passed to
		// onItemClick.
		Cursor ads = AdEngine
				.getDatabase(this)
				.rawQuery(
						"SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)",
						null);

		setListAdapter(new SpecialOfferListAdapter(this,
				R.layout.special_offer_list_row, ads,
				new String[] { "bannerImageURL" },
				new int[] { R.id.textView1 }));
		this.getListView().setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// id is the ad's rowid. A non-empty landing page URL takes priority. Otherwise exhibitorId
		// is treated as an exhibitor serverId and mapped to a local rowid. If neither is set, or
		// no exhibitor matches, nothing opens.
		Cursor ad = AdEngine.getDatabase(this).rawQuery(
				"SELECT landingPageURL, exhibitorId FROM ads WHERE rowid = ?",
				new String[] { Long.toString(id) });
		if (ad.moveToFirst()) {
			if (ad.getString(0) != null && ad.getString(0).length() > 0) {
				Intent i = new Intent(this, FullScreenAdView.class);
				i.putExtra("ad", id);
				startActivity(i);
			} else if (ad.getString(1) != null && ad.getString(1).length() > 0) {
				Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowId FROM exhibitors WHERE serverId = ?",
						new String[] { ad.getString(1) });
				if (exhibitor.moveToFirst()) {
					Intent i = new Intent(this, ExhibitorDetail.class);
					i.putExtra("id", exhibitor.getLong(0));
					startActivity(i);
				}
				exhibitor.close();
			}
		}
	}

	private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c,
				String[] from, int[] to) {
			super(ctx, layout, c, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView moves the cursor to this position, so column 1 holds this row's banner
			// URL. Strict mode is turned off before the image lookup, which runs on the UI thread.
			View view = super.getView(position, convertView, parent);

			Cursor c = this.getCursor();
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			image.setAdjustViewBounds(true);
			FMApplication.disableStrictMode();
			Bitmap bmp = ImageCaching.imageForURL(view.getContext(),
					c.getString(1), true);
			bmp.setDensity(72);
			image.setImageBitmap(bmp);

			return view;
		}

	}
}
