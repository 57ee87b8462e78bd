/*
 * Shows the user's downloaded handouts, videos and abstracts grouped into sections, and opens,
 * emails or deletes them on tap. getCursor feeds getAdapter, which groups consecutive rows by
 * setCurrentSection into a SeparatedListAdapter of DownloadsListAdapter sections and fills
 * rowIdMap so list positions map back to userDownloads rowids. onStart starts a one-second Timer
 * whose task posts refreshList to the main thread through handler, and onStop cancels it, so the
 * two must stay paired. After each delete the list is rebuilt so rowIdMap matches what is shown.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Downloads extends ListActivity implements OnItemClickListener{
	
	Timer timer;
	/**
	 * First visible row, saved before each rebuild and restored afterwards so a refresh does not
	 * scroll the user back to the top.
	 */
	int listPosn = 0;
	Handler handler = new Handler();
	/**
	 * Keys are flat list positions, with section headers counted; values are rowids. It is rebuilt
	 * on every getAdapter call, and both click listeners read it.
	 */
	HashMap<Integer, Long> rowIdMap;
	
	private static final String ITEM_ROWID = "rowid";
	private static final String ITEM_OWNINGNAME = "owningName";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_COMPLETED = "completed";
	private static final String ITEM_DATE = "date";
	private static final String ITEM_PROGRESS = "amountCompleted";
	private static final String ITEM_TOTALSIZE = "totalSize";
	private static final String ITEM_URL = "url";
	/**
	 * currentSection and previousSection are working state for getAdapter, compared through
	 * isDownloadInNewSection.
	 */
	String currentSection;
	String previousSection;
	/**
	 * Remembers whether the previous tick saw an active download, giving one final rebuild after
	 * the last one ends.
	 */
	boolean wasActive = false;
	
	protected void refreshList(){
		// Read before any rebuild so setupDownloadsList can restore the scroll position.
		listPosn = getListView().getFirstVisiblePosition();
		// The list is only rebuilt while a download is active, and once more after the last one
		// ends, so finished lists are not re-queried every second.
		boolean active = DownloadsManager.isRunning() && DownloadsManager.hasActiveDownload(this);
		if(active || wasActive)
			setupDownloadsList();
		wasActive = active;
	}
	
	private Cursor getCursor(){
		// Column order is rowid 0, owningName 1, name 2, amountCompleted 3, totalSize 4, completed
		// 5, url 6, type 7, lastAttempt 8, and the other methods read the cursor by these indexes.
		// Sorting by upper-cased owningName keeps each owner's rows adjacent, which getAdapter
		// relies on because it starts a section only when the title changes between consecutive
		// rows.
		Cursor downloadsCursor = UserDatabase.getDatabase(this).rawQuery(
			    "SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type, lastAttempt FROM userDownloads " +
			     "WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' " +
			     "ORDER BY upper(owningName), upper(name)", null);
			return downloadsCursor;
	}
	
	private boolean isDownloadInNewSection(){
		// currentSection must already be set; equals is called on it.
		return(!currentSection.equals(previousSection));
	}

	private void setupDownloadsList(){
		Cursor c = getCursor();
		this.setListAdapter(getAdapter(c));
		// Position 0 needs no restore, since a new adapter already starts at the top.
		if(listPosn > 0)
			this.getListView().setSelectionFromTop(listPosn, 0);
	}
	
	private HashMap<String, String> createItem(String id, String name, String title, String type, String completed, String date, String progress, String size, String url){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, id);
		item.put(ITEM_OWNINGNAME, name);
		item.put(ITEM_NAME, title);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COMPLETED, completed);
		item.put(ITEM_DATE, date);
		item.put(ITEM_PROGRESS, progress);
		item.put(ITEM_TOTALSIZE, size);
		item.put(ITEM_URL, url);
		return item;
	}
	
	private String setCurrentSection(Cursor c){
		// Section title: a row whose type equals the localized "Abstracts" is titled by its type;
		// otherwise a row with an owningName is titled by it; with no owningName it falls under
		// localized "Show Documents" when type is "document", else localized "Downloads".
		return (c.isNull(7) || !c.getString(7).equals(SyncEngine.localizeString(this, "Abstracts"))) ? (c.isNull(1)) ? (c.getString(7).equals("document")) ? SyncEngine.localizeString(this, "Show Documents") : SyncEngine.localizeString(this, "Downloads") : c.getString(1) : c.getString(7);
	}
	
	private SeparatedListAdapter getAdapter(Cursor c) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		SimpleDateFormat caption = Utils.getDateTimeFormat(this);
		// Starts at 1 because position 0 is the first section header. Example: owner A with two
		// rows and owner B with one map as A rows to 1 and 2, then B's header takes 3 and its row
		// maps to 4.
		int mapPosition = 1;
		rowIdMap = new HashMap<Integer, Long>();
		if(c.moveToFirst()){
			currentSection = setCurrentSection(c);
			// The date caption is formatted from lastAttempt, read as epoch milliseconds.
			tempList.add(createItem(c.getString(0), c.getString(1), c.getString(2), c.getString(7), c.getString(5), caption.format(new Date(c.getLong(8))), c.getString(3), c.getString(4), c.getString(6)));
			previousSection = currentSection;
			rowIdMap.put(mapPosition, c.getLong(0));
			mapPosition++;
			while(c.moveToNext()){
				currentSection = setCurrentSection(c);
				if(isDownloadInNewSection()){
					// A title change closes the previous section under its own title before the
					// current row starts a new list.
					adapter.addSection(previousSection, new DownloadsListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					// skip the list position taken by the new section header
					mapPosition++;
				}
				
				previousSection = currentSection;
				tempList.add(createItem(c.getString(0), c.getString(1), c.getString(2), c.getString(7), c.getString(5), caption.format(new Date(c.getLong(8))), c.getString(3), c.getString(4), c.getString(6)));
				rowIdMap.put(mapPosition, c.getLong(0));
				mapPosition++;
			}
			// The last group is added after the loop because no later title change closes it; an
			// empty cursor yields an adapter with no sections.
			adapter.addSection(previousSection, new DownloadsListAdapter(this, tempList));
			c.close();
		}
		
		return adapter;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);     
	    setContentView(R.layout.downloads);
	    // Builds the list at once, so it shows before the timer's first tick.
	    setupDownloadsList();

		getListView().setOnItemClickListener(this);
		
		// android.R.id.empty is the view ListActivity shows when the adapter has no rows, here
		// used for help text.
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "downloadHelpText", "Handouts and videos will appear here once you download them."));
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// A fresh Timer is made on each start because onStop cancels and drops the old one. The
		// task runs on the timer's own thread, so handler.post moves refreshList onto the main
		// thread, where the ListView may be touched; the first run comes at once, then one follows
		// every 1000 ms.
		timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				
				handler.post(new Runnable()
				{
					public void run(){
						refreshList();
					}
				});
			}
		},0,1000);
		
		getListView().setLongClickable(true);
		final Context downloads = this;
		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
					final long id) {
				// The query returns a row only when completed = 1, so the delete dialog appears
				// only for finished downloads.
				Cursor c = UserDatabase.getDatabase(downloads).rawQuery("SELECT rowId FROM userDownloads WHERE " +
						"completed = 1 AND rowid = ?", new String[]{Long.toString(rowIdMap.get(position))});
				if(c.moveToFirst()){
					final String downloadId = c.getString(0);
			        
					
					AlertDialog.Builder builder= new AlertDialog.Builder(downloads);

					
					builder.setTitle(SyncEngine.localizeString(downloads, SyncEngine.localizeString(downloads, "What would you like to do?")));
					builder.setPositiveButton(SyncEngine.localizeString(downloads, "Delete"), new OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							DownloadsManager.deleteDownloadedFile(downloadId, downloads);
							// Rebuilding after the delete removes the row and recomputes rowIdMap.
							setupDownloadsList();
						}});
					
					
					builder.show();

				}

				
				// Returning true consumes the long press, so onItemClick does not also fire.
				return true;
			}});
	}

	
	@Override
	protected void onStop(){
		// Cancelling stops the refreshes while the activity is not visible.
		timer.cancel();
		timer=null;
		super.onStop();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position is turned into a rowid through rowIdMap, which accounts for section header
		// rows.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed, localPath, name, url, type, owningServerId, id FROM userDownloads WHERE rowid = ?", new String[]{Long.toString(rowIdMap.get(position))});
		if(c.moveToNext()){
			// A null completed column means the download has not finished, and tapping such a row
			// does nothing.
			if(!c.isNull(0)){
				final String name = c.getString(2);
				final String url = c.getString(3);
				final String rowid = Long.toString(rowIdMap.get(position));
				final String localPath = c.getString(1);
				final String type = c.getString(4);
				final String owningServerId = c.getString(5);
				final String downloadId = c.getString(6);
				
				// Abstracts are matched by their localized type name and always open as PDF
				// through a chooser.
				if(type.equals(SyncEngine.localizeString(this, "Abstracts"))){
					Intent i = new Intent(Intent.ACTION_VIEW);
			    	i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
			    	startActivity(Intent.createChooser(i, "Open PDF:"));    	
			    	UserDatabase.logAction(this, "Opening Abstract", downloadId);
				}
		    	else if(c.getString(1).contains(".mp4")){
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setTitle(SyncEngine.localizeString(this, "What would you like to do with ") + name + "?");
		        	builder.setMessage(SyncEngine.localizeString(this, "Press back to cancel."));
		        	final Context downloads = this;
		        	builder.setPositiveButton("Open", new OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(downloads, VideoPlayer.class);
			        		i.setData(Uri.parse(localPath));
			        		if(type.equalsIgnoreCase("sessionHandout"))
			        			UserDatabase.logAction(downloads, "Opening Session Video", owningServerId, downloadId);
			        		else if(type.equalsIgnoreCase("exhibitorHandout"))
			        			UserDatabase.logAction(downloads, "Opening Exhibitor Video", owningServerId, downloadId);
			        		else
			        			UserDatabase.logAction(downloads, "Opening Video", url);
			        		startActivity(i);  								
						}});
		        	builder.setNeutralButton(SyncEngine.localizeString(this, "Email"), new OnClickListener(){
		        		public void onClick(DialogInterface dialog, int which) {
		        			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		        	    	// The mailto link has no recipient, with the name as subject and the
		        	    	// source url as body, both URI-encoded.
		        	    	i.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(url)));
		        	    	if(type.equalsIgnoreCase("sessionHandout"))
		        	    		UserDatabase.logAction(downloads, "Emailing Session Video", owningServerId, downloadId);
		        	    	else if(type.equalsIgnoreCase("exhibitorHandout"))
		        	    		UserDatabase.logAction(downloads, "Emailing Exhibitor Video", owningServerId, downloadId);
		        	    	else
		        	    		UserDatabase.logAction(downloads, "Emailing Video", url);
		        	    	startActivity(i);  
		        		}});
		        	builder.setNegativeButton("Delete", new OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletes by rowid, then rebuilds the list so positions stay in line
							// with rowIdMap.
							DownloadsManager.deleteDownloadedFile(rowid, downloads);
							setupDownloadsList();
						}});
		        	builder.show();    	
		    	}
		        else if (c.getString(1).contains(".mp3")){
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setDataAndType(Uri.fromFile(new File(localPath)), "audio/mp3");
		        	if(type.equalsIgnoreCase("sessionHandout"))
		        		UserDatabase.logAction(this, "Opening Session Handout", owningServerId, downloadId);
		        	else if(type.equalsIgnoreCase("exhibitorHandout"))
		        		UserDatabase.logAction(this, "Opening Exhibitor Handout", owningServerId, downloadId);
		        	else
		        		UserDatabase.logAction(this, "Opening Handout", url);
		        	startActivity(i);    	
		        }
		        else{
		        	// Any other completed file is treated as PDF; if starting the activity throws,
		        	// a dialog asks the user to install a viewer instead of the activity failing.
		        	try {
		        		Intent i = new Intent(Intent.ACTION_VIEW);
		        		i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
		        		if(type.equalsIgnoreCase("sessionHandout"))
		        			UserDatabase.logAction(this, "Opening Session Handout", owningServerId, downloadId);
		        		else if(type.equalsIgnoreCase("exhibitorHandout"))
		        			UserDatabase.logAction(this, "Opening Exhibitor Handout", owningServerId, downloadId);
		        		else
		        			UserDatabase.logAction(this, "Opening Handout", url);
		        		startActivity(Intent.createChooser(i, "Open PDF:")); 
		        	}
		        	catch (Exception e) {
		        		new AlertDialog.Builder(this)
		        		.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
		        		.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
		        		.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
		        		.create()
		        		.show();
		        	}
		        }	
			}
		}
		// The cursor is closed on every path, including unfinished rows and rows with no match.
		c.close();
	}
	
	/**
	 * Renders the items of one section, so positions here are local to that section, not the whole
	 * list.
	 */
	private class DownloadsListAdapter extends BaseAdapter{
		Context ctx;
        Cursor  downloadsCursor;
        List<Map<String,String>> items;
        
        public boolean hasStableIds() {
        	return true;
        }
        
        /**
         * Opened lazily on first use by getItem or getItemId and then reused for this adapter's
         * life.
         */
        private Cursor getCursor() { 
            if(downloadsCursor==null){
			    downloadsCursor = UserDatabase.getDatabase(Downloads.this).rawQuery(
			    "SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type FROM userDownloads " +
			     "WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' " +
			     "ORDER BY upper(owningName), upper(name)", null);
            }
            
			return downloadsCursor;  
        }

		public int getCount() {
			// The count comes from the section's item list, not from the cursor.
			return items.size();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
            c.moveToPosition(position);
            return c.getInt(0);
            
		}

		public long getItemId(int position) {
			Cursor c = getCursor();
            c.moveToPosition(position);
            return c.getInt(0);
		}	
		

		public View getView(int position, View convertView, ViewGroup parent) {
			
	        View v = convertView;
	        ListViewHolder holder;
	        // Row views are inflated once and their child views cached in a ListViewHolder tag, so
	        // recycled rows skip the lookups.
	        if(v==null){
	        	holder = new ListViewHolder();
	            v = ListUtils.getListLayout(ctx);
	            holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) v.findViewById(R.id.button);
                holder.progressBar = (ProgressBar)v.findViewById(R.id.progress);
	            v.setTag(holder);
	        }else{
	            holder = (ListViewHolder) v.getTag();
	        }
			
	        
			// The accessibility text is built as name, date, file type, then status, and complete
			// applies it to the row view.
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, v);
            Map<String,String> item = items.get(position);
            holder.listTitle.setText(item.get(ITEM_NAME));
            cdm.add(item.get(ITEM_NAME));
            cdm.add(item.get(ITEM_DATE));
            
            ListUtils.setTitleViewParams(holder.listTitle);
            holder.listCaption.setText(item.get(ITEM_DATE));
            holder.listCaption.setVisibility(View.VISIBLE);
            
            // A finished row's caption is grey, an unfinished one black.
            if(item.get(ITEM_COMPLETED)!=null)
            	holder.listCaption.setTextColor(Color.GRAY);
            else
            	holder.listCaption.setTextColor(Color.BLACK);
            
            // The bar shows only while a download is unfinished and has reported progress.
            // Example: amountCompleted "512" and totalSize "2048" give max 2048 and progress 512,
            // a quarter full.
            if(item.get(ITEM_COMPLETED)==null && item.get(ITEM_PROGRESS)!=null){
	            int progress = Integer.valueOf(item.get(ITEM_PROGRESS));
	            long size = Long.valueOf(item.get(ITEM_TOTALSIZE));
	            holder.progressBar.setMax((int)size);
	            holder.progressBar.setProgress(progress);
	            holder.progressBar.setVisibility(View.VISIBLE);
            }
            else
            	holder.progressBar.setVisibility(View.GONE);
            
	            
            holder.listImage.setVisibility(View.VISIBLE);
            // The type is taken from the text after the last dot of the url, lowercased:
            // "talk.MP4" gives "mp4" and the movie icon.
            String[] parts = item.get(ITEM_URL).split("\\.");
            if("pdf".equals(parts[parts.length-1].toLowerCase())){
        		holder.listImage.setImageResource(R.drawable.pdf);
        		cdm.addLocalized("Type: pdf");
            }
        	else if("mp4".equals(parts[parts.length-1].toLowerCase())){
        		holder.listImage.setImageResource(R.drawable.movie);
        		cdm.addLocalized("Type: mp4");
        	}
        	else if("mp3".equals(parts[parts.length-1].toLowerCase())){
        		holder.listImage.setImageResource(R.drawable.music);
        		cdm.addLocalized("Type: mp3");
        	}
            
            // Status follows the completed column: grey title and "Download Complete" when set,
            // black and "Download in Progress" when null.
            if(item.get(ITEM_COMPLETED)!=null){
            	holder.listTitle.setTextColor(Color.GRAY);
            	cdm.addLocalized("Download Complete");
            }
            else{
            	holder.listTitle.setTextColor(Color.BLACK);
            	cdm.addLocalized("Download in Progress");
            }
            
            cdm.complete();
            
	        return v;
		}
		
		 public DownloadsListAdapter(Context context, List<Map<String,String>> items) {
			ctx = context;
			this.items = items;
		}
	}



}
