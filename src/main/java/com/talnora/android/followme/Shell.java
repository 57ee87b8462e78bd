/*
 * Shows the list of shows in a pull-to-refresh list, grouped by a section adapter that ShellUtils
 * builds from the stored shell data and the current search text. onStart picks one of four paths:
 * a first-run download when no shell data exists, a rebuild plus network refresh when the last
 * sync is missing or stale, a rebuild plus refresh when the launching intent asked for one, or a
 * plain local rebuild. Finished rebuilds arrive through adapterUpdateComplete and finished network
 * refreshes through syncComplete. Both store the adapter and call updateUI. The refreshInProgress
 * flag stops onStart from starting a second refresh while one is running, and the "lastSync"
 * preference holds the time of the last successful sync.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.rheum2014.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as every listener for its own list and search box, and as the delegate ShellUtils calls
 * back with rebuilt adapters and sync results.
 */
public class Shell extends Activity implements AdapterView.OnItemClickListener, ShellUtils.ShellRefreshDelegate, PullToRefreshBase.OnRefreshListener, TextWatcher, AdapterView.OnItemLongClickListener, ShellUtils.UpdateAdapterDelegate{
	PullToRefreshListView lv;
	TextView emptyTv;
	SimpleSectionAdapter<FMShow> sectionAdapter;
	ArrayList<FMShow> allShows;
	/**
	 * Set just before each network refresh starts and cleared in syncComplete. onStart skips every
	 * refresh path while it is true.
	 */
	private boolean refreshInProgress;
	/**
	 * Compared with the whole hours returned by hoursSinceLastSync, using a strict greater-than
	 * test.
	 */
	private long refreshIntervalHours = 1;
	private static final String PREFS_NAME = "SlugPrefs";
    SharedPreferences prefs;
    EditText etSearchText;
    private static final int minShowsToDisplaySearchBar = 10;
    /**
     * Static, so a request read from the intent extra is shared by all instances of this activity.
     * onStart clears it at its end whatever path it took.
     */
    private static boolean refreshRequested;

