/*
 * Shows a rating form for one scheduled session: an overall rating bar, up to five question bars
 * labelled from the synced show record, and a free-text comment. onCreate fills the form from any
 * saved row in userScheduleRatings keyed by the session id from the intent, and then attaches
 * change listeners so later edits set the surveyEdited flag. The action bar's save button writes
 * all six ratings and the comment through UserDatabase and confirms with a dialog. Cancel and back
 * ask for confirmation only once something has changed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRating extends TimedActivity implements
						ActionBar.ActionBarOnItemPressedListener, RatingBar.OnRatingBarChangeListener {
	
	/**
	 * Session id taken from the intent's "id" extra; it is the lookup key for the saved rating,
	 * the timed id and the key the rating is saved under.
	 */
	String scheduleServerId;
	/**
	 * Starts false and is only ever set to true, by a rating change or a comment edit; it decides
	 * whether leaving needs confirmation.
	 */
	private boolean surveyEdited;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Event Rating");
        setContentView(R.layout.event_rating);
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setOnItemPressedListener(this);
        
        // The activity expects to be started with an "id" extra; getExtras() returns null when the
        // intent has none.
        scheduleServerId = getIntent().getExtras().getString("id");
        setTimedId(scheduleServerId);
        
        // The column order matters: the reads below use index 0 for the overall rating, 1 to 5 for
        // q1 to q5 and 6 for the comment.
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[]{scheduleServerId});
        // Only the first row is read; with no row, every bar and the comment keep their layout
        // defaults.
        boolean loadRating = false;
        if (c.moveToFirst()) {
        	loadRating = true;
        }
        
        JSONObject showRecord = SyncEngine.getShowRecord(this);
        
        JSONArray questions = null;
        
        if (showRecord != null) {
        	// questions stays null when there is no show record or no such key, and then all five
        	// question rows are hidden.
        	questions = showRecord.optJSONArray("session_rating_questions");        	
        }
        
        TextView tf = (TextView) findViewById(R.id.overall_text);
        RatingBar rb = (RatingBar) findViewById(R.id.overall_rating);
        if (loadRating) {
        	// The saved value is applied before the listener is attached, so loading a rating does
        	// not count as an edit.
        	rb.setRating(c.getInt(0));
        }
        rb.setOnRatingBarChangeListener(this);
        tf.setText(SyncEngine.localizeString(this, "Overall Rating"));
        
        tf = (TextView) findViewById(R.id.q1_text);
        rb = (RatingBar) findViewById(R.id.q1_rating);
        // A question row is shown only if the array has that many entries; with three questions,
        // q1 to q3 show and q4 and q5 are hidden.
        if (questions != null && questions.length() >= 1) {
        	tf.setText(SyncEngine.localizeString(this, questions.optString(0)));
        	if (loadRating) {
            	rb.setRating(c.getInt(1));
            }
        	rb.setOnRatingBarChangeListener(this);
        } else {
        	tf.setVisibility(View.GONE);
        	rb.setVisibility(View.GONE);
        }
        
        tf = (TextView) findViewById(R.id.q2_text);
        rb = (RatingBar) findViewById(R.id.q2_rating);
        if (questions != null && questions.length() >= 2) {
        	tf.setText(SyncEngine.localizeString(this, questions.optString(1)));
        	if (loadRating) {
            	rb.setRating(c.getInt(2));
            }
        	rb.setOnRatingBarChangeListener(this);
        } else {
        	tf.setVisibility(View.GONE);
        	rb.setVisibility(View.GONE);
        }
        
        tf = (TextView) findViewById(R.id.q3_text);
        rb = (RatingBar) findViewById(R.id.q3_rating);
        if (questions != null && questions.length() >= 3) {
        	tf.setText(SyncEngine.localizeString(this, questions.optString(2)));
        	if (loadRating) {
            	rb.setRating(c.getInt(3));
            }
        	rb.setOnRatingBarChangeListener(this);
        } else {
        	tf.setVisibility(View.GONE);
        	rb.setVisibility(View.GONE);
        }
        
        tf = (TextView) findViewById(R.id.q4_text);
        rb = (RatingBar) findViewById(R.id.q4_rating);
        if (questions != null && questions.length() >= 4) {
        	tf.setText(SyncEngine.localizeString(this, questions.optString(3)));
        	if (loadRating) {
            	rb.setRating(c.getInt(4));
            }
        	rb.setOnRatingBarChangeListener(this);
        } else {
        	tf.setVisibility(View.GONE);
        	rb.setVisibility(View.GONE);
        }
        
        tf = (TextView) findViewById(R.id.q5_text);
        rb = (RatingBar) findViewById(R.id.q5_rating);
        if (questions != null && questions.length() >= 5) {
        	tf.setText(SyncEngine.localizeString(this, questions.optString(4)));
        	if (loadRating) {
            	rb.setRating(c.getInt(5));
            }
        	rb.setOnRatingBarChangeListener(this);
        } else {
        	tf.setVisibility(View.GONE);
        	rb.setVisibility(View.GONE);
        }
        
        final EditText et = (EditText) findViewById(R.id.comments);
        et.setHint(SyncEngine.localizeString(this, "tapHereComments", "Tap here to enter your own comments"));
        
        if (loadRating) {
        	// The comment is loaded before the watcher is added, so restoring it does not mark the
        	// survey edited.
        	et.setText(c.getString(6));
        }
        
        et.addTextChangedListener(new TextWatcher() {

        	// Captured when the watcher is built, after any saved comment has been loaded; only
        	// text that differs from this value counts as an edit.
        	String previousText = et.getText().toString();

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!et.getText().toString().equals(previousText)) {
					surveyEdited();
				}
			}
        	
        });
        
        c.close();
        // onItemPressed treats position 0 as this Save button and -1 as the Cancel button.
        ab.addRightButton(SyncEngine.localizeString(this, "Save"));
        ab.setLeftButton(SyncEngine.localizeString(this, "Cancel"));
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
        // Each time the screen resumes, the form scrolls back to the top.
        sv.scrollTo(0, 0);
        
        // keep the keyboard from opening on the comment field by moving focus elsewhere
        EditText commentField = (EditText) findViewById(R.id.comments);
        commentField.clearFocus();
        View dummy = findViewById(R.id.dummy);
        dummy.requestFocus();
    }


	@Override
	public void onItemPressed(ActionBar bar, int position) {
		// Saving does not check surveyEdited, so an unchanged form is still written.
		if (position == 0) {
			// save...
			int[] rating = new int[6]; // overall, q1, q2, q3, q4, q5
			RatingBar rb = (RatingBar) findViewById(R.id.overall_rating);
			// getRating returns a float and the cast truncates it, so a bar showing 3.5 is stored
			// as 3.
			rating[0] = (int) rb.getRating();
			rb = (RatingBar) findViewById(R.id.q1_rating);
			rating[1] = (int) rb.getRating();
			rb = (RatingBar) findViewById(R.id.q2_rating);
			rating[2] = (int) rb.getRating();
			rb = (RatingBar) findViewById(R.id.q3_rating);
			rating[3] = (int) rb.getRating();
			rb = (RatingBar) findViewById(R.id.q4_rating);
			rating[4] = (int) rb.getRating();
			rb = (RatingBar) findViewById(R.id.q5_rating);
			// Hidden question bars are read as well and saved with their default rating.
			rating[5] = (int) rb.getRating();
			
			EditText et = (EditText) findViewById(R.id.comments);
			
			// Rating and comment go to the local database only; the dialog text says they reach
			// the organizers at the next sync.
			UserDatabase.rateSession(this, scheduleServerId, rating[0], rating[1], rating[2], rating[3], rating[4], rating[5], et.getText().toString());
			
			UserDatabase.logAction(this, "Event Rated", scheduleServerId);
			
			// The dialog is not cancelable, so the activity closes only after OK is pressed.
			new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "Rating Submitted"))
				.setMessage(SyncEngine.localizeString(this, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app."))
				.setCancelable(false)
				.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						EventRating.this.finish();
					}
				}).show();
			
		} else if (position == -1) {
			if (surveyEdited) {
				showCancelDialog();
			} else {
				finish();
			}
		}
	}

	private void surveyEdited() {
		surveyEdited = true;
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// fromUser is ignored, so any change after the listener is attached marks the survey
		// edited.
		surveyEdited();
	}
	
	private void showCancelDialog() {
        // Not cancelable: only Yes, which closes the activity, or No, which stays on the form,
        // dismisses it.
        new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Cancel Rating?"))
			.setMessage(SyncEngine.localizeString(this, "ratingCancel", "Are you sure you wish to cancel? Your rating will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
			.setCancelable(false)
			.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					EventRating.this.finish();
				}
			})
			.setNegativeButton(SyncEngine.localizeString(this, "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
	}
	
	@Override
	public void onBackPressed() {
		// The back key follows the same rule as the Cancel button.
		if (surveyEdited) {
			showCancelDialog();
		} else {
			super.onBackPressed();
		}
	}
    
}
