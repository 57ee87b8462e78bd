/*
 * Lists the codes the user has scanned, newest first, from the user database. A row opens through
 * FMUriLauncher when tapped, and a long press offers Open or Remove, with Remove asking for
 * confirmation before deleting the row and rebuilding the list. The activity keeps the current
 * cursor in history and replaces it on each rebuild. Back returns to the scanner screen instead of
 * the previous activity.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;
import com.talnora.android.followme.scanner.ActivityCapture;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedListActivity implements AdapterView.OnItemClickListener {

	Context ctx;
	/**
	 * Cursor behind the current adapter; openItem and removeItem read from it by list position.
	 */
	Cursor history;
	/**
	 * Holds the list position of the long-pressed row, not a database id. It is kept so the
	 * confirmation dialog's callback can use it after the menu closes.
	 */
	int selectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_history);
		ctx = this;
		
		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(ctx, "QR History"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupQrHistoryList();
	}

	@Override
	protected void onDestroy() {
		if (history != null) {
			history.close();
		}
		super.onDestroy();
	}

	/**
	 * Runs on every resume and after every removal. The new cursor is attached to the adapter
	 * before the old one is closed, so the list never points at a closed cursor.
	 */
	private void setupQrHistoryList() {
		Cursor oldHistory = history;
		history = UserDatabase.getDatabase(this)
				.rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC", null);

		QRListAdapter adapter = new QRListAdapter(this,
				R.layout.generic_list_row, history,
				new String[] { "fullUri", "date" }, new int[] {
						R.id.list_complex_title, 
						R.id.list_complex_caption
				});

		setListAdapter(adapter);
		if (oldHistory != null) {
			oldHistory.close();
		}
		this.getListView().setOnItemClickListener(this);
		registerForContextMenu(this.getListView());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		openItem(pos);
	}
	
	private void openItem(int position) {
		history.moveToPosition(position);

		String uri = history.getString(1);

		FMUriLauncher.launchUri(ctx, Uri.parse(uri));
	}
	
	private void removeItem(int position) {
		history.moveToPosition(position);
		// Deletes by the _id column (rowid) of the row at that position, then requeries so the
		// list and cursor positions match again.
		UserDatabase.getDatabase(QRHistory.this).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] {history.getString(0)});
		setupQrHistoryList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

		selectedId = acmi.position;

		// The header title is not localized, unlike the menu items.
		menu.setHeaderTitle("History");
		menu.add(SyncEngine.localizeString(ctx, "Open"));
		menu.add(SyncEngine.localizeString(ctx, "Remove"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu items carry no ids, so the choice is found by comparing titles against the same
		// localized strings used to build the menu.
		if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
			openItem(selectedId);
		} else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {	
            
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
    		builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
    		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				removeItem(selectedId);
    			}
    		});
    		builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    		        dialog.dismiss();
    		    }
    		});
    		builder.create().show();
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held Back key is handled. It opens the scanner and finishes
		// this screen so the history is not left on the back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent i = new Intent(QRHistory.this, ActivityCapture.class);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class QRListAdapter extends SimpleCursorAdapter {

		public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			if(convertView == null){
				holder = new ListViewHolder();
				convertView = ListUtils.getListLayout(ctx);

				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			Cursor c = getCursor();
			c.moveToPosition(position);

			SimpleDateFormat sdf = Utils.getDateTimeFormat(ctx);

			// The date column holds seconds, and Date takes milliseconds; a stored value of
			// 1,000,000,000 becomes 1,000,000,000,000 ms.
			Date dateScanned = new Date(c.getLong(2) * 1000);

			// Shows the type column when it is set and falls back to the raw URI.
			if (!c.isNull(3)) {
				holder.listTitle.setText(c.getString(3));
			} else {
				holder.listTitle.setText(c.getString(1));
			}
			holder.listCaption.setText(sdf.format(dateScanned));
			holder.listCaption.setVisibility(View.VISIBLE);
			ListUtils.setTitleViewParams(holder.listTitle);
			return convertView;
		}
	}

}
