/*
 * Shows one book from the local database, chosen by the "id" row id in the intent extras. Its type
 * (or "Book") becomes the title, and the optional cover, name, optional description and purchase
 * links fill the "book" template. The three listener callbacks are empty, so presses, download
 * changes and finished image caching change nothing.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public class BookDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener,
	DownloadsManager.DownloadListener, ImageCaching.Delegate {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "book");
		long rowId = getIntent().getExtras().getLong("id");
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor data = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?", new String[]{Long.toString(rowId)});
        // Only the first row is read, and the id must match a row, since the column reads below
        // need a current row.
        data.moveToNext();

        if (data.getString(3) != null) {
			actionBar.setText(SyncEngine.localizeString(this, data.getString(3)));
		}
		else {
			actionBar.setText(SyncEngine.localizeString(this, "Book"));
		}
		
		setTimedAction("Book");
		// The screen is timed against the book's serverId column rather than the local row id.
		setTimedId(data.getString(4));

		actionBar.setOnItemPressedListener(this);

        // A cached local copy is preferred; otherwise the remote URL is shown and caching starts
        // with no delegate, so the page is not refreshed when it completes.
        if (data.getString(1) != null) {
            Uri localPath = ImageCaching.localURLForURL(this, data.getString(1), false);
            if (localPath != null) {
                tpl.assign("IMGSRC", localPath.toString());
                tpl.parse("main.image");
            } else {
                tpl.assign("IMGSRC", data.getString(1));
                ImageCaching.cacheURL(this, data.getString(1), null);
                tpl.parse("main.image");
            }
        }

        tpl.assign("NAME", data.getString(0));

		if (data.getString(2) != null) {
			tpl.assign("DESCRIPTION", data.getString(2));
			tpl.parse("main.description");
		}

		Cursor links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[]{Long.toString(rowId)});
        if (links.getCount() > 0) {
            while (links.moveToNext()) {
                // Links with a null or empty name or URL are skipped, yet the links section below
                // is still parsed whenever any rows exist, even if all were skipped.
                if (links.getString(0) != null && links.getString(0).length() > 0 && links.getString(1) != null && links.getString(1).length() > 0) {
                    tpl.assign("LINKNAME", links.getString(0));
                    tpl.assign("LINKURL", links.getString(1));
                    tpl.parse("main.links.link");
                }
            }

            tpl.parse("main.links");
        }
		
		// Both cursors are closed only after every value has been copied into the template.
		links.close();
		
		data.close();

		finishParsingTemplate();
		
	}

	public void downloadsChanged() {
	}
	
	public void onItemPressed(ActionBar actionBar, int which) {
	}

	public void imageCached(String url) {
	}

}
