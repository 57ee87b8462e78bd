/*
 * Shows one or more surveys in turn, building a question widget for each row of the survey's
 * questions and storing answers in the user database as unsynced responses. onCreate calls
 * setupSurvey, which reads the survey and its questions and passes each question to
 * handleSurveyQuestion. For "extendedspeakers" questions, handleSurveyQuestion calls itself once
 * per sub-survey question for every speaker of the schedule. Save buttons call saveSurvey, which
 * finds each widget again by a tag built the same way, writes the value, then opens the next
 * survey or shows a confirmation. Single-select and multi-select answers are also written as soon
 * as they are chosen, so setupSurvey must have run before any save.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own listener for the action bar, spinner selections, multi-select buttons and
 * rating bars; each callback tells its question apart by the view's tag and id.
 */
public class SurveyActivity extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener, RatingBar.OnRatingBarChangeListener
{
	/**
	 * Root of the inflated survey layout; setupSurvey replaces it for each survey in the list.
	 */
	View alertview;
	/**
	 * Content database that holds surveys, questions, choices, schedules and speakers; answers go
	 * to UserDatabase instead.
	 */
	SQLiteDatabase db;
	LinearLayout questionArea;
	/**
	 * Server id of the survey now shown and the id passed as "otherId"; together they key
	 * root-survey responses and pick the schedule for speaker and session questions.
	 */
	String rootSurveyServerId, rootOtherId;
	Long rootSurveyId;
	/**
	 * Filled by handleSurveyQuestion for a "speakers" question and read again by saveSurvey; its
	 * row positions are part of each speaker rating bar's tag.
	 */
	Cursor speakers;
	/**
	 * Set by any edit callback and reset only in onCreate; onBackPressed uses it to decide whether
	 * to ask before leaving.
	 */
	boolean surveyEdited;

    /**
     * Zero-based index into surveys; saveSurvey moves it forward and calls setupSurvey again until
     * the last survey is saved.
     */
    int currentSurvey;
    ArrayList<String> surveys;

