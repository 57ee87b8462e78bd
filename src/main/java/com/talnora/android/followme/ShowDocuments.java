/*
 * Lists the documents of one type, taken from the "type" intent extra, and lets the user open,
 * download, email or delete them. The list cursor comes from the event database, while each row's
 * download state is looked up by document name in the user database's userDownloads table as the
 * row is drawn. Between onStart and onStop the activity listens to DownloadsManager, and every
 * reported change rebuilds the list on the main thread. Tapping a row resolves its url and passes
 * it to handleDocumentAction, which builds a dialog whose buttons depend on the download row for
 * that url.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;

public class ShowDocuments extends ListActivity implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {

	/**
	 * Created on the main thread with the activity, so runnables posted to it run on that thread.
	 */
	Handler h = new Handler();
	ShowDocumentsAdapter docAdapter;
	/**
	 * Kept so the anonymous delete listener can reach the activity as a Context.
	 */
	Context ctx = this;
	/**
	 * One flag per cursor row, reallocated by each setupList so positions map directly; getView
	 * fills entries as rows are drawn.
	 */
	private boolean[] downloaded;
	private String type;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_documents);
		// The "type" extra must be present; it filters the query and picks the bar title.
		this.type = getIntent().getExtras().getString("type");
		com.talnora.android.followme.ActionBar bar = (com.talnora.android.followme.ActionBar)findViewById(R.id.action_bar);
		// Any casing of "daily", such as "Daily", switches the title; other types keep the
		// layout's title.
		if (type.toLowerCase().equals("daily")) {
			bar.setText("Show Dailies");
		}
		
		setupList();
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		registerForContextMenu(lv);
	}
	
	private void setupList() {
			// rowid is aliased to _id; getItemId reads column 0, and getView reads name from
			// column 1 and url from column 2.
			SQLiteDatabase eventDB = FMDatabase.getDatabase(this);
			Cursor documents = eventDB.rawQuery("SELECT rowid as _id, name, url FROM documents WHERE type = ?" +
					" ORDER BY name", new String[] {type});
			downloaded = new boolean[documents.getCount()];
			// Setting a new adapter re-runs the query and redraws every row with fresh download
			// state.
			docAdapter = new ShowDocumentsAdapter(this, documents);
			setListAdapter(docAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removal in onStop so that a stopped activity receives no callbacks.
		DownloadsManager.addListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DownloadsManager.removeListener(this);
	}

	@Override
	public void downloadsChanged() {
		// The callback may arrive on another thread, so the rebuild is posted to run on the main
		// thread where the list view lives.
		h.post(new Runnable() {
			@Override
			public void run() {
				setupList();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
		SQLiteDatabase eventDB = FMDatabase.getDatabase(this);
		// id is the rowid that getItemId returned for the tapped row.
		Cursor doc = eventDB.rawQuery("SELECT url FROM documents WHERE rowid = ?", 
				new String[] {Long.toString(id)});
		doc.moveToFirst();
		ShowDocuments.handleDocumentAction(this, doc.getString(0));
		doc.close();
	}
	
	/**
	 * Shows a dialog only if a document has this url. Email and Cancel are always added; the
	 * positive button depends on the userDownloads row for the url: non-null completed gives Open,
	 * null completed gives none, and no row gives Download. Always returns a new, empty Intent.
	 */
	public static Intent handleDocumentAction(final Context ctx, final String url) {
		SQLiteDatabase eventDB = FMDatabase.getDatabase(ctx);
		final Cursor e = eventDB.rawQuery("SELECT documents.serverId, " +
				" documents.url, documents.name, documents.rowId FROM documents WHERE url = ?",
				new String[] {url});
		if (e.moveToFirst()) {
			final String documentId = e.getString(0);
			final String permalink = e.getString(1);
			final String name = e.getString(2);
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			dialog.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with ")) + name + "?");
			// Downloads are matched by url here, while the list rows match them by name.
			SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);
			Cursor dl = userDB.rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", 
					new String[] {url});
			if (dl.moveToFirst()) {
				// A null completed value leaves the dialog without a positive button.
				if (!dl.isNull(0)) {
					final String downloadId = dl.getString(1);
					final String path = dl.getString(2);
			         dialog.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// Logging failures are swallowed so they cannot stop the file from
		                    	// opening.
		                    	try {
		                    		UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
		                    	}catch(Exception e){}
		                    	// The file is always offered to viewers as a PDF, and any
		                    	// exception while starting the chooser shows the not-found dialog.
		                    	try{
		                    		Intent i = new Intent(Intent.ACTION_VIEW);
			                    	File f = new File(path);
			                    	i.setDataAndType(Uri.fromFile(f), "application/pdf");
									ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
		                    	} catch (Exception e) {
		                    		new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", 
										"Required Application Not Found"))
									.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", 
											"Please make sure you have " +
											"installed an application to view files of this type."))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
									.create()
									.show();
		                    	}
		                    }
		                });
				}
			} else {
				dialog.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// The download is queued only after ConnectivityCheck reports a
		            	// connection.
		            	ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
								DownloadsManager.addDownload(ctx, "document", documentId, 
										null, documentId, name, url);
								// This refresh treats ctx as a ListActivity; invalidateViews
								// redraws the rows so the new download shows its progress bar.
								if (((ListActivity)ctx).getListView() != null)
									((ListActivity)ctx).getListView().invalidateViews();
							}
						});
		            }
		        });
			}
			// The listeners use only captured strings, so the cursor can be closed before the
			// dialog is shown.
			dl.close();
			dialog.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
	    			Intent i = new Intent(Intent.ACTION_VIEW);
	    	    	// The mailto has no recipient; name and permalink are encoded so that, for
	    	    	// example, "A & B" becomes "A%20%26%20B" and cannot break the query.
	    	    	i.setData(Uri.parse("mailto:" + "?subject=" + Uri.encode(name) + 
	    	    			"&body=" + Uri.encode(permalink)));
	    			ctx.startActivity(i);
	            }
	        });
			dialog.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			dialog.create().show();
		}
		return new Intent();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int p, long id) {
		SQLiteDatabase userDB = UserDatabase.getDatabase(this);
		// Column 1 of the adapter item is the document name, so only a completed download with
		// that name offers Delete.
		Cursor c = userDB.rawQuery("SELECT rowid FROM userDownloads " +
				"WHERE completed = 1 AND name = ?", new String[] {((Cursor) docAdapter.getItem(p)).getString(1)});
		if (c.moveToFirst()) {
			final String downloadId = c.getString(0);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(SyncEngine.localizeString(this, SyncEngine.localizeString(this, "What would you like to do?")));
			dialog.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    DownloadsManager.deleteDownloadedFile(downloadId, ctx);
                    // Redraws the rows so the deleted entry loses its downloaded marker.
                    getListView().invalidateViews();
                }
            });
			dialog.show();
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Reads straight from one shared cursor; getItem moves it and returns the cursor itself, so
	 * callers must read its values before another position is requested.
	 */
	private class ShowDocumentsAdapter extends BaseAdapter {

		Context ctx;
		Cursor doc;
		
		public ShowDocumentsAdapter(Context _ctx, Cursor _doc) {
			ctx = _ctx;
			doc = _doc;
		}

		@Override
		public int getCount() {
			return doc.getCount();
		}

		@Override
		public Object getItem(int position) {
			doc.moveToPosition(position);
			return doc;
		}

		@Override
		public long getItemId(int position) {
			doc.moveToPosition(position);
			return doc.getInt(0); // rowid
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call.
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.generic_list_row, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.list_complex_title);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.arrow);
            if (doc.moveToPosition(position)) {
	            textView.setText(doc.getString(1));
	            SQLiteDatabase userDB = UserDatabase.getDatabase(ctx);
	    		Cursor c = userDB.rawQuery("SELECT rowId, completed FROM userDownloads " +
	    				"WHERE name = ?", new String[] {doc.getString(1)});
	    		// Three states: completed equal to 1 shows the arrow, any other completed value
	    		// shows a spinner and hides the arrow, and no row clears the image.
	    		if (c.moveToFirst()) {
	    			if (c.getInt(1) == 1) {
	    				downloaded[position] = true;
	    				imageView.setImageResource(R.drawable.expander_minimized);
	    			} else {
	    				ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressRight);
	    		        progressBar.setIndeterminate(true);
	    		        progressBar.setVisibility(View.VISIBLE);
	    		        imageView.setVisibility(View.GONE);
	    			}
	    		} else {
	    			downloaded[position] = false;
	    			imageView.setImageResource(android.R.color.transparent);
	    		}
	    		c.close();
	    		// The PDF icon depends only on the url ending in lowercase ".pdf".
	    		if (doc.getString(2) != null && doc.getString(2).endsWith(".pdf")) {
	    			ImageView image = (ImageView) rowView.findViewById(R.id.button);
		            image.setImageResource(R.drawable.pdf);
		            image.setVisibility(View.VISIBLE);
	    		}
            }
	        return rowView;
		}
		
	}
}
