/*
 * A list screen with a search box that filters the list once typing pauses, plus an optional
 * banner that sends the typed text to a universal search. onCreate wires the views and a delayed
 * text watcher; when the delay ends it stores the text, calls the subclass's filterList and
 * updates banner visibility through handleSearch. onResume relabels the box and reapplies its
 * current text. The class also compares currentSection with previousSection to detect section
 * headers, and resetPreviousSection restarts that tracking.
 */
package com.talnora.android.followme;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedListActivity {
	/**
	 * Marker for "no section seen yet"; while previousSection holds it, isListItemInNewSection
	 * always returns false.
	 */
	static final String FIRST_SECTION = "firstSection";
	private EditText etSearchText;
	private String filterText = null;
	private RelativeLayout searchLayout;
	private String searchBoxHint;
	private boolean globalSearchEnabled = false;
	protected ActionBar actionBar;
	private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Empty or null text does nothing on tap.
			if(filterText != null && filterText.length() > 0){
				FMSearchableActivity.universalSearch(TimedSearchableListActivity.this, filterText);
			}
		}					
	};
	
	
	View separator = null;
	String currentSection;
	String previousSection = FIRST_SECTION;
	/**
	 * Static, so this flag is shared by every instance; isListItemInNewSection sets it and the
	 * next getSectionTitle clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	boolean shouldNormalize = true;
	
	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);

		setContentView(layout);
		globalSearchEnabled = SyncEngine.isFeatureEnabled(this, "globalSearch", true);

		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		try{
			separator = (View) findViewById(R.id.searchSeparator);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Banner starts visible when enabled; handleSearch later hides it whenever the filter text
		// is empty.
		if(globalSearchEnabled){
			searchLayout.setOnClickListener(universalSearchListener);
			searchLayout.setVisibility(View.VISIBLE);
			if(separator != null){
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			searchLayout.setVisibility(View.GONE);
			if(separator != null){
				separator.setVisibility(View.GONE);
			}
		}
				
		etSearchText = (EditText) findViewById(R.id.searchText);
		// Both values come from localized strings, so a non-numeric entry throws
		// NumberFormatException here; defaults are 3 characters and 500 ms.
		int searchAutoStartLength = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartLength", "3"));
		final int searchAutoStartDelay = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartDelay", "500"));
		
		// Filters after typing pauses; a newer keystroke cancels the pending filter
		etSearchText.addTextChangedListener(new TextWatcher() {
			
			Handler handler = new Handler();
			Runnable delayedAction = null;
			
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    }
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	
		    }
		    
		    public void afterTextChanged(final Editable e) {
		    	// With the default length 3, typing "a" or "ab" schedules nothing and the last
		    	// filter stays; clearing to "" refilters so the full list returns.
		    	if(e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength){
		    		// Cancelling the pending run restarts the delay, so only the last edit within
		    		// 500 ms filters.
		    		if(delayedAction != null) {
		    			handler.removeCallbacks(delayedAction);
		    		}
		    		delayedAction = new Runnable() {
						public void run() {
							// filterText changes only when this runs, so getFilterText lags typing
							// by the delay.
							filterText = e.toString();
							filterList();
							handleSearch();			    	
						}
					};
		    		handler.postDelayed(delayedAction, searchAutoStartDelay);
		    	}
		    }
	    });
	}
	
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}
	
	public String getFilterText(){
		return filterText;
	}
	
	public void setSearchBoxHint(String searchName){
		searchBoxHint = searchName;
	}
	
	protected void resetSearchText() {
		// A null filter also makes handleSearch hide the banner.
		filterText = null;
		this.filterList();
		this.handleSearch();
	}
	
	protected void onResume() {
		super.onResume();
		initSearchUI();
		// Reads the box after initSearchUI has looked up the view again, so the banner matches
		// text kept across pauses.
		filterText = etSearchText.getText().toString();
		handleSearch();
	}
	
	private void handleSearch() {
		// When global search is off, the banner stays GONE from onCreate.
		if (globalSearchEnabled) {
			if (filterText != null && filterText.length() > 0) {
				searchLayout.setVisibility(View.VISIBLE);
				if(separator != null) separator.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.GONE);
				if(separator != null) separator.setVisibility(View.GONE);
			}
		}
	}
	
	public abstract void filterList();
	
	private void initSearchUI() {
		String title = null;
		if(searchBoxHint !=null){
			title = SyncEngine.localizeString(this, searchBoxHint);
		}
		// Falls back to the timed action's name when no hint is set or it localizes to null.
		if(title == null){
			title = SyncEngine.localizeString(this, getTimedAction());
		}
		final int height = 50;
		searchLayout.setMinimumHeight(height);
		
		((TextView) searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(this, "Searching") + " " + title);
		((TextView) searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(this, "Tap here to search across all data"));
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search") + " " + title);
		if(separator != null){
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		}
	}
	
	public boolean isListItemInNewSection() {
		boolean inNewSection = false;
		if(!previousSection.equals(FIRST_SECTION)){
			// Titles the collator treats as equal but that differ character by character do not
			// start a section; with shouldNormalize they set the normalize flag instead.
			if (ListUtils.getCollator().compare(currentSection, previousSection) != 0) {
				inNewSection = true;
			}
			if(shouldNormalize && !inNewSection && !currentSection.equals(previousSection)){
				normalizeSectionTitle  = true;
			}
		}
		return inNewSection;
	}

	public String getSectionTitle() {
		if(normalizeSectionTitle){
			normalizeSectionTitle = false;
				// Above API 8, NFD splits "É" into "E" plus a combining mark, which the strip
				// removes, giving "E"; older versions only drop characters that are not letters or
				// digits.
				return Build.VERSION.SDK_INT > 8
						? Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "")
						: previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
		} else {
			return previousSection;
		}
		
	}

	public void resetPreviousSection() {
		// Call before a new pass over the list so its first item is not taken as a section change.
		previousSection = FIRST_SECTION;
	}

}
