/*
 * Shows one guided tour and steps through its stops inside a single Activity. showTour and
 * onGuidedTourStopSelected each replace the whole content view, and currentStop records which page
 * is up, so every later callback (progress ticks, billing answers, download notices, Back and
 * Next) checks it before touching views. At most one MediaPlayer exists at a time, and every page
 * change or new load goes through stopPlayback first. Billing starts in onCreate only for premium
 * tours; its inventory answer or a finished purchase redraws the tour page, and ownership is
 * checked again on each stop tap.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.billing.IabHelper;
import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One guided tour, picked by the "tourId" extra (guidedTours serverId): its picture, description
 * and stops, and the download of its audio files. A stop opens in this screen (guided_tour_stop):
 * pictures and texts of its assets and a player for its audio; back returns to the tour.
 *
 * A premium tour (one with a product id) is an in-app purchase: until it is owned its stops stay
 * closed and a purchase button is shown. Ownership is what the billing service reports
 * (GuidedToursHelper's owned skus) or a purchase recorded by GuidedToursHelper.markTourPurchased.
 */
public class GuidedTourDetail extends TimedActivity implements GuidedToursHelper.GuidedTourListListener,
		GuidedToursHelper.AudioListener, ImageCaching.Delegate, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Request code handed to launchPurchaseFlow; onActivityResult offers every result to billing
	 * first, which picks out this code.
	 */
	private static final int PURCHASE_REQUEST = 10001;
	/** Rewind and fast forward jump this far. */
	private static final int SKIP_MS = 15000;
	/**
	 * progressUpdater posts itself again at this interval only while the player is playing, so the
	 * time labels refresh twice a second during playback and not at all otherwise.
	 */
	private static final int PROGRESS_INTERVAL_MS = 500;

	/**
	 * Set by onGuidedTourSelected from onCreate; the rest of the class assumes it is non-null,
	 * which holds because onCreate finishes before this point when the tour id is missing or
	 * unknown.
	 */
	private GuidedTour tour;
	/** The stop on screen, or -1 while the tour itself is shown. */
	private int currentStop = -1;
	/**
	 * Null until startBilling runs; onDestroy disposes and clears it, and the setup callback
	 * checks for null in case that happened before setup finished.
	 */
	private IabHelper billing;
	/** The tour page's audio download views (list header views, so they are kept here). */
	private TextView audioCount;
	private Button audioDownload;

	/**
	 * Released and set to null by stopPlayback, so a non-null player always belongs to the stop on
	 * screen.
	 */
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next stopPlayback; the controls and updateAudioProgress
	 * ignore the player outside that window, because duration, position and seeking are not usable
	 * before preparation.
	 */
	private boolean playerPrepared;
	/**
	 * Created with the Activity on the main thread, so progressUpdater runs there and may touch
	 * views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started by the play button. It is also removed on completion, in onPause and in
	 * stopPlayback, so no tick outlives a paused or released player.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			updateAudioProgress();
			if (player != null && player.isPlaying()) {
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no id or no matching guidedTours row the Activity finishes and returns before
		// anything is drawn, so tour is never null afterwards.
		String tourId = getIntent().getStringExtra("tourId");
		if (tourId == null || !FMDatabase.queryHasResults(this, "SELECT rowid FROM guidedTours WHERE serverId = ?", new String[] { tourId })) {
			finish();
			return;
		}
		setTimedAction("Guided Tour");
		setTimedId(tourId);
		// The tour page is drawn before billing starts, so it shows at once with whatever
		// ownership and price are known; the inventory answer redraws it later.
		onGuidedTourSelected(tourId);
		if (tour.isPremium()) {
			startBilling();
		}
	}

	@Override
	public void onGuidedTourSelected(String serverId) {
		tour = GuidedToursHelper.getGuidedTour(this, serverId);
		showTour();
	}

	/**
	 * Owned when the tour reports it from the billing data, or when the tour prefs hold true under
	 * its product id; a tour with no product id counts as owned only through tour.isTourOwned().
	 */
	private boolean isTourOwned() {
		return tour.isTourOwned() || (tour.productId != null && GuidedToursHelper.getGuidedTourPrefs(this).getBoolean(tour.productId, false));
	}

	/**
	 * The tour page: header (picture, description, purchase, audio download) above the stops.
	 */
	private void showTour() {
		// Audio stops and currentStop becomes -1 before the views are replaced, so late prepare,
		// progress or download callbacks see the tour page state and leave the stop's views alone.
		stopPlayback();
		currentStop = -1;
		// setContentView throws away the previous page, so the header and the audioCount and
		// audioDownload fields are rebuilt on every call.
		setContentView(R.layout.guided_tour_detail);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(tour.name);

		View header = LayoutInflater.from(this).inflate(R.layout.guided_tour_detail_header, null);
		Bitmap image = tour.getTourImage(this);
		ImageView tourImage = (ImageView) header.findViewById(R.id.tourImage);
		if (image != null) {
			// Marks the bitmap's density so the ImageView scales it against the screen density
			// instead of drawing it at raw pixel size.
			image.setDensity(72);
			tourImage.setImageBitmap(image);
		} else {
			tourImage.setVisibility(View.GONE);
		}
		TextView description = (TextView) header.findViewById(R.id.tourDescription);
		description.setText(tour.description != null ? tour.description : "");

		boolean owned = isTourOwned();
		Button purchaseButton = (Button) header.findViewById(R.id.purchaseButton);
		// Clears buttons left from earlier pages so a late price answer only updates this page's
		// button, which is queued just below when its price is not yet known.
		GuidedToursHelper.clearPriceWaitingList();
		if (tour.isPremium() && !owned) {
			String price = tour.getPrice();
			// A known price gives e.g. "Purchase Tour 1,99 €"; without one the label has no price
			// until the waiting list fills it in.
			purchaseButton.setText(SyncEngine.localizeString(this, "Purchase Tour") + (price != null ? " " + price : ""));
			if (price == null) {
				GuidedToursHelper.addToPriceWaitingList(tour.productId, purchaseButton);
			}
			purchaseButton.setVisibility(View.VISIBLE);
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					purchaseTour();
				}
			});
		} else {
			purchaseButton.setVisibility(View.GONE);
		}

		View audioLayout = header.findViewById(R.id.tourAudioLayout);
		// The download section shows only for owned tours with at least one audio file.
		audioLayout.setVisibility(owned && tour.getAudioFileCount() > 0 ? View.VISIBLE : View.GONE);
		audioCount = (TextView) header.findViewById(R.id.tourAudio1);
		audioDownload = (Button) header.findViewById(R.id.tourAudio2);
		audioDownload.setText(SyncEngine.localizeString(this, "Download Audio"));
		audioDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The shared flag is set before the download starts so that
				// updateAudioDownloadState hides the button while files arrive; it is cleared
				// again once every file is cached.
				GuidedToursHelper.downloadAllFilesStarted = true;
				tour.cacheAudioFiles(GuidedTourDetail.this, GuidedTourDetail.this);
				updateAudioDownloadState();
			}
		});

		ListView list = (ListView) findViewById(android.R.id.list);
		// The header is added as not selectable, so taps on it do not arrive as item clicks; its
		// buttons handle their own taps.
		list.addHeaderView(header, null, false);
		list.setAdapter(new StopAdapter(this, tour.getTourStops(this)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header row: with one header, position 1 is stop 0 and
				// position 3 is stop 2.
				int stopNum = position - ((ListView) parent).getHeaderViewsCount();
				// Ownership is read at tap time rather than when the page was drawn, so a purchase
				// recorded since then opens the stops.
				if (!isTourOwned()) {
					Toast.makeText(GuidedTourDetail.this, SyncEngine.localizeString(GuidedTourDetail.this, "tourNotPurchased", "Purchase this tour to open its stops."), Toast.LENGTH_LONG).show();
				} else if (stopNum >= 0) {
					onGuidedTourStopSelected(tour.serverId, stopNum);
				}
			}
		});
		// Fills the count once the header views exist.
		updateAudioDownloadState();
	}

	/**
	 * "n of m audio files downloaded"; the download button shows while some are missing and no
	 * download runs.
	 */
	private void updateAudioDownloadState() {
		// Download notices may arrive at any time; while a stop is shown the header views belong
		// to a discarded layout, and before the first tour page they do not exist.
		if (currentStop >= 0 || audioCount == null) {
			return;
		}
		int total = tour.getAudioFileCount();
		int cached = tour.getCachedAudioFileCount(this);
		// The two placeholders are replaced in order, first by cached and then by total: 3 of 5
		// files cached gives "3 of 5 audio files downloaded".
		audioCount.setText(SyncEngine.localizeString(this, "%@ of %@ audio files downloaded")
				.replaceFirst("%@", Integer.toString(cached)).replaceFirst("%@", Integer.toString(total)));
		// Covers a finished download and a tour with no audio at all (0 of 0), so the flag never
		// stays set once nothing is missing.
		if (cached >= total) {
			GuidedToursHelper.downloadAllFilesStarted = false;
		}
		// With 3 of 5 cached the button shows only when no download runs; with 5 of 5 it is always
		// hidden.
		audioDownload.setVisibility(cached < total && !GuidedToursHelper.downloadAllFilesStarted ? View.VISIBLE : View.GONE);
	}

	/** Called on the download thread as each audio file is saved. */
	public void imageCached(String url) {
		// Hands the update to the main thread, because only it may change views.
		runOnUiThread(new Runnable() {
			public void run() {
				updateAudioDownloadState();
			}
		});
	}

	@Override
	public void onGuidedTourStopSelected(String serverId, int stopNum) {
		ArrayList<GuidedTourStop> stops = tour.getTourStops(this);
		// Rejects positions outside the list, including Next from the last stop.
		if (stopNum < 0 || stopNum >= stops.size()) {
			return;
		}
		// The previous stop's player is released before the new stop's views replace the old ones.
		stopPlayback();
		currentStop = stopNum;
		final GuidedTourStop stop = stops.get(stopNum);
		setContentView(R.layout.guided_tour_stop);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(stop.name != null ? stop.name : tour.name);
		actionBar.setOnItemPressedListener(this);
		// Next is added only when a later stop exists, so on any stop it is right button 0, the
		// index onItemPressed listens for.
		if (stopNum < stops.size() - 1) {
			actionBar.addRightButton(SyncEngine.localizeString(this, "Next"));
		}

		((TextView) findViewById(R.id.title)).setText((stopNum + 1) + ". " + (stop.name != null ? stop.name : ""));
		TextView location = (TextView) findViewById(R.id.location);
		String where = stopLocation(stop);
		location.setText(where);
		// An empty location takes no space on the page.
		location.setVisibility(where.length() > 0 ? View.VISIBLE : View.GONE);
		// The location opens the exhibitor only when the stop has one; a booth alone is not
		// tappable.
		if (stop.hasExhibitor()) {
			location.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openExhibitor(stop.exhibitorId);
				}
			});
		}
		TextView description = (TextView) findViewById(R.id.description);
		description.setText(stop.description != null ? stop.description : "");

		LinearLayout assets = (LinearLayout) findViewById(R.id.content_layout);
		String audioUrl = null;
		// Assets are laid out in order, each with its picture and then its text; the first asset
		// that has an audio file supplies the stop's audio, and audio on later assets is ignored.
		for (GuidedTourStopAsset asset : stop.getTourStopAssets(this)) {
			if (asset.imageURL != null && asset.imageURL.length() > 0) {
				ImageView picture = new ImageView(this);
				picture.setAdjustViewBounds(true);
				picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
				picture.setPadding(0, 8, 0, 0);
				Bitmap bitmap = ImageCaching.imageForURL(this, asset.imageURL, false);
				// When imageForURL returns no bitmap the picture is skipped, so no empty view
				// takes space.
				if (bitmap != null) {
					picture.setImageBitmap(bitmap);
					assets.addView(picture);
				}
			}
			if (asset.description != null && asset.description.length() > 0) {
				TextView text = new TextView(this);
				text.setText(asset.description);
				text.setTextColor(0xFF444444);
				text.setPadding(0, 8, 0, 0);
				assets.addView(text);
			}
			if (audioUrl == null && asset.hasAudioFile()) {
				audioUrl = asset.audioURL;
			}
		}

		View audioLayout = findViewById(R.id.audio_layout);
		if (audioUrl != null) {
			audioLayout.setVisibility(View.VISIBLE);
			// Controls are wired before the file loads; loadAudioFile then disables play until the
			// player is prepared.
			loadAudioControls();
			loadAudioFile(audioUrl);
		} else {
			audioLayout.setVisibility(View.GONE);
		}
	}

	/** The stop's exhibitor and booth, e.g. "Acme Corp - Booth 12"; empty when it has neither. */
	private String stopLocation(GuidedTourStop stop) {
		// An exhibitor alone gives its name; a booth alone gives "Booth 12" with no separator,
		// because the builder is still empty when the booth is appended.
		StringBuilder where = new StringBuilder();
		if (stop.hasExhibitor()) {
			where.append(stop.getExhibitorName(this));
		}
		if (stop.hasBooth() && stop.getBoothName(this) != null) {
			if (where.length() > 0) {
				where.append(" - ");
			}
			where.append(SyncEngine.localizeString(this, "Booth")).append(' ').append(stop.getBoothName(this));
		}
		return where.toString();
	}

	private void openExhibitor(String exhibitorServerId) {
		// Maps the exhibitor's server id to its local rowid, which ExhibitorDetail receives as
		// "id"; when no row matches nothing opens. The cursor is closed either way.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
		if (c.moveToFirst()) {
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", c.getLong(0));
			startActivity(i);
		}
		c.close();
	}

	/**
	 * Index 0 on a stop is "Next".
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// On stop n, Next opens stop n + 1; on the tour page currentStop is -1 and presses are
		// ignored.
		if (currentStop >= 0 && index == 0) {
			onGuidedTourStopSelected(tour.serverId, currentStop + 1);
		}
	}

	/**
	 * Prepares the stop's audio: the downloaded copy when there is one, else streamed from its URL.
	 */
	@Override
	public void loadAudioFile(String url) {
		// Loading state: message shown, seek bar hidden and play disabled until onPrepared
		// reverses all three.
		stopPlayback();
		findViewById(R.id.loadingAudioTv).setVisibility(View.VISIBLE);
		findViewById(R.id.seekLayout).setVisibility(View.GONE);
		findViewById(R.id.playButton).setEnabled(false);
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A null local URL means no cached copy, so the player streams from the remote URL.
			Uri local = ImageCaching.localURLForURL(this, url, false);
			if (local == null) {
				player.setDataSource(url);
			} else if (local.toString().startsWith("file:///android_asset/")) {
				AssetFileDescriptor afd = getAssets().openFd(local.getPath().substring("/android_asset/".length()));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(local.getPath());
			}
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// A callback from a player that stopPlayback has since replaced is dropped, so
					// it cannot enable controls for another stop.
					if (mp != player) {
						return;
					}
					playerPrepared = true;
					findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
					findViewById(R.id.seekLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.playButton).setEnabled(true);
					((SeekBar) findViewById(R.id.seekBar1)).setMax(mp.getDuration());
					updateAudioProgress();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// At the end the ticks stop and one last update shows the final position and
					// the Play label.
					handler.removeCallbacks(progressUpdater);
					updateAudioProgress();
				}
			});
			// Asynchronous preparation keeps a stream from blocking the main thread; onPrepared
			// runs later.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
			((TextView) findViewById(R.id.loadingAudioTv)).setText(SyncEngine.localizeString(this, "audioUnavailable", "The audio for this stop is not available."));
		}
	}

	@Override
	public void loadAudioControls() {
		((TextView) findViewById(R.id.loadingAudioTv)).setText(SyncEngine.localizeString(this, "Loading audio..."));
		final Button play = (Button) findViewById(R.id.playButton);
		play.setText(SyncEngine.localizeString(this, "Play"));
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps before preparation finishes do nothing.
				if (player == null || !playerPrepared) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
					// Starting playback restarts the ticks; pausing lets them stop on their own at
					// the next tick.
					handler.post(progressUpdater);
				}
				updateAudioProgress();
			}
		});
		Button rewind = (Button) findViewById(R.id.rewindButton);
		rewind.setText("<<");
		rewind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				skip(-SKIP_MS);
			}
		});
		Button fastForward = (Button) findViewById(R.id.fastForwardButton);
		fastForward.setText(">>");
		fastForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				skip(SKIP_MS);
			}
		});
		((SeekBar) findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the setProgress calls in updateAudioProgress arrive with
				// fromUser false, so they do not seek again.
				if (fromUser && player != null && playerPrepared) {
					player.seekTo(progress);
					updateAudioProgress();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void skip(int ms) {
		if (player != null && playerPrepared) {
			// The target is clamped to the track: rewinding at 10 s goes to 0, and fast forward at
			// 50 s of a 60 s track goes to 60 s.
			int position = Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + ms));
			player.seekTo(position);
			updateAudioProgress();
		}
	}

	/** Elapsed time on the left, time left on the right, the seek bar and the play/pause label. */
	private void updateAudioProgress() {
		// Nothing to show after stopPlayback, before preparation, or while the tour page is up.
		if (player == null || !playerPrepared || currentStop < 0) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		((SeekBar) findViewById(R.id.seekBar1)).setProgress(position);
		((TextView) findViewById(R.id.tvLeft)).setText(formatTime(position));
		((TextView) findViewById(R.id.tvRight)).setText("-" + formatTime(Math.max(0, duration - position)));
		((Button) findViewById(R.id.playButton)).setText(SyncEngine.localizeString(this, player.isPlaying() ? "Pause" : "Play"));
	}

	private static String formatTime(int ms) {
		// 75,500 ms gives 75 s, shown as "1:15"; 65 s shows as "1:05" because seconds below 10 get
		// a leading zero.
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	@Override
	public void stopPlayback() {
		// Pending ticks are removed before release so none runs against a released player.
		handler.removeCallbacks(progressUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		playerPrepared = false;
	}

	/**
	 * Asks the billing service which tours are owned and what they cost; the tour page then shows
	 * the answer.
	 */
	private void startBilling() {
		// Setup is asynchronous; the inventory query below can only start once it reports success.
		billing = new IabHelper(this);
		billing.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabHelper.IabResult result) {
				if (result.isFailure() || billing == null) {
					return;
				}
				// Asks about every tour's product, not just this one, so the shared owned list and
				// price map cover all tours.
				final ArrayList<String> skus = GuidedToursHelper.getAllSkus(GuidedTourDetail.this);
				billing.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabHelper.IabResult result, IabHelper.Inventory inventory) {
						// A failed query, or one answered after the Activity started finishing,
						// changes nothing.
						if (result.isFailure() || isFinishing()) {
							return;
						}
						List<String> owned = new ArrayList<String>();
						HashMap<String, String> prices = new HashMap<String, String>();
						for (String sku : skus) {
							// A product counts as owned when the inventory holds a purchase of it;
							// a price is recorded only for products whose details include one.
							if (inventory.hasPurchase(sku)) {
								owned.add(sku);
							}
							IabHelper.SkuDetails details = inventory.getSkuDetails(sku);
							if (details != null && details.getPrice() != null) {
								prices.put(sku, details.getPrice());
							}
						}
						// Replaces the shared owned list with exactly what the billing service
						// reported.
						GuidedToursHelper.setOwnedSkus(owned);
						GuidedToursHelper.setPriceMap(GuidedTourDetail.this, prices);
						// Only the tour page is redrawn; a stop on screen stays, and returning to
						// the tour draws the new state.
						if (currentStop < 0) {
							showTour();
						}
					}
				});
			}
		});
	}

	private void purchaseTour() {
		// Creates billing when the tour was not premium at onCreate or billing was disposed.
		if (billing == null) {
			startBilling();
		}
		billing.launchPurchaseFlow(this, tour.productId, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase) {
				// Success counts only when the purchased product is this tour's product id.
				if (result.isSuccess() && purchase != null && tour.productId.equals(purchase.getSku())) {
					// Besides the recorded purchase, the product is appended to a copy of the
					// shared owned list, so isTourOwned agrees without a new inventory query.
					GuidedToursHelper.markTourPurchased(GuidedTourDetail.this, tour);
					List<String> owned = new ArrayList<String>();
					// The shared list is null until an inventory answer or an earlier purchase has
					// set it.
					if (GuidedToursHelper.getOwnedSkus() != null) {
						owned.addAll(GuidedToursHelper.getOwnedSkus());
					}
					owned.add(purchase.getSku());
					GuidedToursHelper.setOwnedSkus(owned);
					UserDatabase.logAction(GuidedTourDetail.this, "Purchased Guided Tour", tour.serverId);
					if (currentStop < 0) {
						showTour();
					}
				} else {
					// The failure toast adds the billing result's message in parentheses.
					Toast.makeText(GuidedTourDetail.this, SyncEngine.localizeString(GuidedTourDetail.this, "purchaseFailed", "The purchase could not be completed.") + " (" + result.getMessage() + ")", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the first look at every result; anything it does not handle goes to the
		// default handling.
		if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back on a stop returns to the tour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event of a Back press counts, so holding the key does not act
		// again; on the tour page Back keeps its default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && currentStop >= 0) {
			showTour();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Playback is paused, not released, so the player stays prepared and play resumes from the
		// same position.
		if (player != null && playerPrepared && player.isPlaying()) {
			player.pause();
			handler.removeCallbacks(progressUpdater);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopPlayback();
		// Removes this Activity as an ImageCaching delegate so no download notice reaches a
		// destroyed screen.
		ImageCaching.removeDelegate(this);
		if (billing != null) {
			billing.dispose();
			billing = null;
		}
		super.onDestroy();
	}

	/**
	 * Feeds the tour page's list of stops; item ids are positions, and the click listener works
	 * from position minus header count instead.
	 */
	private static class StopAdapter extends BaseAdapter {
		private final Context ctx;
		private final ArrayList<GuidedTourStop> stops;

		StopAdapter(Context ctx, ArrayList<GuidedTourStop> stops) {
			this.ctx = ctx;
			this.stops = stops;
		}

		public int getCount() {
			return stops.size();
		}

		public Object getItem(int position) {
			return stops.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are reused by the list, so every field below is set on every call.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
			}
			GuidedTourStop stop = stops.get(position);
			TextView title = (TextView) view.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
			// Numbering starts at 1, as on the stop page.
			title.setText((position + 1) + ". " + (stop.name != null ? stop.name : ""));
			String exhibitor = stop.hasExhibitor() ? stop.getExhibitorName(ctx) : "";
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
			// With an exhibitor the caption shows and the title's centring rule is removed (a
			// value of 0 clears it); without one the caption hides and the title is centred. Both
			// branches set the rule because a reused row may carry either.
			if (exhibitor.length() > 0) {
				caption.setText(exhibitor);
				caption.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			} else {
				caption.setVisibility(View.GONE);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			title.setLayoutParams(params);
			return view;
		}
	}
}