    static HashMap<String, String> listColors;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.shell);

	    Bundle extras = getIntent().getExtras();
	    // The extra is read only when present, so a launch without it leaves an earlier value in
	    // place until the next onStart clears it.
	    if(extras != null && extras.containsKey("shellRefresh")) {
	    	refreshRequested = extras.getBoolean("shellRefresh", false);
	    }
	    
	    prefs = ShellUtils.getShellSharedPreferences(this, PREFS_NAME, 0);
	    
        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.addTextChangedListener(this);
	    
	    emptyTv = (TextView) findViewById(android.R.id.empty);
	    lv = (PullToRefreshListView) findViewById(R.id.showsList);
	    lv.setOnItemClickListener(this);
	    lv.setOnRefreshListener(this);
	    lv.setOnItemLongClickListener(this);
	    // Blocks scrolling while the refresh header is shown, and only the pull-down-from-top
	    // gesture starts a refresh.
	    lv.setScrollingWhileRefreshingEnabled(false);
	    lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}
	
	private String getSearchText() {
		return etSearchText.getText().toString();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// No shell data means nothing has been downloaded yet, so the first sync needs a
		// connection; without one, the dialog's OK button closes the activity.
		if (ShellUtils.getShellData(this) == null) {
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				
				public void onConnectionDetermined(boolean hasConnection,
						boolean hasException) {
					if (!hasConnection || hasException) {
						AlertDialog.Builder b = new AlertDialog.Builder(Shell.this);
						
						b.setTitle("Internet is required to initialize this app");
						b.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again.");
						b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						
						b.show();
						
					}
					else {
						refreshInProgress = true;
						lv.setRefreshing();
						// The true argument marks this refresh as the first sync, unlike the later
						// calls, which pass false.
						ShellUtils.refreshShell(Shell.this, Shell.this, true, getSearchText());
					}
				}
			});
		}
		else if (!refreshInProgress && (!prefs.contains("lastSync") || hoursSinceLastSync(prefs.getLong("lastSync", 0)) > refreshIntervalHours)) {
			// Builds the list from local data first so cached shows appear at once. The network
			// refresh starts only after that and only if a connection is found, and a missing
			// connection is ignored here.
			ShellUtils.updateAdapter(this, true, getSearchText(), new ShellUtils.UpdateAdapterDelegate() {
				
				public void adapterUpdateComplete(
						SimpleSectionAdapter<FMShow> adapter) {
					sectionAdapter = adapter;
					updateUI();
					ConnectivityCheck.isConnected(Shell.this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			        	public void onConnectionDetermined(boolean hasConnection, boolean hasException) {
			        		if (hasConnection && !hasException) {
			        			refreshInProgress = true;
			        			lv.setRefreshing();
			        			ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
			        		}
			        	}
			        });
				}
			});
			
		}
		else if (!refreshInProgress && refreshRequested) {
			ShellUtils.updateAdapter(this, true, getSearchText(), new ShellUtils.UpdateAdapterDelegate() {
				
				public void adapterUpdateComplete(
						SimpleSectionAdapter<FMShow> adapter) {
					sectionAdapter = adapter;
					updateUI();
					ConnectivityCheck.isConnected(Shell.this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			        	public void onConnectionDetermined(boolean hasConnection, boolean hasException) {
			        		if (hasConnection && !hasException) {
			        			refreshRequested = false;
			        			refreshInProgress = true;
			        			lv.setRefreshing();
			        			ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
			        		}
			        	}
			        });
				}
			});
		}
		else if (!refreshInProgress) {
			// A refresh is not due, so only the local list is rebuilt. The result comes back
			// through this activity's adapterUpdateComplete.
			ShellUtils.updateAdapter(this, true, getSearchText(), this);
		}
		refreshRequested = false;
	}

	/**
	 * The list position is one higher than the section adapter's index, so position 1 opens
	 * adapter item 0.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int posn, long id) {
		FMShow show = (FMShow) sectionAdapter.getItem(posn - 1);
		openDetailPage(show.abbreviation);
	}
	
	private void openDetailPage(String abbreviation) {
		Intent i = new Intent(this, ShowDetail.class);
		i.putExtra("abbreviation", abbreviation);
		startActivity(i);
	}
	
	/**
	 * Called after every adapter change, so the empty-list message and the search bar are
	 * recomputed each time.
	 */
	private void updateUI() {
		JSONObject data = ShellUtils.getShellData(this);
		
		// The first "%@" is replaced with the shell name, or with nothing when there is no name.
		// Missing shell data also gives an empty name.
		emptyTv.setText(ShellUtils.localizeString(this, "noShowsMessage", "Thank you for downloading the %@ app. Our next show will be loaded into the app shortly, so please check back soon!").replaceFirst("%@", data != null ? data.optString("name", "") : ""));
		
		allShows = ShellUtils.getAllShows(this);
		
		// When the settings object is missing, the search bar's visibility is left as it was.
		// Otherwise it shows only with at least minShowsToDisplaySearchBar shows and the
		// "showSearchBar" setting on, so 9 shows keep it hidden even when the setting is on.
		if (data != null && data.has("settings") && data.optJSONObject("settings") != null) {
			JSONObject settings = data.optJSONObject("settings");
			if (allShows.size() >= minShowsToDisplaySearchBar && settings.optBoolean("showSearchBar", false)) {
				etSearchText.setVisibility(View.VISIBLE);
				etSearchText.setHint(ShellUtils.localizeString(this, "Search"));
			} else {
				etSearchText.setVisibility(View.GONE);
			}
		}
		
		lv.setAdapter(sectionAdapter);
	}

	/**
	 * Called by ShellUtils when a refresh ends, whether it succeeded or not. It always stops the
	 * spinner, installs the returned adapter, redraws and runs the version check.
	 */
	public void syncComplete(boolean firstSync, boolean success, SimpleSectionAdapter<FMShow> adapter) {
		this.refreshInProgress = false;
		
		// Only a successful sync stamps "lastSync", so a failed one leaves the old time and
		// onStart tries again next time.
		if(success) {
			Calendar c = Calendar.getInstance();
			SharedPreferences.Editor e = ShellUtils.getSharedPreferences(this, PREFS_NAME, 0).edit();
			e.putLong("lastSync", c.getTimeInMillis());
			e.commit();
		}
		sectionAdapter = adapter;
		lv.onRefreshComplete();
		updateUI();
		doVersionCheck();
	}
	
    /**
     * An update that is required gets a dialog with only Download and no cancel. An update that is
     * only available also offers Not Now. Both dialogs ignore the back button.
     */
    private void doVersionCheck() {
        if (ShellUtils.isUpdateAvailable(this)) {
            if (ShellUtils.isUpdateRequired(this)) {
                // create the 'update required alert' dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(this,
                        "updateRequiredTitle", "An update is required"));
                builder.setMessage(SyncEngine.localizeString(this,
                        "updateRequiredMessage",
                        "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(
                        SyncEngine.localizeString(this, "Download"),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // With store access the store is searched by this app's package
                                // name. Otherwise a web page built from the show abbreviation is
                                // opened.
                                if (SyncEngine.checkIfMarketAccess(Shell.this)) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://market.android.com/search?q=pname:"
                                                    + getPackageName()));
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://m.showguide.example/"
                                                    + SyncEngine.abbreviation(Shell.this)
                                                    + "/android"));
                                    startActivity(i);
                                }

                            }
                        });
                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();

            } else {
                // create the 'update available' dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SyncEngine.localizeString(this,
                        "updatedAvailableTitle", "An update is available"));
                builder.setMessage(SyncEngine.localizeString(this,
                        "updateAvailableMessage",
                        "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(
                        SyncEngine.localizeString(this, "Download"),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                if (SyncEngine.checkIfMarketAccess(Shell.this)) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://market.android.com/search?q=pname:"
                                                    + getPackageName()));
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://m.showguide.example/"
                                                    + SyncEngine.abbreviation(Shell.this)
                                                    + "/android"));
                                    startActivity(i);
                                }
                            }
                        });

                builder.setNegativeButton(
                        SyncEngine.localizeString(this, "Not Now"),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();
            }

        }
    }
	
	/**
	 * Measures elapsed time from the stored "lastSync" value, not from the argument, and truncates
	 * it to whole hours. For example, 7,140,000 ms (1 h 59 min) gives 1, which does not exceed the
	 * one-hour interval, while 7,200,000 ms gives 2.
	 */
	private long hoursSinceLastSync(long lastSync) {
		Calendar c = Calendar.getInstance();
		long difference = c.getTimeInMillis() - prefs.getLong("lastSync", 0);
		return difference/(1000*3600);
	}

	/**
	 * Called when the user pulls down the list. Without a connection the spinner is stopped at
	 * once so the list does not stay in its refreshing state.
	 */
	public void onRefresh(PullToRefreshBase refreshView) {
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
        	public void onConnectionDetermined(boolean hasConnection, boolean hasException) {
        		if (hasConnection && !hasException) {
        			refreshInProgress = true;
        			ShellUtils.refreshShell(Shell.this, Shell.this, false, getSearchText());
        		} else {
        			lv.onRefreshComplete();
        		}
        	}
        });
	}

	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * Each edit of the search box rebuilds the list filtered by the new text. The result arrives
     * through adapterUpdateComplete.
     */
    public void afterTextChanged(Editable editable) {
        ShellUtils.updateAdapter(this, true, getSearchText(), this);
    }

	/**
	 * Uses the same one-off position mapping as onItemClick. Uninstall is offered only for
	 * installed shows and asks for confirmation first. Returning true marks the long press as
	 * handled.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int posn, long id) {
		final FMShow show = (FMShow) sectionAdapter.getItem(posn - 1);
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(show.name);
		b.setPositiveButton(ShellUtils.localizeString(this, "Open"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialogInterface, int i) {
				openDetailPage(show.abbreviation);
			}
		});
		
		if (ShellUtils.isShowInstalled(this, show)) {
			b.setNeutralButton(ShellUtils.localizeString(this, "Uninstall"), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialogInterface, int i) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Shell.this);
					builder.setTitle(show.name);
					builder.setMessage(ShellUtils.localizeString(Shell.this, "Are you sure you want to uninstall") + " " + show.name);
					
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean uninstalled = ShellUtils.uninstallShow(Shell.this, show.abbreviation);
							if (uninstalled) {
								// The list is rebuilt only when the uninstall reports success, so the
								// show moves out of the installed section.
								ShellUtils.updateAdapter(Shell.this, true, getSearchText(), Shell.this);
							}
						}
					});
					builder.setNegativeButton(ShellUtils.localizeString(Shell.this, "No"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.show();
				}
			});
		}
		
		b.show();
		
		return true;
	}

	/**
	 * Shared callback for the plain rebuilds started from onStart, the search box and a successful
	 * uninstall.
	 */
	public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {
		sectionAdapter = adapter;
		updateUI();
	}
}
