/*
 * Shows one local place. onCreate reads the localPlaces row whose rowid equals the "id" intent
 * extra. It builds an HTML page from a JSON theme's header, localPlace template and footer, fills
 * in title, website, phone, address and description, and loads the page into the WebView. onResume
 * uses the same cursor to centre a map with one pin on the stored coordinates, or hides the map.
 * Link taps go through LocalPlaceWebViewClient to shouldOverrideUrlLoading. onCreate must run
 * first, since it sets place, placeTitle and address.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends TimedActivity implements TranslationInterface {
    /**
     * Static, so every instance shares the value from the last onCreate that found a non-empty
     * address; location links read it.
     */
    static String address;
    static String placeTitle;
    /**
     * May be null if no language preference was stored; it is passed straight to the translation
     * lookup.
     */
    static String language;
    long id;
    /**
     * Column indexes used below follow the projection order: 0 name, 1 description, 2 website, 3
     * address, 4 latitude, 5 longitude, 6 rowid, 7 serverId, 8 phone.
     */
    Cursor place;
    /**
     * Shared by onCreate and assignAttribute; row blocks are parsed first, then main.description,
     * main.attributes and main.
     */
    Template tpl;
    Context ctx = this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_place);
        setTimedAction("Local Place");

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);

        actionBar.setText(SyncEngine.localizeString(this, "Local Place"));

        WebView webView = (WebView) findViewById(R.id.webview);
        // A colour of 0 is fully transparent, so the layout behind the page shows through.
        webView.setBackgroundColor(0);
        webView.getSettings().setAllowFileAccess(true);
        
        webView.setWebViewClient(new LocalPlaceWebViewClient());

        Bundle e = getIntent().getExtras();
        id = e.getLong("id");
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        language = prefs.getString("language", null);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone"}, 
                "rowid = ?", new String[] { Long.toString(id) }, null, null, null);
        // Moves to the first row matching the rowid; every later read assumes such a row exists.
        place.moveToNext();
        setTimedId(place.getString(7));

        try {
            JSONObject theme = new JSONObject(SyncEngine.localizeString(this, "CopernicusTheme"));
            String footer = theme.getString("footer");
            String css = theme.getString("css");
            JSONObject templates = theme.getJSONObject("templates");
            String header = theme.getString("header");
            String body = templates.getString("localPlace");
            // The page source is the header, then the localPlace body, then the footer, joined in
            // that order.
            String src = header+body+footer;
            
            // Replace [[resource]] placeholders with local theme file URLs
            Iterator<String> iter = theme.getJSONObject("resources").keys();
            while(iter.hasNext()) {
                String key = iter.next();
                String newUrl = "file:///"+SyncEngine.getThemeResourceURL(this, key);
                src = src.replace("[["+key+"]]", newUrl);
                css = css.replace("[["+key+"]]", newUrl);
            }
            
            // Below API 14, icon class attributes and icon-right rules are stripped. The added
            // rule hides the remaining :before and :after icons. The greedy ".*" removes from
            // class="icon up to the last quote on that line.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                src = src.replaceAll("(class=\"icon.*\")", "");
                css = css.replaceAll("(\\.icon-right:before.*)", "");
                css += ".table a:after, .list a:after, .btn-accordion:after, [class*=\" icon-\"]:before, [class*=\" icon-\"], [class^=\"icon-\"]:before {display: none;}";
            }
            
            tpl = new Template(src);
            tpl.assign("CSS", css);

            // The translated name falls back to the raw name column and is kept in a static, so
            // the map pin in onResume can use it.
            placeTitle = getTranslation("name", place.getString(0));
            assignAttribute("Title", TextUtils.htmlEncode(placeTitle));

            if(!place.isNull(2) && place.getString(2).length() > 0) {
                String url = place.getString(2);
                if(!url.contains("://")) {
                    url = "http://" + url;
                }
                String encodedUrl = TextUtils.htmlEncode(url);
                assignAttribute("Website", "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>");
            }
            if(!place.isNull(8) && place.getString(8).length() > 0) {
                String encodedPhone = TextUtils.htmlEncode(place.getString(8).trim());
                assignAttribute("Phone","<a href=\""+("tel://" + encodedPhone)+"\">" + encodedPhone + "</a>");
            }
            
            if(!place.isNull(3) && place.getString(3).length() > 0) {
                address = place.getString(3);
                // The id in the link is never read back; the click handler checks only the scheme
                // and uses the static address.
                assignAttribute("Address", "<a href=\"location://"+Long.toString(id)+"\">"+TextUtils.htmlEncode(address)+"</a>");
            }
            

            if(!place.isNull(1) && place.getString(1).length() > 0) {
                // The description is assigned without HTML encoding, so markup stored in it is
                // rendered.
                tpl.assign("DESCRIPTION", place.getString(1));
                tpl.parse("main.description");
            }
            tpl.parse("main.attributes");

            tpl.parse("main");

            webView.getSettings().setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);


        } catch (JSONException e1) {
            // If a theme key is missing, the stack trace is printed and nothing is loaded into the
            // WebView.
            e1.printStackTrace();
        }
        
    }

    @Override
	public void onResume() {
    	super.onResume();
    	
		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(this);
		final MapView mapView = (MapView)findViewById(R.id.mapview);

    	// The map is shown only when both latitude and longitude are non-null.
    	if(!place.isNull(4) && !place.isNull(5)) {

            // The check runs asynchronously. When the device is offline or captured, the callback
            // hides the map and shows a localized label. The map setup below runs either way.
            ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean connected,
						boolean captured) {
					if(!connected || captured) {
						mapView.setVisibility(View.GONE);

						TextView noConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
						noConnectivityLabel.setText(
								SyncEngine.localizeString(LocalPlaceDetail.this,
										"An internet connection is required to view %%Local Places%% on a map")
								);
						noConnectivityLabel.setVisibility(View.VISIBLE);
					}
				}
			});
            
            mapView.setBuiltInZoomControls(true);
        	mapView.getController().setZoom(15);
            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
            
            ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
            Drawable icon = getResources().getDrawable(R.drawable.androidmarker);
            // Degrees are scaled by 1E6 and truncated to integer microdegrees, so 48.137 becomes
            // about 48137000; float precision may change the last digits.
            GeoPoint point = new GeoPoint((int) (place.getFloat(4) * 1E6), (int) (place.getFloat(5) * 1E6));
            mapView.getController().setCenter(point);
            // The description becomes the item title and placeTitle the snippet. The tap dialog
            // swaps them back, so the dialog title shows the place name.
            OverlayItem pin = new OverlayItem(place.getString(1), placeTitle, point);
            mapOverlayItems.add(pin);
            final ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(mapOverlayItems, icon, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                    dialog.setTitle(item.getSnippet());
                    dialog.setMessage(item.getTitle());
                    dialog.show();
                                        // Returning true marks the tap as handled by this overlay.
                                        return true;
                }
    
                @Override
                public boolean onItemLongPress(final int index, final OverlayItem item) {
                    // Long presses are not handled and pass on to other listeners.
                    return false;
                }
            },mResourceProxy);
                
            mapView.getOverlays().add(itemizedOverlay);
            mapView.invalidate();
    	} else {
    		mapView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Each call localizes the label, sets both variables and parses one row block, so rows appear
     * in call order: Title, Website, Phone, Address.
     */
    private void assignAttribute(String attrName, String attrValue) {
        tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, attrName));
        tpl.assign("ATTRIBUTEVALUE", attrValue);
        tpl.parse("main.attributes.row");
    }

    /**
     * Always returns true, so the WebView itself never navigates to a tapped link.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // location:// links open the address in the maps app
        if(uri.getScheme().equals("location")) {
            // Only spaces in the address become '+' in the query; other characters are passed
            // unchanged.
            uri = Uri.parse("http://maps.google.com/maps?q=" + address.replace(" ", "+"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            FMUriLauncher.launchUri(this, Uri.parse(url));
        }
        return true;
    }
    
    @Override
    public String getTranslation(String fieldName, String defaultValue) {
        // The lookup is keyed by field name, the stored language and this place's rowid, and
        // defaultValue is passed as the fallback.
        return Utils.getPlaceTranslation(this, fieldName, defaultValue, language, Long.toString(id));
    }

    
    public class LocalPlaceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The outer method always returns true, so the super call is never reached.
            return LocalPlaceDetail.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }

}
