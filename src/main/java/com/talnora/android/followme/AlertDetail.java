/*
 * Shows one alert on a template-driven page. onCreate loads the alert by server id or by local row
 * id and fills the template with its title, its send date and a description with clickable links.
 * For a conference alert sent by an exhibitor, it also adds an attribute row linking to that
 * exhibitor. Once the template is finished, an unread alert is marked read and a dashboard refresh
 * is queued. handleAlertAction builds the Intent for this screen from a parameter map, using the
 * same "serverid" and "type" extras that onCreate reads.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.util.Linkify;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AlertDetail extends FMTheme {

    private Alert alert;
    private String language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "alert");

		actionBar.setText(SyncEngine.localizeString(this, "Alert"));

        Bundle extras = getIntent().getExtras();
        
        String type = extras.getString("type");
        // A missing "type" extra falls back to conference alerts, the same default
        // handleAlertAction uses.
        if (type == null) { type = "conferenceAlert"; } //default to conference alerts

        // A "serverid" extra takes precedence over "id"; handleAlertAction sends "serverid", while
        // taps in the alerts list send only the local "id".
        if (extras.containsKey("serverid")) {
        	alert = AlertConveniences.getAlert(this, extras.getString("serverid"),type);
        } else {
        	alert = AlertConveniences.getAlert(this, extras.getLong("id"), type);
        }
        language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
        setTimedAction("Alert Detail");
        setTimedId(alert.serverId);

        SimpleDateFormat sdf;
        // The device's 12/24-hour setting picks the localized pattern; both fallback patterns
        // embed a literal '<br>' so the date spans two lines in the HTML template.
        if (DateFormat.is24HourFormat(this)) {
            sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm"));
        } else {
            sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a"));
        }
        sdf.setTimeZone(FMDatabase.getTimeZone(this));

        tpl.assign("TITLE", alert.title);
        tpl.assign("DATE", sdf.format(alert.date));
        boolean hasAttributes = false;

        // The plain text is turned into HTML and then into a Spannable so Linkify can add link
        // spans before it is converted back to HTML.
        Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this,alert.description)));
		Linkify.addLinks(spDescription, Linkify.WEB_URLS);
		// A second pass links URLs in the app's own scheme, which the web-URL pass does not match;
		// the last character class leaves out '.', ',', ';', ':' and '!', so trailing sentence
		// punctuation stays outside the link.
		Pattern pattern = Pattern.compile("(" + SyncEngine.urlscheme(this) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
		Linkify.addLinks(spDescription, pattern, null, null, null);
		String fixedDescription = Html.toHtml(spDescription);
        tpl.assign("TEXT", fixedDescription);
        
        if (AlertConveniences.getAlertType(alert).equals("conferenceAlert")) {
			// The cast holds because getAlertType has just reported a conference alert.
			if (((ConferenceAlert)alert).fromExhibitorId != null) {
				// Column 0 is the exhibitor name to translate; column 1 is the server id used both
				// in the in-app exhibitor link and as the timed sub-id.
				Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, serverId FROM exhibitors WHERE rowId = ?", new String[] {((ConferenceAlert)alert).fromExhibitorId});
				if (exhibitor.moveToFirst()) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Exhibitor"));
					tpl.assign("ATTRSRC", SyncEngine.urlscheme(this) + "://exhibitor?exhibitor="+exhibitor.getString(1));
					tpl.assign("ATTRVALUE",Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), language, ((ConferenceAlert)alert).fromExhibitorId));
					tpl.parse("main.attributes.attribute");
					hasAttributes = true;
					setTimedSubId(exhibitor.getString(1));
				}
				exhibitor.close();
			}
        }
        // The attributes block is parsed only if an attribute row was, so an alert with no
        // matching exhibitor shows no empty section.
        if (hasAttributes) {
			tpl.parse("main.attributes");
		}
        finishParsingTemplate();

        if (!alert.read) {
        	alert.markAsRead(this);
        	ScreenRenderer.queueDashboardRefresh(this);
        }
    }
    
    /**
     * The "alert" parameter becomes the "serverid" extra; a missing "type" parameter defaults to
     * "conferenceAlert".
     */
    public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
        Intent i = new Intent(ctx, AlertDetail.class);
        i.putExtra("serverid", parameters.get("alert"));
        if (parameters.containsKey("type")) {
        	i.putExtra("type", parameters.get("type"));
        } else {
        	i.putExtra("type", "conferenceAlert");
        }
        return i;
    }


}
