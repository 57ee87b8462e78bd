/*
 * Shows products from the local database as an alphabetically sectioned, searchable list,
 * optionally narrowed to up to three category levels passed in the launch intent. onCreate reads
 * the display language and categories, and onResume and filterList both rebuild the list through
 * getProductsCursor and setupListAdapter. setupListAdapter turns cursor rows into Product objects,
 * sorts them, and groups them into headed sections of a SeparatedListAdapter. It also fills
 * rowIdMap, which maps each list position to a product rowid so onItemClick can open
 * ProductDetail. The static handleProductAction decides which screen an incoming product link
 * should open.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate {
	/**
	 * Row model for one product; name and sortText come from SortableListData, and sortText drives
	 * the sort and section grouping.
	 */
	private class Product extends SortableListData {
		public Product(Context context) {
			super(context);
		}

		String rowid;
		String imageUrl;
		String exhibitorId;
	}

	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_IMAGEURL = "imageUrl";
	public static final String ITEM_EXHIBITORID = "exhibitorId";

	/**
	 * Static, so every ProductListAdapter row reads the language most recently loaded by onCreate.
	 */
	private static String language;

	static String defaultIconUrl = null;
	static boolean defaultImageCached = false;
	HashMap<String, View> map = new HashMap<String, View>();
	ArrayList<String> categories;
	/**
	 * Maps an absolute list position, header rows included, to a product rowid; rebuilt on each
	 * setupListAdapter call.
	 */
	HashMap<Integer, Long> rowIdMap;

	/**
	 * First visible row saved in onPause and restored in onResume, so returning from a detail
	 * screen keeps the scroll position.
	 */
	int index = 0;
	/**
	 * Returns the intent for a product link, or null when there are neither categories nor
	 * products. category2 and category3 are read only when category1 is present. category3 is
	 * appended even without category2, in which case it lands in the second slot and is later
	 * matched against level2.
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		if (parameters.containsKey("category1")) {
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(parameters.get("category1"));
			if (parameters.containsKey("category2")) {
				categories.add(parameters.get("category2"));
			}
			if (parameters.containsKey("category3")) {
				categories.add(parameters.get("category3"));
			}
			Cursor c = ProductCategories.getCategoriesCursor(ctx, categories);
			// A non-null first column means the chosen category path has further categories to
			// browse; otherwise the products themselves are listed.
			if (c.moveToFirst() && !c.isNull(0)) {
				i = new Intent(ctx, ProductCategories.class);
			} else {
				i = new Intent(ctx, Products.class);
			}
			i.putExtra("categories", categories);
		} else {
			// Without category parameters, the category browser is preferred whenever any category
			// exists; a plain list opens only if products exist.
			if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)) {
				i = new Intent(ctx, ProductCategories.class);
			} else {
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
				if (c.moveToFirst()) {
					i = new Intent(ctx, Products.class);
					c.close();
				}
			}
		}
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Products");

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        language = prefs.getString("language", null);
        
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Products"));



		setSearchBoxHint(SyncEngine.localizeString(this, "Products"));
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("categories")) {
				categories = extras.getStringArrayList("categories");			
			}
		}
		setupDefaultIcon();
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(Products.this, "emptyProducts", "There are no products available at this time."));
	}

	/**
	 * Builds the product query from the category levels and the current search text. Each present
	 * level adds an equality test, so two categories give "AND level1 = ? AND level2 = ?" with
	 * args [cat1, cat2]. Search text matches as a substring of either name or description, and
	 * each branch selects the same four columns in the same order that setupListAdapter reads by
	 * index.
	 */
	private Cursor getProductsCursor() {
		Cursor cursor = null;

		String constraint = getFilterText();

		if (categories != null && !categories.isEmpty()) {
			String filter = "";
			ArrayList<String> args = new ArrayList<String>();
			if (categories.size() >= 1) {
				// Starts with AND because it is appended directly after the join condition in the
				// WHERE clause.
				filter += "AND level1 = ?";
				args.add(String.valueOf(categories.get(0)));
			}
			if (categories.size() >= 2) {
				filter += " AND level2 = ?";
				args.add(String.valueOf(categories.get(1)));
			}
			if (categories.size() >= 3) {
				filter += " AND level3 = ?";
				args.add(String.valueOf(categories.get(2)));
			}
			if (constraint == null) {
				String query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId FROM products p, productCategories pc WHERE p.rowId = pc.productId " + filter + " order by upper(p.name)";
				cursor = FMDatabase.getDatabase(this).rawQuery(query, args.toArray(new String[args.size()]));
			} else {
				String query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId FROM products p, productCategories pc WHERE p.rowId = pc.productId " + filter + " AND (name LIKE ? OR description LIKE ?) order by upper(p.name)";
				// Added after the category args so the values line up with the placeholders, which
				// appear in the same order in the query.
				args.add("%" + constraint + "%");
				args.add("%" + constraint + "%");
				cursor = FMDatabase.getDatabase(this).rawQuery(query, args.toArray(new String[args.size()]));
			}
		} else {
			if (constraint == null) {
				cursor = FMDatabase.getDatabase(this).query("products", new String[]{"rowid as _id", "name", "image_url", "exhibitorId"},
						null,
						null,
						null,null,"upper(name)");
			} else {
				cursor = FMDatabase.getDatabase(this).query("products", new String[]{"rowid as _id", "name", "image_url", "exhibitorId"},
						"name LIKE ? OR description LIKE ?",
						new String[]{"%" + constraint + "%", "%" + constraint + "%"},
						null,null,"upper(name)");	
			}
		}
		return cursor;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListAdapter(setupListAdapter(getProductsCursor()));
		getListView().setOnItemClickListener(this);
		getListView().setSelectionFromTop(index, 0);
	}

	public Map<String, String> createItem(String rowid, String title, String imageUrl, String exhibitorId) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageUrl);
		item.put(ITEM_EXHIBITORID, exhibitorId);
		return item;
	}

	/**
	 * The cursor's SQL order is replaced by Collections.sort on the Product objects. While walking
	 * the sorted list, each section change flushes the gathered rows into a headed section.
	 * mapPosition starts at 1 because the first header takes position 0. For example, if A1 and A2
	 * are followed by B1 and the section change is detected at B1, the map gets 1→A1 and 2→A2,
	 * then position 3 goes to B's header and 4→B1.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor cursor) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();

		int mapPosition = 1;

		rowIdMap = new HashMap<Integer, Long>();
		ArrayList<Product> products = new ArrayList<Product>();

		while (cursor.moveToNext()) {
			Product product = new Product(this);
			product.rowid = cursor.getString(0);
			product.name = cursor.getString(1);
			product.sortText = product.name;	
			product.imageUrl = cursor.getString(2);
			product.exhibitorId = cursor.getString(3);
			products.add(product);
		}
		
		Collections.sort(products);

		if (!products.isEmpty()) {
			for (Product product: products) {			
				// currentSection and previousSection are instance state shared with the section
				// helpers. previousSection is updated only after the check, so each product is
				// compared with the one before it.
				currentSection = product.getSection();	    		

				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++; // account for the header row
				}

				previousSection = currentSection;

				tempList.add(createItem(product.rowid, product.name, product.imageUrl, product.exhibitorId));
				rowIdMap.put(mapPosition, Long.parseLong(product.rowid));
				mapPosition++;
			}

			// Flushes the last group, which the in-loop check never closes because no later
			// product follows it.
			adapter.addSection(getSectionTitle(), new ProductListAdapter(this, tempList));
		}
		return adapter;
	}
	@Override    
	protected void onPause() {
		super.onPause();
		// Saved here so that onResume, which rebuilds the adapter, can scroll back to this row.
		index = getListView().getFirstVisiblePosition();
	}
	public void onItemClick(AdapterView<?> av, View view, int index, long id) {

		Intent i = new Intent(this, ProductDetail.class);
		// index is the absolute list position, header rows included, so it is looked up in
		// rowIdMap rather than used as an item offset.
		i.putExtra("id", rowIdMap.get(index));
		startActivity(i);
		av.clearFocus();

	}

	/**
	 * Row adapter for one section; each item is a map built by createItem.
	 */
	private class ProductListAdapter extends BaseAdapter {
		private List<Map<String, String>> items;
		private Context ctx;

		public ProductListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Recycles row views through the ListViewHolder tag. Every visual property is reset on
		 * each call, so a recycled row carries nothing over from the product it showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(R.id.button);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			Map<String, String> map = items.get(position);

			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, convertView);

			// The title shown is the translation for the current language, looked up by product
			// rowid; the same text goes into the row's content description.
			String title = Utils.getProductTranslation(ctx, "name", map.get(ITEM_TITLE), language, map.get(ITEM_ROWID));
			holder.listTitle.setText(title);
			cdm.add(title);
			cdm.complete();

			ImageView listImage = holder.listImage;

			String url = map.get(ITEM_IMAGEURL);  	
			if (map.get(ITEM_IMAGEURL) == null) {
				listImage.setImageResource(R.drawable.sbasket_gray);
			} else {
				Bitmap image = ImageCaching.imageForURL(ctx, url, false);
				listImage.setImageBitmap(image);
			}
			
			// Defaults to no caption and a vertically centered title. The exhibitor branch below
			// undoes both, and resetting them here keeps a recycled row from keeping an earlier
			// exhibitor caption.
			holder.listCaption.setVisibility(View.GONE);
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.listTitle.setLayoutParams(titleParams);
			if (map.get("exhibitorId") != null) {
				// Looks up the exhibitor name each time a row is bound.
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[]{map.get("exhibitorId")});
				if (c.moveToFirst()) {
					holder.listCaption.setText(c.getString(0));
					holder.listCaption.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
					// A verb value of 0 removes the centering rule so the title sits above the
					// now-visible caption.
					params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					holder.listTitle.setLayoutParams(params);
				}
				c.close();
			}

			listImage.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.TRANSPARENT);
			return convertView;
		}
	}

	/**
	 * Finds the dashboard button that targets "products" and starts caching its image, with this
	 * activity as the delegate. The break ends only the inner grid loop, so later buttonGrid
	 * blocks are still scanned. If no dashboard row exists or its JSON fails to parse, dashboard
	 * stays null, and the resulting exception is caught and printed by the outer catch.
	 */
	private void setupDefaultIcon() {
		JSONObject dashboard = null;
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{"dashboard"});
		if (c.moveToFirst()) {
			try {
				dashboard = new JSONObject(c.getString(0));
			} catch (JSONException e) {
			}
		}
		c.close();
		try {
			JSONArray blocks = dashboard.optJSONArray("content");
			for (int i = 0; i<blocks.length(); i++) {
				JSONObject block = blocks.optJSONObject(i);
				if (block.optString("type").equals("buttonGrid")) {
					JSONArray grid = block.optJSONArray("content");
					for (int j = 0; j<grid.length(); j++) {
						JSONObject gridBlock = grid.getJSONObject(j);
						if (gridBlock.optString("target").equals("products")) {
							defaultIconUrl = gridBlock.getString("image");
							ImageCaching.cacheURL(this, defaultIconUrl, this);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegate callback from ImageCaching; nothing needs to change when the icon finishes caching.
	 */
	public void imageCached(String url) {

	}

	/**
	 * Rebuilds the adapter from the current filter text through the same path onResume uses.
	 */
	public void filterList() {
		setListAdapter(setupListAdapter(getProductsCursor()));
	}  
}