	/**
	 * Resets the index and the edit flag before the first setupSurvey, which reads both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        currentSurvey = 0;

		setTimedAction("Survey");

		surveyEdited = false;
		
		setupSurvey();
	}
	
	/**
	 * Rebuilds the whole screen for surveys.get(currentSurvey), so calling it again after a save
	 * replaces every question view of the previous survey.
	 */
	public void setupSurvey() {
		alertview = LayoutInflater.from(this).inflate(R.layout.survey_layout, null);
		alertview.setBackgroundColor(Color.BLACK);
		setContentView(alertview);

        final Bundle bun = getIntent().getExtras();
        // The extras are expected to carry a list of survey server ids; the first one shown is at
        // index currentSurvey.
        surveys = bun != null ? bun.getStringArrayList("surveys") : new ArrayList<String>();

        Button cancel = (Button)findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The label shows progress as a 1-based count, for example index 1 of 3 surveys reads
        // "Save (2 of 3)"; the button itself is hidden and the action bar's Save does the work.
        cancel.setText(SyncEngine.localizeString(this, "Save")+" ("+(currentSurvey+1)+" "+SyncEngine.localizeString(this,"of")+" "+surveys.size()+")");
        cancel.setVisibility(View.GONE);

		db = FMDatabase.getDatabase(this);

		// Only the root survey's server id is stored; sub-surveys are found later by parentId.
		rootSurveyServerId = surveys.get(currentSurvey);

		setTimedId(rootSurveyServerId);

		// A missing "otherId" extra leaves rootOtherId null, which makes the response lookups
		// match on survey server id alone.
		if (bun != null && bun.containsKey("otherId")) {
			rootOtherId = bun.getString("otherId");
		} else {
			rootOtherId = null;
		}
		
		// Column order matters below: 0 is the name, 1 the intro and 2 the rowId used to find the
		// questions.
		Cursor survey = db.query("surveys", new String[] { "name", "intro", "rowId" }, "serverId = ?", new String[] { rootSurveyServerId }, null, null, null);
		survey.moveToFirst();
		String alertTitle = survey.getString(0);
        ActionBar actionBar = ((ActionBar)alertview.findViewById(R.id.action_bar));
        actionBar.setText(SyncEngine.localizeString(this, "Survey")+" ("+(currentSurvey+1)+" "+SyncEngine.localizeString(this,"of")+" "+surveys.size()+")");
        actionBar.addRightButton(SyncEngine.localizeString(this, "Save"));
        actionBar.setOnItemPressedListener(this);
		rootSurveyId = survey.getLong(2);

		TextView titleView = (TextView)findViewById(R.id.title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(24);
		titleView.setText(alertTitle);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		
		if(survey.getString(1) != null) {
			TextView tv = (TextView)findViewById(R.id.description);
			// Windows line endings in the intro are turned into single newlines before display.
			tv.setText(survey.getString(1).replaceAll("\r\n", "\n"));
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		survey.close();

		// Questions come back in questionIndex order, which fixes both the screen order and the
		// index used in tags and as questionId in saved answers.
		Cursor questions = db.query("surveyQuestions", new String[] {"question", "answerType", "rowid", "questionIndex", "instructionsText"}, "surveyId = ?", new String[] { Long.toString(rootSurveyId) }, null, null, "questionIndex ASC");

		questionArea = (LinearLayout) findViewById(R.id.questions_list);
		questionArea.setGravity(Gravity.CENTER_HORIZONTAL);

		// A divider goes above the first question; handleSurveyQuestion adds further dividers
		// between questions but not after the last one.
		addViewDivider();

		while (questions.moveToNext()) {
			handleSurveyQuestion(rootSurveyServerId, rootOtherId, questions);
		}

		questions.close();

	}

	/**
	 * Always saves the root survey; saveSurvey reaches sub-surveys itself through the
	 * "extendedspeakers" questions.
	 */
	public void save() {
		saveSurvey(rootSurveyServerId, rootOtherId);
	}
	
	/**
	 * Reads each question's widget back from questionArea and stores its value; called with the
	 * root survey, and again for each speaker's sub-survey, where otherId is the speaker's server
	 * id.
	 */
	public void saveSurvey(String surveyServerId, String otherId) {

		UserDatabase.logAction(this, "Survey Saved", surveyServerId);

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		LinearLayout questionArea = (LinearLayout)findViewById(R.id.questions_list);
		// The surveyServerId must have a row in surveys, since getSurveyId reads column 0 of the
		// first row.
		long surveyId = getSurveyId(surveyServerId);

		Cursor questions = db.query("surveyQuestions", new String[] {"question", "answerType", "rowid", "questionIndex", "instructionsText"}, "surveyId = ?", new String[] { Long.toString(surveyId) }, null, null, "questionIndex ASC");
		// Set on every pass of the loop, so after it ends it reflects the last question; the
		// nested calls for sub-surveys with a non-null otherId end with it true and so neither
		// advance nor show the dialog.
		boolean isSubSurvey = false;
		while (questions.moveToNext()) {
			// This tag must match the one built in handleSurveyQuestion, or findViewWithTag below
			// finds nothing; for example survey "A", index 4 and otherId "9" give "A_4_9" in a
			// sub-survey and "A_4" in the root.
			String baseTag = surveyServerId+"_"+questions.getString(3);
			if ( surveyServerId.equals(rootSurveyServerId) || otherId == null) {
				// root survey
				isSubSurvey = false;
			}
			else {
				// sub survey question
				isSubSurvey = true;
				baseTag += "_" + otherId;
			}

			String value = "";
			// Column 3 is questionIndex, which is also what the widgets use as their view id and
			// what answers store as questionId.
			int id = questions.getInt(3);
			if(questions.getString(1).equals("rating"))
			{
				RatingBar rating = (RatingBar) questionArea.findViewWithTag(baseTag+"_rating");
				// Ratings are stored as float text, so three stars is saved as "3.0".
				value = Float.toString(rating.getRating());
			}
			else if(questions.getString(1).equals("text"))
			{
				EditText entryField = (EditText) questionArea.findViewWithTag(baseTag+"_text");
				value = entryField.getText().toString();

			}
			else if(questions.getString(1).equals("singleselect"))
			{
				Spinner spinner = (Spinner) questionArea.findViewWithTag(baseTag+"_singleselect");
				// The spinner's adapter aliases choiceIndex as _id, so the selected item id is the
				// choiceIndex rather than a row id.
				value = Long.toString(spinner.getSelectedItemId()); 
			}
			else if(questions.getString(1).equals("speakers"))
			{
				// handleSurveyQuestion left this cursor past its last row, so it is rewound before
				// being walked again.
				if (speakers != null) speakers.moveToPosition(-1);
				value = "speaker";
				while (speakers != null && speakers.moveToNext()) {
					// Speaker rating bars are tagged with the base tag plus the cursor position
					// and no separator, for example "A_4" and position 1 give "A_41".
					RatingBar rating = (RatingBar) questionArea.findViewWithTag(baseTag+speakers.getPosition());
					// Speaker ratings are stored per speakerId under one survey_responses row per
					// survey and otherId; this finds that row or, further down, creates it.
					Cursor prev = UserDatabase.getDatabase(this).query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
					if (prev.moveToFirst()) {
						// An existing answer for the same response, question and speaker is
						// updated; otherwise a new one is inserted.
						Cursor existingRating = UserDatabase.getDatabase(this).rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[] { prev.getString(0), Integer.toString(id), speakers.getString(1) });
						if (existingRating.moveToFirst()) {
							// Speaker ratings are cut to whole stars, so 4.0 is stored as 4.
							UserDatabase.getDatabase(this).execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[] { Integer.toString((int)rating.getRating()), prev.getString(0), Integer.toString(id), speakers.getString(1) });
							existingRating.close();
						} else {
							ContentValues values = new ContentValues();
							values.put("surveyId", prev.getString(0));
							values.put("questionId", id);
							values.put("value", (int)rating.getRating());
							values.put("speakerId", speakers.getString(1));
							UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);
						}
					} else {
						// Creates the response row with synced = 0 and the time in seconds (5,432
						// ms becomes 5), then reads back its rowid for the answer row.
						UserDatabase.getDatabase(this).execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[] { surveyServerId, otherId, Long.toString((new Date()).getTime()/1000) });
						prev = UserDatabase.getDatabase(this).query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
						prev.moveToFirst();
						ContentValues values = new ContentValues();
						values.put("surveyId", prev.getString(0));
						values.put("questionId", id);
						values.put("value", (int)rating.getRating());
						values.put("speakerId", speakers.getString(1));
						UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);
					}
					prev.close();
				}
				// Marks the response unsynced only when at least one speaker was rated.
				if (speakers != null && speakers.getCount() > 0) {
					setSurveyUnsynced(this, surveyServerId, otherId);
				}
			}
			else if(questions.getString(1).equals("extendedspeakers")) {
				// The sub-survey is the one whose parentId is this survey's server id; only its
				// first row is used.
				Cursor subSurvey = db.rawQuery("SELECT rowId, serverId FROM surveys WHERE parentId = ?", new String[] { surveyServerId });
				subSurvey.moveToFirst();

				Cursor scheduleId = db.rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{ otherId });
				scheduleId.moveToFirst();

				// This local cursor hides the speakers field; its order matches the one in
				// handleSurveyQuestion, so each nested call meets the same speakers the screen
				// shows.
				Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] { scheduleId.getString(0) });
				scheduleId.close();
				while (speakers.moveToNext()) {
					// Column 2 is the speaker's server id, which becomes otherId for the nested
					// save and the last part of its tags.
					saveSurvey(subSurvey.getString(1), speakers.getString(2));
				}
			}

			// Guards the write below against a null from any of the widget reads.
			if (value == null)
				value = "";
			// These four types are skipped here because speakers were stored above, multi-select
			// answers are stored when the dialog closes, and the last two have no input;
			// "extendedspeakers" still stores an empty value under its own index.
			if(!questions.getString(1).equals("speakers") && !questions.getString(1).equals("multiselect") && !questions.getString(1).equals("instructions") && !questions.getString(1).equals("session_description"))
				saveResponseAnswer(this, questions.getInt(3), value, surveyServerId, otherId);

		}
		// Only a root save moves on, so the nested sub-survey calls do not advance the survey
		// list.
		if (isSubSurvey == false) {
            // Moves to the next survey while there is one; with surveys of size 3 it advances
            // after indexes 0 and 1 and shows the dialog after index 2.
            if(surveys.size() > 1 && currentSurvey < surveys.size()-1) {
                currentSurvey++;
                setupSurvey();
            } else {
                // The dialog cannot be dismissed without OK, and OK closes the activity.
                new AlertDialog.Builder(this)
                    .setTitle(SyncEngine.localizeString(this, "Survey Submitted"))
                    .setMessage(SyncEngine.localizeString(this, "surveyConfirmation", "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app."))
                    .setCancelable(false)
                    .setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SurveyActivity.this.finish();
                        }
                    })
                    .show();

            }
		}
	}

	/**
	 * Spinner selections are saved right away under the survey and otherId named in the spinner's
	 * tag. The id is the choiceIndex because of the _id alias in the adapter query.
	 */
	public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) {
		surveyEdited();
		String[] splitTag = ((String)parent.getTag()).split("_");
		// The spinner's id is its questionIndex, and id here is the chosen choiceIndex.
		saveResponseAnswer(SurveyActivity.this, parent.getId(), Long.toString(id), splitTag[0], splitTag.length > 3 ? splitTag[2] : rootOtherId);
	}

	/**
	 * Clearing a selection stores nothing.
	 */
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * The tag is split on "_". Index 0 is the survey serverId and, in four-part sub-survey tags,
	 * index 2 is otherId. Root-survey tags have three parts and use rootOtherId, as saveSurvey does.
	 */
	public void onClick(final View v) {
		// Opens a multi-choice dialog for a multi-select button, ticks the choices saved earlier
		// and stores the new ticks when OK is pressed.
		surveyEdited();
        final String[] splitTag = ((String)v.getTag()).split("_");
        String temp = "";
        final String surveyServerId = splitTag[0];
        try	{
            temp = splitTag.length > 3 ? splitTag[2] : rootOtherId;
        } catch(Exception e) {
            e.printStackTrace();
        }

        final String otherId = temp;
        // Needed because the question rows are found by questionIndex within a survey rowId.
        long surveyId = getSurveyId(surveyServerId);
		Cursor prev;
		List<String> previouslySelectedItems = null;
		
		// With no otherId the stored answer is looked up by survey server id and question alone.
		if (otherId != null && otherId.length() > 0) {
			prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[] { surveyServerId, otherId, Integer.toString(v.getId()) });
		} else {
			prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[] { surveyServerId, Integer.toString(v.getId()) });
		}
		if (prev.moveToFirst()) {
			// Saved multi-select values are comma-separated choice indexes, such as "0,2".
			previouslySelectedItems = Arrays.asList(prev.getString(0).split(","));
		}

		SQLiteDatabase db = FMDatabase.getDatabase(SurveyActivity.this);
		// v.getId() is the questionIndex; the row's rowId is then used to find this question's
		// choices.
		final Cursor title = db.query("surveyQuestions", new String[] { "question", "rowId" }, "questionIndex = ? AND surveyId = ?", new String[] { Integer.toString(v.getId()), Long.toString(surveyId) }, null, null, null);
		title.moveToFirst();
		String alertTitle = title.getString(0);

		// The choices are read in choiceIndex order into parallel arrays of text and ticked state.
		Cursor c = db.query("surveyQuestionChoices", new String[] {"rowid as _id", "choice"}, "surveyQuestionId = ?", new String[] { Integer.toString(title.getInt(1)) }, null, null, "choiceIndex ASC");
		int i = 0;
		final String[] choices = new String[c.getCount()];
		final boolean selections[] = new boolean[c.getCount()];
		while(c.moveToNext()) {
			choices[i] = c.getString(1);
			// The saved indexes are matched against the 0-based position i, while OK stores
			// choiceIndex values, so the two agree when choiceIndex runs 0, 1, 2 in order.
			if (previouslySelectedItems != null && previouslySelectedItems.contains(String.valueOf(i))) {
				selections[i] = true; 
			} else {
				selections[i] = false;
			}
			i++;
		}
		c.close();
		// The dialog writes each tick back into the selections array passed here, which is why the
		// item listener below can stay empty.
		new AlertDialog.Builder(this)
		.setTitle(alertTitle)
		.setMultiChoiceItems(choices, selections, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				final StringBuilder message = new StringBuilder();
				// Builds the stored value from the ticked rows; ticks at the first and third of
				// choices with choiceIndex 0, 1, 2 give "0,2,", trimmed below to "0,2".
				for (int j=0; j< selections.length; j++) {
					if(selections[j]) {
						SQLiteDatabase db = FMDatabase.getDatabase(SurveyActivity.this);
						// The choiceIndex is found again by the choice text within this question.
						Cursor result = db.query("surveyQuestionChoices", new String[] { "choiceIndex" }, "choice = ? AND surveyQuestionId = ?", new String[] { choices[j] , Integer.toString(title.getInt(1)) }, null, null, null);
						result.moveToFirst();
						message.append(result.getLong(0)+",");
						result.close();
					}
				}
				// Removes the trailing comma; with nothing ticked the value stays empty and is
				// still saved.
				if ( message.toString().length() > 0 )
					message.deleteCharAt(message.toString().length()-1);
				saveResponseAnswer(SurveyActivity.this, v.getId(), message.toString(), surveyServerId, otherId);
			}
		}).create().show();

	}


	/**
	 * Makes sure a survey_responses row exists for this survey and otherId and flags it as
	 * unsynced with the current time in whole seconds.
	 */
	public void setSurveyUnsynced(Context ctx, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);

		// A null or empty otherId matches on server id alone and inserts a row without otherId.
		if (otherId != null && otherId.length() > 0) {
			Cursor prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
			if (prev.moveToNext()) {
				// Only the first matching row is updated.
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] { Long.toString((new Date()).getTime()/1000), Long.toString(prev.getLong(0)) });
				prev.close();
			} else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[] { surveyServerId, otherId, Long.toString((new Date()).getTime()/1000) });
			}
		} else {
			Cursor prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[] { surveyServerId }, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] { Long.toString((new Date()).getTime()/1000), Long.toString(prev.getLong(0)) });
				prev.close();
			} else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[] { surveyServerId, Long.toString((new Date()).getTime()/1000) });
			}
		}
	}

	/**
	 * Stores one answer, keyed by questionId and the response row, replacing any earlier value for
	 * the same question.
	 */
	private void saveResponseAnswer(Context ctx, long questionId, String value, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		Cursor response;

		// Called first so that the response row looked up next is sure to exist.
		setSurveyUnsynced(ctx, surveyServerId, otherId);

		if (otherId != null && otherId.length() > 0) {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[] { surveyServerId, otherId }, null, null, null);
		} else {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[] { surveyServerId }, null, null, null);
		}
		response.moveToFirst();
		long responseId = response.getLong(0);

		// An existing answer for this question is updated in place; otherwise a new row is
		// inserted.
		Cursor prev = db.query("survey_response_answers", new String[] { "rowid" }, "questionId = ? AND surveyId = ?", new String[] { Long.toString(questionId), Long.toString(responseId) }, null, null, null);
		if (prev.moveToNext()) {
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[] { value, Long.toString(prev.getLong(0)) });
			prev.close();
		} else {
			prev.close();
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[] { Long.toString(responseId), Long.toString(questionId), value });
		}
	}

	@Override
	public void onItemPressed(ActionBar ab, int index) {
		// Case 0 is handled as the Save button added in setupSurvey.
		switch(index) {
            case 0:
                save();
                break;
		}
	}

	/**
	 * Adds the views for one question row to questionArea, restoring any saved answer; the cursor
	 * must use the same column order as in setupSurvey, with 0 question, 1 answer type, 2 rowid
	 * and 3 questionIndex.
	 */
	private void handleSurveyQuestion(final String surveyServerId, final String otherId, Cursor surveyQuestions) {
		// Built exactly as in saveSurvey so the save can find this question's widget by tag.
		String baseTag = surveyServerId+"_"+surveyQuestions.getString(3);
		if ( surveyServerId.equals(rootSurveyServerId) || otherId == null) {
			// root survey
		} else {
			// sub  survey question
			baseTag += "_"+otherId;
		}

		Cursor thisSurveyId = db.rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{ surveyServerId });
		thisSurveyId.moveToFirst();
		thisSurveyId.getLong(0);
		thisSurveyId.close();

		TextView newTitle = new TextView(this);
		newTitle.setGravity(Gravity.LEFT);
		newTitle.setText(surveyQuestions.getString(0));
		newTitle.setTextColor(Color.WHITE);
		newTitle.setTextSize(24);
		
		if (surveyQuestions.getString(1).equals("rating")) {

			questionArea.addView(newTitle);

			final RatingBar rate = new RatingBar(this);
			// The view id is the questionIndex, which onItemSelected and onClick use as the
			// questionId.
			rate.setId(surveyQuestions.getInt(3));
			rate.setTag(baseTag+"_rating");
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rate.setLayoutParams(lp);
			// Five stars in whole steps give stored values from "0.0" to "5.0".
			rate.setNumStars(5);
			rate.setStepSize((float) 1.0);
			rate.setOnRatingBarChangeListener(this);

			final Cursor prev;
			if (otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[] { surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3)) });
			} else {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[] { surveyServerId, Integer.toString(surveyQuestions.getInt(3)) });
			}
			// The stored float text is read back as a float to restore the stars.
			if (prev.moveToNext()) {
				rate.setRating(prev.getFloat(0));
			}
			prev.close();

			questionArea.addView(rate);

		} else if (surveyQuestions.getString(1).equals("singleselect")) {

			questionArea.addView(newTitle);

			final Spinner select = new Spinner(this);
			// SimpleCursorAdapter needs an _id column; aliasing choiceIndex to it makes
			// getSelectedItemId return the choiceIndex.
			select.setAdapter(new SimpleCursorAdapter(this, R.layout.multiline_spinner_dropdown_item,
					db.query("surveyQuestionChoices", new String[] { "choiceIndex as _id", "choice" }, "surveyQuestionId = ?", new String[] { Long.toString(surveyQuestions.getLong(2)) }, null, null, "choiceIndex ASC"),
					new String[] { "choice" }, new int[] {android.R.id.text1} ));
			select.setId(surveyQuestions.getInt(3));
			select.setTag(baseTag+"_singleselect");
			// The listener is attached in a posted runnable, so the stored selection applied below
			// is set before it is registered.
			select.post(new Runnable() {
				public void run() {
					select.setOnItemSelectedListener(SurveyActivity.this);
				}
			});
			select.setPrompt(surveyQuestions.getString(0));

			final Cursor prev;
			if (otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[] { surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3)) });
			} else {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[] { surveyServerId, Integer.toString(surveyQuestions.getInt(3)) });
			}
			if (prev.moveToFirst()) {
				// The stored choiceIndex is used as the spinner position, which matches when
				// choice indexes run 0, 1, 2 in order.
				select.setSelection((int)prev.getFloat(0));
			}
			questionArea.addView(select);

		} else if (surveyQuestions.getString(1).equals("multiselect")) {

			questionArea.addView(newTitle);

			final Button selections = new Button(this);
			selections.setId(surveyQuestions.getInt(3));
			selections.setTag(baseTag+"_multiselect");
			// Tapping opens the dialog built in onClick; nothing is shown on the button about the
			// current ticks.
			selections.setOnClickListener(this);
			selections.setText(SyncEngine.localizeString(this,"Tap here to make selections"));
			questionArea.addView(selections);

		} else if (surveyQuestions.getString(1).equals("text")) {

			questionArea.addView(newTitle);

			final EditText entryField = new EditText(this);
			entryField.setId(surveyQuestions.getInt(3));
			entryField.setTag(baseTag+"_text");
			questionArea.addView(entryField);
			
			// Keeps the keyboard from opening for the new field.
			entryField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(entryField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			
			Cursor prev;
			if (otherId != null && otherId.length() > 0) {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[] { surveyServerId, otherId, Integer.toString(surveyQuestions.getInt(3)) });
			} else {
				prev = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[] { surveyServerId, Integer.toString(surveyQuestions.getInt(3)) });
			}
			if (prev.moveToNext()) {
				entryField.setText(prev.getString(0));
			}
			
			entryField.addTextChangedListener(new TextWatcher() {
			    // Captured when the watcher is made, after the saved text is restored, so only
			    // text that differs from the saved answer counts as an edit.
			    String previousText = entryField.getText().toString();
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				public void afterTextChanged(Editable s) {
					if (!entryField.getText().toString().equals(previousText)) {
						surveyEdited();
					}
				}
			});

			prev.close();

		} else if (surveyQuestions.getString(1).equals("speakers")) {

			// otherId is taken as a schedule server id; if no schedule matches, no speaker views
			// are added and the speakers field keeps its old value.
			Cursor c = FMDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[] { otherId });

			if (c.moveToFirst()) {
				// The cursor is kept open in the field because saveSurvey walks it again to read
				// the ratings.
				speakers = FMDatabase.getDatabase(SurveyActivity.this).rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, scheduleSpeakers ss WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[] { c.getString(0) });
				// The question text appears only when the schedule has at least one speaker.
				if (speakers.getCount() > 0) {
					questionArea.addView(newTitle);
				}
				while (speakers.moveToNext()) {
					TextView tv = new TextView(this);
					tv.setText(speakers.getString(0));
					tv.setTextColor(Color.WHITE);
					tv.setTextSize(20);
					tv.setPadding(0, 25, 0, 0);
					questionArea.addView(tv);
					// Looks up the saved rating within this survey's response for this otherId.
					Cursor speakerRating = UserDatabase.getDatabase(SurveyActivity.this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ? AND speakerID = ?", new String[] { surveyServerId, otherId, surveyQuestions.getString(3), speakers.getString(1) });
					RatingBar rb = new RatingBar(this);
					rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					rb.setNumStars(5);
					rb.setStepSize((float)1.0);
					// Tag and id both add the speaker's position; with questionIndex 3, the second
					// speaker's bar gets id 4 and the tag "…_3" plus "1".
					rb.setTag(baseTag+speakers.getPosition());
					rb.setId(surveyQuestions.getInt(3)+speakers.getPosition());
					rb.setOnRatingBarChangeListener(this);
					if (speakerRating.moveToFirst()) {
						rb.setRating(speakerRating.getFloat(0));
					}
					speakerRating.close();
					questionArea.addView(rb);
				}
			}
			c.close();

		} else if(surveyQuestions.getString(1).equals("extendedspeakers")) {
			// The title stays hidden because each speaker's sub-survey questions carry their own
			// labels.
			newTitle.setVisibility(View.GONE);

			// The sub-survey is the survey whose parentId is this survey's server id; only its
			// first row is used.
			final Cursor subSurvey = db.rawQuery("SELECT rowId, serverId, intro FROM surveys WHERE parentId = ?", new String[] { surveyServerId });
			subSurvey.moveToFirst();

			final Cursor subSurveyQuestions = db.query("surveyQuestions", new String[] {"question", "answerType", "rowid", "questionIndex", "instructionsText" }, "surveyId = ?", new String[]{ subSurvey.getString(0) }, null, null, "questionIndex ASC");

			Cursor scheduleId = db.rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{ otherId });
			scheduleId.moveToFirst();

			Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] { scheduleId.getString(0) });
			scheduleId.close();

			// The sub-survey's intro is shown once, above all speakers, followed by a divider.
			if (!subSurvey.isNull(2) && subSurvey.getString(2).length() > 0) {
				TextView intro = new TextView(this);
				intro.setTextColor(Color.WHITE);
				intro.setTextSize(20);
				intro.setGravity(Gravity.CENTER_HORIZONTAL);
				intro.setText(subSurvey.getString(2));
				questionArea.addView(intro);
				addViewDivider();
			}

			while (speakers.moveToNext())
			{
				while (subSurveyQuestions.moveToNext())
				{
					TextView speakerName = new TextView(this);
					speakerName.setTextColor(Color.WHITE);
					speakerName.setTextSize(20);
					speakerName.setGravity(Gravity.LEFT);

					StringBuilder text = new StringBuilder();
					// Each question is headed by the speaker's role, or "Speaker" when the role is
					// empty, then the name, as in "Chair: Name".
					if (!speakers.isNull(1) && speakers.getString(1).length() > 0)
					{
						text.append(speakers.getString(1));
					}
					else
					{
						text.append(SyncEngine.localizeString(this, "Speaker"));
					}
					text.append(": ");

					text.append(speakers.getString(0));
					speakerName.setText(text.toString());
					questionArea.addView(speakerName);

					// The nested call uses the sub-survey's server id and the speaker's server id
					// as otherId, so its tags gain that id as a third part.
					handleSurveyQuestion(subSurvey.getString(1), speakers.getString(2), subSurveyQuestions);
				}
				// Rewinds the questions so the next speaker repeats them all.
				subSurveyQuestions.moveToPosition(-1);

				// A divider goes between speakers but not after the last.
				if (speakers.getPosition() < speakers.getCount() - 1)
				{
					addViewDivider();
				}
			}
			subSurveyQuestions.close();
			speakers.close();
			subSurvey.close();
		} else if (surveyQuestions.getString(1).equals("instructions")) {
			// Looks the column up by name because the root and sub-survey queries each list
			// their own projection.
			newTitle.setText(SyncEngine.localizeString(this,"Instructions")+"\n\n"+surveyQuestions.getString(surveyQuestions.getColumnIndex("instructionsText")));
			newTitle.setTypeface(null, Typeface.ITALIC);
			questionArea.addView(newTitle);
		} else if (surveyQuestions.getString(1).equals("session_description")) {
			// Uses rootOtherId as a schedule server id, so even in a sub-survey the description is
			// that of the root schedule's session.
			Cursor sessionDescriptionCursor = FMDatabase.getDatabase(SurveyActivity.this).rawQuery("select sessions.description from sessions INNER JOIN schedules WHERE sessions.rowId = schedules.sessionId AND schedules.serverId = ?", new String[] { rootOtherId });
			if (sessionDescriptionCursor.moveToFirst()) {
				newTitle.setText(SyncEngine.localizeString(this,"Session Description")+"\n\n"+sessionDescriptionCursor.getString(0));
				newTitle.setTypeface(null, Typeface.ITALIC);
				questionArea.addView(newTitle);
			}
			sessionDescriptionCursor.close();
		}
		
		// Root questions are separated by dividers and sub-survey questions by plain spacing;
		// nothing is added after the last row of either cursor.
		if (rootSurveyServerId.equals(surveyServerId)) {
			// for root surveys only
			if (surveyQuestions.getPosition() < surveyQuestions.getCount() - 1) {
				addViewDivider();
			}
		} else if (surveyQuestions.getPosition() < surveyQuestions.getCount() - 1) {
			addViewSpacing();
		}
	}
	
	/**
	 * Returns the local rowId of the survey with this server id; a matching row must exist.
	 */
	private long getSurveyId(String surveyServerId) {
		Cursor thisSurveyId = db.rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{ surveyServerId });
		thisSurveyId.moveToFirst();
		long surveyId = thisSurveyId.getLong(0);
		thisSurveyId.close();
		return surveyId;
	}

	/**
	 * Adds a blank 20-pixel-high strip between sub-survey questions.
	 */
	private void addViewSpacing() {
		View v = new View(this);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
		questionArea.addView(v);
	}

	/**
	 * Adds a 61-pixel block: 30 pixels of space, a 1-pixel light gray line, then 30 more pixels.
	 */
	private void addViewDivider() {
		View v = new View(this);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
		questionArea.addView(v);
		
		View v1 = new View(this);
		v1.setBackgroundColor(Color.LTGRAY);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		v1.setLayoutParams(params);
		questionArea.addView(v1);

		View v2 = new View(this);
		v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
		questionArea.addView(v2);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Any rating change, for a question or a speaker, marks the survey as edited.
		surveyEdited();
	}

	private void surveyEdited() {
		surveyEdited = true;
	}

	/**
	 * Asks for confirmation before leaving only when something was edited.
	 */
	@Override
	public void onBackPressed() {
		if (surveyEdited) {
			new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "Cancel Survey?"))
					.setMessage(SyncEngine.localizeString(this,"surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Calls the parent's onBackPressed directly so this override does not
							// show the dialog again.
							SurveyActivity.super.onBackPressed();
						}
					}).setNegativeButton(SyncEngine.localizeString(this, "No"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
		} else {
			super.onBackPressed();
		}
	}

}
