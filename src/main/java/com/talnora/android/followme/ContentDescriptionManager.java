/*
 * Builds a spoken accessibility description for a View by appending text pieces, each trimmed,
 * stripped of punctuation after lowercase letters, optionally localized, and ended with ". ".
 * Callers add pieces, or stage them with enqueue and flush them in reverse with
 * applyQueueReversed, then call complete to set the accumulated text on the view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

public class ContentDescriptionManager{
	
	private StringBuilder contentDescription = new StringBuilder();
	private ArrayList<String> queue;
	private Context ctx;
	private View view;
	public ContentDescriptionManager(Context ctx, View view){
		this.ctx = ctx;
		this.view = view;
	}
	
	public void add(String content){
		if(content!=null)
			addText(content, false);
	}
	
	public String getContentDescription(){
		return contentDescription.toString();
	}
	
	public void addLocalized(String content){
		if(content!=null)
			addText(content, true);
	}

	private void addText(String content, boolean isLocalized) {
		// Worked example: "Done, now." trims unchanged, loses the comma and the final period, and
		// is appended as "Done now. ".
		content = content.trim();

        // strip out punctuation following lowercase words
		String adjustedContent = content.replaceAll("([a-z]+)[?:!.,;]*", "$1");

        String sendContent = (isLocalized) ? SyncEngine.localizeString(ctx, adjustedContent) : adjustedContent;
        contentDescription.append(sendContent + ". ");
	}
	
	public void complete(){
		// An empty description is never set, so a view with nothing added keeps whatever
		// description it already had.
		if(view!=null && contentDescription.length() >0)
			view.setContentDescription(contentDescription.toString());
	}
	
	public void addBookmarked(){
		addLocalized("Bookmarked");
	}
	
	public void addNotBookmarked(){
		addLocalized("Not Bookmarked");
	}
	
	public void addVideoAdornment(){
		addLocalized("Video");
	}
	
	public void addHandoutAdornment(){
		addLocalized("Handout");
	}
	
	//clears both ContentDescriptionManager pieces
	public void clear(){
		// Replacing the builder, rather than clearing it, discards earlier text before the next
		// row reuses this manager.
		contentDescription = new StringBuilder();
		clearQueue();
	}
	
	public void enqueue(String item){
		if(queue == null)
			queue = new ArrayList<String>();
			
		if(item!=null)
			queue.add(item);
	}
	
	public void clearQueue(){
		queue = new ArrayList<String>();
	}
	
	public void applyQueueReversed(){
		// Reversal makes the last enqueued item spoken first; enqueueing "a" then "b" appends "b.
		// a. ".
		Collections.reverse(queue);
		for(int i=0; i<queue.size(); i++){
			String item = queue.get(i);
			if(item!=null)
				add(item);
		}
		clearQueue();
	}
}
