/*
 * Shows a list of guided tours under a header that carries an optional image and a localized
 * description, and tapping a row opens GuidedTourDetail with that tour's serverId. onCreate builds
 * the header once and initialises GuidedToursHelper. onResume builds a new adapter each time the
 * screen returns, so the tour lists are read from the helper again. The inner adapter reads either
 * the premium or the standard tours from the helper, and for premium tours it fills a caption with
 * the price or a purchased label.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;

public class GuidedToursList extends TimedListActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guided_tours_list);
        
		// Inflated without a parent so it can be passed to addHeaderView below; the image and the
		// description are set on this view before it is attached.
		headerLayout = LayoutInflater.from(this).inflate(R.layout.guided_tours_list_header, null);
		
		String headerImageUrl = SyncEngine.getShowRecord(this).optString("guided_tours_image_url");
		if (headerImageUrl != null) {
			Bitmap image = ImageCaching.imageForURL(this, headerImageUrl, false);
			if (image != null) {
				image.setDensity(72);
				ImageView iv = (ImageView) headerLayout.findViewById(R.id.headerimage);
				iv.setImageBitmap(image);
			}
		}
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Guided Tours"));

		
		TextView tvInfo = (TextView) headerLayout.findViewById(R.id.infotv);
		tvInfo.setText(SyncEngine.localizeString(this, "GuidedToursDescription", "Guided Tours are a convenient way to get information about a lot of exhibitors quickly on the show floor."));
		
		// Added in onCreate, before onResume first calls setAdapter, because ListView on older
		// platform versions rejects header views added after an adapter is set; passing false
		// keeps the header from being selectable.
		getListView().addHeaderView(headerLayout, null, false);
		
		GuidedToursHelper.init(this);			
    }

    @Override
    public void onResume() {
        super.onResume();
    	setupGuidedToursList();
    }

	
	View headerLayout;
	
	private void setupGuidedToursList() {
		// A new adapter is made on every resume; if there are no standard tours, no section is
		// added and the list shows only the header.
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		//check if free tours section should be shown (it should 
		//if there are any free tours to show)
		if (GuidedToursHelper.hasStandardTours()) {
			adapter.addSection(SyncEngine.localizeString(this, "Self-Guided Tours"), new GuidedToursAdapter(this, false));
		} 
		
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// ListView counts the header as row 0, so one is subtracted before asking the
				// separated adapter; tapping position 1 asks the adapter for its index 0.
				GuidedTour tour = (GuidedTour) adapter.getItem(position - 1);
				Intent i = new Intent(GuidedToursList.this, GuidedTourDetail.class);
				i.putExtra("tourId", tour.serverId);
				startActivity(i);
			}			
		});
		// Runs once the list is in place, closing any progress dialog the helper may still show.
		GuidedToursHelper.dismissProgressDialog(this);
	}
	
	/**
	 * Row adapter over one tour list, taken from GuidedToursHelper at construction; the premium
	 * flag picks the list and also decides whether getView fills the caption.
	 */
	public class GuidedToursAdapter extends BaseAdapter {
		
		ArrayList<GuidedTour> guidedTours;
		boolean premium;
		Context ctx;
		
		public GuidedToursAdapter(Context ctx, boolean premiumTours) {
			super();
			
			premium = premiumTours;
			
			this.ctx = ctx;
			
			if (premiumTours) {
				guidedTours = GuidedToursHelper.getPremiumTours();
			} else {
				guidedTours = GuidedToursHelper.getStandardTours();			
			}
		}
	
		@Override
		public int getCount() {
			return guidedTours.size();
		}
	
		@Override
		public Object getItem(int i) {
			return guidedTours.get(i);
		}
	
		@Override
		public long getItemId(int i) {
			// Row positions double as ids.
			return i;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Recycled rows are reused as they come; only new rows are inflated through ListUtils.
			if (view == null)
				view = ListUtils.getListLayout(ctx);

			GuidedTour oneTour = guidedTours.get(position);
			
			TextView tv = (TextView) view.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);

			tv.setText(oneTour.name);
			
			if (premium) {		

				if (!oneTour.isTourOwned()) {
					//tour not yet purchased
					String price = oneTour.getPrice();
					
					caption.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams(); 
					// Passing 0 removes the CENTER_VERTICAL rule, so the title moves off centre to
					// make room for the caption that is now visible.
					params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					tv.setLayoutParams(params);
					if (price != null) {
						caption.setText(oneTour.getPrice());
					} else {
						// With no price yet, the caption is cleared and handed to
						// GuidedToursHelper with the productId, so the price can be written into
						// this view later.
						caption.setText("");
						GuidedToursHelper.addToPriceWaitingList(oneTour.productId, caption);
					}
					
				} else {
					//tour already purchased
					caption.setText(SyncEngine.localizeString(ctx, "Purchased"));
					caption.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams(); 
					params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					tv.setLayoutParams(params);
				}				
			}
			return view;
		}
	}
}
