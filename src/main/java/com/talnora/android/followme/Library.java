/*
 * Lists the books stored in the local database as sectioned rows, optionally narrowed by the
 * search box text, and opens a book's detail screen when a row is tapped. Each build runs a query,
 * turns the rows into sortable records, sorts them and splits them into sections. Each section
 * gets its own row adapter inside one separated adapter. While doing so it fills rowIdMap, which
 * ties every list position to a database row id and is read back by the click handler. Searching
 * calls filterList, which rebuilds the adapter and the map from scratch.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.rheum2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Library extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	private static final String ITEM_TITLE = "name";
	private static final String ITEM_DESCRIPTION = "description";
	private static final String ITEM_IMAGEURL = "imageUrl";
	/**
	 * Maps a position in the whole list, header rows included, to the book's rowid. It is rebuilt
	 * on every list build, and header positions have no entry.
	 */
	HashMap<Integer, Long> rowIdMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Library");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Library"));
		
		setSearchBoxHint(SyncEngine.localizeString(this, "Library"));
		actionBar.setOnItemPressedListener(this);
		
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, "There are no %%books%%."));
		
		// The list is built before the click listener is attached, so rowIdMap is filled by the
		// time onItemClick can read it.
		setupLibraryList();
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void filterList() {
		setupLibraryList();
	}
	
	private void setupLibraryList() {
		Cursor books = getLibraryCursor();
		SeparatedListAdapter adapter = getLibraryAdapter(books);
		setListAdapter(adapter);
	}

	/**
	 * Packs one row's text and image URL under the keys that LibraryListAdapter reads back in
	 * getView.
	 */
	public Map<String,String> createItem(String title, String description, String imageUrl) {
		Map<String,String> item = new HashMap<String,String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_DESCRIPTION, description);
		item.put(ITEM_IMAGEURL, imageUrl);
		return item;
	}

	private SeparatedListAdapter getLibraryAdapter(Cursor books) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		rowIdMap = new HashMap<Integer, Long>();
		
		ArrayList<SortableBook> sortedBooksList = new ArrayList<SortableBook>();
		// Columns are read by index in the order the query selects them: _id, name, description,
		// imageUrl.
		while(books.moveToNext()) {
			SortableBook b = new SortableBook(this);
			b.rowid = books.getString(0);
			b.name = books.getString(1);
			b.description = books.getString(2);
			b.imageUrl = books.getString(3);
			// Sorting and sectioning both go through the parent type, which is given the book name
			// as its sort text.
			b.sortText = b.name;
			sortedBooksList.add(b);
		}
		books.close();
		Collections.sort(sortedBooksList);
		
		// List positions also count one header row per section
		int mapPosition = 1;
		// With no rows the adapter stays empty, and the list shows the localized empty text set in
		// onCreate.
		if (!sortedBooksList.isEmpty()) {
			for (SortableBook b: sortedBooksList) {
				currentSection = b.getSection();
				// When the next book falls in a new section, the items gathered so far are closed
				// off as a section, and the position skips one slot for the new header. For books
				// in sections A, A, B where only B starts a new section, they map to 1, 2 and 4,
				// with 3 holding B's header.
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new LibraryListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				
				// Recorded after the check so that the next book is compared with this one's
				// section.
				previousSection = currentSection;
				tempList.add(createItem(b.name, b.description, b.imageUrl));
				// The rowid arrives as text from the cursor and is parsed to a long here.
				rowIdMap.put(mapPosition, Long.parseLong(b.rowid));
				mapPosition++;
			}
			// After the loop the last group is still open, so it is added here as the final
			// section.
			adapter.addSection(getSectionTitle(), new LibraryListAdapter(this, tempList));
			books.close();
		}
		
		return adapter;
	}

	/**
	 * A null filter returns every book. Otherwise the text is wrapped in % wildcards and bound as
	 * a parameter, so "art" matches any name or description containing it. SQLite's LIKE ignores
	 * ASCII case, and both queries order by the upper-cased name.
	 */
	private Cursor getLibraryCursor() {
		String constraint = getFilterText();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor books;
		if (constraint != null) {
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books WHERE name LIKE ? OR description LIKE ? ORDER BY upper(name)", new String[] { "%" + constraint + "%", "%" + constraint + "%" });
		} else {
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books ORDER BY upper(name)", null);
		}
		return books;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long id) {
		Intent i = new Intent(this, BookDetail.class);
		i.putExtra("id", rowIdMap.get(arg2));
		startActivity(i);
		parent.clearFocus();
	}
	
	/**
	 * Serves the rows of one section. getItem and getItemId both return the position itself.
	 */
	private static class LibraryListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		ImageLoader imageLoader;
		DisplayImageOptions options;
		Bitmap placeHolder;
		
		public LibraryListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
			// Decoded once per adapter and used directly when a book has no image URL. The same
			// drawable is also the loader's loading and empty-URI placeholder.
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.slibrarygray);
			options = ListUtils.getListDisplayImageOptions(R.drawable.slibrarygray);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// Rows are inflated once and their child views are cached in a ListViewHolder tag, so
			// recycled rows skip the lookups.
			if (view == null) {
				LayoutInflater.from(ctx);
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listCaption.setText(item.get(ITEM_DESCRIPTION));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			// Clears vertical centring on the title, since every row here also shows a caption.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			holder.listTitle.setLayoutParams(params);
			
			String imageUrl = item.get(ITEM_IMAGEURL);
			// Null or empty URLs get the placeholder bitmap at once instead of a load request.
			if (imageUrl != null && imageUrl.length() > 0) {
				imageLoader.displayImage(imageUrl, holder.listImage, options);
			} else {
				holder.listImage.setImageBitmap(placeHolder);
			}

			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listImage.setVisibility(View.VISIBLE);
			// Screen readers announce the title and description together, as "Title. Description".
			view.setContentDescription(item.get(ITEM_TITLE) + ". " + item.get(ITEM_DESCRIPTION));
			return view;
		}
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {}
	
	private class SortableBook extends SortableListData {
		String rowid;
		String description;
		String imageUrl;

		public SortableBook(Context ctx) {
			super(ctx);
		}
	}
}
