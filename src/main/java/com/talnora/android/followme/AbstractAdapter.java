package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of one AbstractsList section. The items are the maps made by AbstractsList.createItem
 * ("title", "serverId"); getItem hands back the map itself, which onItemClick reads.
 */
public class AbstractAdapter extends BaseAdapter {
	Context ctx;
	List<Map<String, String>> items;

	public AbstractAdapter(Context ctx, List<Map<String, String>> items) {
		this.ctx = ctx;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so a row's id changes when items shift.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		// convertView is a row this list built before, so its holder comes back from the tag. Only
		// a fresh row from ListUtils runs the findViewById lookups.
		if (convertView == null) {
			convertView = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();
			holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
			holder.listImage = (ImageView) convertView.findViewById(R.id.button);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		Map<String, String> item = items.get(position);
		holder.listTitle.setText(item.get(AbstractsList.ITEM_TITLE));
		// A bookmarked abstract carries the star; the image is cleared on a recycled row.
		if (UserDatabase.isAbstractBookmarked(ctx, item.get(AbstractsList.ITEM_SERVERID))) {
			// The image is set every time, because hiding a recycled row does not reset it for
			// later use.
			holder.listImage.setImageResource(R.drawable.favorite_selected);
			holder.listImage.setVisibility(View.VISIBLE);
		} else {
			holder.listImage.setVisibility(View.GONE);
		}
		return convertView;
	}
}
