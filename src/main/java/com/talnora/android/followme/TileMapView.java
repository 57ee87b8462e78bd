package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The zoomable floor plan of one place (TileMap). Map coordinates are booth coordinates less the
 * place offset; the background image lies at the origin, backgroundImageScale pixels to a unit.
 * Booths are drawn over it, tinted for the exhibitor filter, bookmarks, visits, the selected
 * exhibitor and the route ends, then the route, the "you are here" booth and the user's
 * position (from MapsLocationProvider, or from Wi-Fi through TileMap). A tap selects a booth (or
 * opens its exhibitor when click-through is allowed); with routing on, a long press sets the
 * start or the destination and finds the route (FMDatabaseConveniences.GetRouteTask).
 */
public class TileMapView extends View {
	static final int DEFAULT_BOOTH_COLOR = 0xFFF0F0F0;
	static final int FILTER_COLOR = 0xFF3388CC;
	static final int VISITED_COLOR = 0xFF66BB66;
	static final int BOOKMARK_COLOR = 0xFFFFCC00;
	static final int SELECTED_EXHIBITOR_COLOR = 0xFFFF9900;
	static final int START_COLOR = 0xFF33AA33;
	static final int DESTINATION_COLOR = 0xFFDD3333;
	static final int LOCATION_COLOR = 0xFF2266EE;
	/** How far in the view zooms beyond showing the whole place. */
	static final float MAX_ZOOM = 10;
	/** Zoom, relative to the whole place, at which the map opens on a booth. */
	static final float FOCUS_ZOOM = 3;

	// Wi-Fi position (map coordinates); a certainty of 0 hides it.
	public float currentLocationX;
	public float currentLocationY;
	public float currentLocationCertainty;

	public boolean singleBoothSelectionMode;
	public boolean showYouAreHere;
	public boolean clickThroughAllowed;
	/**
	 * Set when a start booth is picked by tap or long press; cleared only by clearSelectedBooths.
	 */
	public boolean anyBoothSelected;

	public MapRoute route;
	public MapLocation currentMapLocation;

	Place place;
	/**
	 * booths and boothPaths are parallel: boothPaths[i] outlines booths[i]. Later booths are drawn
	 * over earlier ones and win taps.
	 */
	Booth[] booths = new Booth[0];
	Path[] boothPaths = new Path[0];
	Booth initialBooth;
	Booth destinationBooth;
	String selectedExhibitorServerId;
	String fromExitPointId;
	boolean routingEnabled;
	HashSet<String> filteredExhibitors = new HashSet<String>();
	HashSet<String> bookmarkedExhibitors = new HashSet<String>();
	HashSet<String> visitedExhibitors = new HashSet<String>();

	/** Booth fill colours with their tints; null until drawn after clearCache. */
	int[] boothColors;

	Bitmap background;
	/**
	 * The map extent, in map coordinates; a unit square until updateContent sets it.
	 */
	RectF content = new RectF(0, 0, 1, 1);
	Matrix matrix = new Matrix();
	Matrix inverse = new Matrix();
	/**
	 * Stays false until a first view was set with real content, so until then size and content
	 * changes position afresh.
	 */
	boolean positioned = false;
	float density;

	GestureDetector gestures;
	ScaleGestureDetector scaleGestures;
	Paint fillPaint, strokePaint, textPaint, routePaint, markerPaint, bitmapPaint;

	/**
	 * Kept in a field so onDetachedFromWindow can remove this same instance.
	 */
	ImageCaching.Delegate backgroundDelegate = new ImageCaching.Delegate() {
		@Override
		public void imageCached(String url) {
			// Called on the download thread, so the decoding stays off the UI thread.
			showBackground(ImageCaching.imageForURL(getContext(), url, false));
		}
	};

	public TileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFF666666);
		// Width 0 is a hairline: one pixel at any zoom.
		strokePaint.setStrokeWidth(0);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeWidth(4 * density);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setStrokeJoin(Paint.Join.ROUND);
		routePaint.setColor(0xCC2266EE);
		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scrolls, taps and long
				// presses.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the previous point minus the current one, so the map moves
				// by their negation to follow the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				constrain();
				invalidate();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy(2, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Booth booth = boothAt(e.getX(), e.getY());
				if (booth != null) {
					boothTapped(booth);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Booth booth = boothAt(e.getX(), e.getY());
				if (booth != null && routingEnabled) {
					boothLongPressed(booth);
				}
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * Reads the place's booths, with the serverIds of their exhibitors, and starts loading its
	 * background image. The booths and exhibitor set beforehand are kept.
	 */
	public void loadPlace(Place place) {
		this.place = place;
		Context ctx = getContext();
		booths = Booth.getBoothsMatching(ctx, "WHERE placeId = ?", new String[] { Long.toString(place.id) });
		HashMap<Long, Booth> byRowid = new HashMap<Long, Booth>();
		for (Booth booth : booths) {
			// exhibitorIds holds serverIds: the primary exhibitor plus every linked one. The set
			// collapses duplicates.
			booth.exhibitorIds = new HashSet<String>();
			if (booth.primaryExhibitorId != null) {
				booth.exhibitorIds.add(booth.primaryExhibitorId);
			}
			byRowid.put(booth.rowid, booth);
		}
		// The join on booths limits the links to this place. Rows whose booth is not in byRowid,
		// or with no serverId, are skipped.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothExhibitors.boothId, exhibitors.serverId FROM boothExhibitors INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE booths.placeId = ?", new String[] { Long.toString(place.id) });
		while (c.moveToNext()) {
			Booth booth = byRowid.get(c.getLong(0));
			if (booth != null && !c.isNull(1)) {
				booth.exhibitorIds.add(c.getString(1));
			}
		}
		c.close();

		// Outlines are built once per place, after place is set, because they subtract its offset.
		boothPaths = new Path[booths.length];
		for (int i = 0; i < booths.length; i++) {
			boothPaths[i] = pathForBooth(booths[i]);
		}
		// The paths must exist first, for the booth bounds fallback in updateContent.
		updateContent();
		loadBackground();

		// Arriving at this place part way along a route (from an exit point of another place):
		// the route goes on from that point to the destination.
		if (fromExitPointId != null && destinationBooth != null && route == null) {
			RoutePoint exit = RoutePoint.getRoutePointsMatching(ctx, "WHERE serverId = ?", new String[] { fromExitPointId }).get(fromExitPointId);
			if (exit != null) {
				// A booth of zero size at the exit point, so its centre is that point.
				Booth start = new Booth();
				start.boundsX = exit.coordinateX;
				start.boundsY = exit.coordinateY;
				start.placeServerId = exit.placeServerId;
				new FMDatabaseConveniences.GetRouteTask(this, true).execute(new Booth[] { start, destinationBooth });
			}
		}
		// Recolours for the booths just loaded.
		clearCache();
	}

	private void loadBackground() {
		final String url = place.backgroundImageURL;
		if (url == null || url.length() == 0) {
			return;
		}
		final Context ctx = getContext();
		// An image already on disk is decoded on a new thread so the UI thread is not held.
		if (ImageCaching.imageDownloaded(ctx, url)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					showBackground(ImageCaching.imageForURL(ctx, url, false));
				}
			}).start();
		} else {
			// Otherwise the delegate decodes the image once its download finishes.
			ImageCaching.cacheHighPriorityURL(ctx, url, backgroundDelegate);
		}
	}

	private void showBackground(final Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// The bitmap is handed to the UI thread, so fields that onDraw reads change only there.
		post(new Runnable() {
			@Override
			public void run() {
				background = bitmap;
				updateContent();
				invalidate();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a late download from calling back into a detached view.
		ImageCaching.removeDelegate(backgroundDelegate);
	}

	/** A booth's outline in map coordinates: its rectangle, or its polygon when it has one. */
	Path pathForBooth(Booth booth) {
		Path path = new Path();
		// A polygon needs at least three points; any other booth is drawn as its bounds rectangle.
		if (!booth.isRectangular && booth.points != null && booth.points.size() > 2) {
			List<Point> points = booth.points;
			path.moveTo(points.get(0).x - place.offsetX, points.get(0).y - place.offsetY);
			for (int i = 1; i < points.size(); i++) {
				path.lineTo(points.get(i).x - place.offsetX, points.get(i).y - place.offsetY);
			}
			path.close();
		} else {
			path.addRect(booth.boundsX - place.offsetX, booth.boundsY - place.offsetY, booth.boundsX - place.offsetX + booth.boundsWidth, booth.boundsY - place.offsetY + booth.boundsHeight, Path.Direction.CW);
		}
		return path;
	}

	/**
	 * The extent of the map: the place's size when it has one, else the background image, else
	 * the booths.
	 */
	void updateContent() {
		if (place == null) {
			return;
		}
		if (place.width > 0 && place.height > 0) {
			content.set(0, 0, place.width, place.height);
		} else if (background != null) {
			// A scale of 0 or less counts as 1. A 2000×1000 image at scale 2 gives a 1000×500 map.
			float scale = place.backgroundImageScale > 0 ? place.backgroundImageScale : 1;
			content.set(0, 0, background.getWidth() / scale, background.getHeight() / scale);
		} else if (booths.length > 0) {
			RectF bounds = new RectF();
			boothPaths[0].computeBounds(bounds, true);
			RectF one = new RectF();
			for (Path path : boothPaths) {
				path.computeBounds(one, true);
				bounds.union(one);
			}
			content.set(bounds);
		}
		// Until the map has been positioned, each change positions it afresh. After that the
		// user's pan and zoom are kept and only constrained.
		if (!positioned) {
			position();
		} else {
			constrain();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!positioned) {
			position();
		} else {
			constrain();
		}
	}

	float fitScale() {
		// The scale that fits the whole content in the view; sizes under 1 count as 1. A 1000×500
		// map in a 500×500 view gives 0.5.
		return Math.min(getWidth() / Math.max(content.width(), 1), getHeight() / Math.max(content.height(), 1));
	}

	float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// The matrix only gets equal x and y scales and translations, so MSCALE_X is the zoom.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * The first view of the map: the whole place, or closer in on the start booth (or the
	 * selected exhibitor's booth) when there is one here.
	 */
	void position() {
		// Needs a laid-out view and a place; onSizeChanged and updateContent call this again
		// later.
		if (getWidth() == 0 || getHeight() == 0 || place == null) {
			return;
		}
		float fit = fitScale();
		matrix.reset();
		matrix.setScale(fit, fit);
		Booth focus = onThisPlace(initialBooth) ? initialBooth : null;
		if (focus == null && selectedExhibitorServerId != null) {
			for (Booth booth : booths) {
				if (booth.exhibitorIds != null && booth.exhibitorIds.contains(selectedExhibitorServerId)) {
					focus = booth;
					break;
				}
			}
		}
		if (focus != null) {
			float zoom = fit * FOCUS_ZOOM;
			matrix.setScale(zoom, zoom);
			// Puts the focus booth's centre in the middle of the view: the view centre minus that
			// centre times the zoom.
			matrix.postTranslate(getWidth() / 2f - centreX(focus) * zoom, getHeight() / 2f - centreY(focus) * zoom);
		}
		// Positioned only once there was content. An empty place is positioned again when its
		// image arrives.
		positioned = background != null || booths.length > 0 || (place.width > 0 && place.height > 0);
		constrain();
	}

	void zoomBy(float factor, float focusX, float focusY) {
		float scale = currentScale();
		float fit = fitScale();
		// Zoom stays between the fit and MAX_ZOOM times it; a fit of 0.5 allows 0.5 to 5. The
		// ratio scales about the focus point to reach that target.
		float target = Math.max(fit, Math.min(fit * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		constrain();
		invalidate();
	}

	/**
	 * Keeps the map on screen: centred on an axis where it is smaller than the view, otherwise
	 * with no empty margin at either edge.
	 */
	void constrain() {
		RectF shown = new RectF(content);
		matrix.mapRect(shown);
		float dx = 0, dy = 0;
		// Centring wins whenever the content is no wider than the view.
		if (shown.width() <= getWidth()) {
			dx = (getWidth() - shown.width()) / 2 - shown.left;
		} else if (shown.left > 0) {
			dx = -shown.left;
		} else if (shown.right < getWidth()) {
			dx = getWidth() - shown.right;
		}
		if (shown.height() <= getHeight()) {
			dy = (getHeight() - shown.height()) / 2 - shown.top;
		} else if (shown.top > 0) {
			dy = -shown.top;
		} else if (shown.bottom < getHeight()) {
			dy = getHeight() - shown.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = scaleGestures.onTouchEvent(event);
		// Pans, taps and long presses are not fed during a pinch, so the two detectors do not both
		// move the map.
		if (!scaleGestures.isInProgress()) {
			handled = gestures.onTouchEvent(event) || handled;
		}
		return handled;
	}

	boolean onThisPlace(Booth booth) {
		// Booths belong to this place by serverId. A booth with no place id is never on it.
		return booth != null && place != null && place.serverId != null && place.serverId.equals(booth.placeServerId);
	}

	float centreX(Booth booth) {
		return booth.boundsX + booth.boundsWidth / 2 - place.offsetX;
	}

	float centreY(Booth booth) {
		return booth.boundsY + booth.boundsHeight / 2 - place.offsetY;
	}

	/** Whether a point in booth coordinates lies in the booth. */
	static boolean boothContains(Booth booth, float x, float y) {
		// Polygon booths with fewer than three points are hit-tested by their bounds; all others
		// go to pointIsInside.
		if (!booth.isRectangular && (booth.points == null || booth.points.size() < 3)) {
			return new RectF(booth.boundsX, booth.boundsY, booth.boundsX + booth.boundsWidth, booth.boundsY + booth.boundsHeight).contains(x, y);
		}
		return booth.pointIsInside(new Point(x, y));
	}

	/** The top booth under a point of the view, or null. */
	Booth boothAt(float viewX, float viewY) {
		if (place == null) {
			return null;
		}
		// A view point is mapped back to map coordinates. The place offset is then added back,
		// since boothContains takes booth coordinates.
		matrix.invert(inverse);
		float[] point = new float[] { viewX, viewY };
		inverse.mapPoints(point);
		// Searched from the last booth, because later booths are drawn on top.
		for (int i = booths.length - 1; i >= 0; i--) {
			if (boothContains(booths[i], point[0] + place.offsetX, point[1] + place.offsetY)) {
				return booths[i];
			}
		}
		return null;
	}

	void boothTapped(Booth booth) {
		Context ctx = getContext();
		if (singleBoothSelectionMode) {
			// The tapped booth becomes the start; TileMap keeps it as the selected booth.
			initialBooth = booth;
			anyBoothSelected = true;
			clearCache();
			return;
		}
		if (clickThroughAllowed && booth.exhibitorIds != null && !booth.exhibitorIds.isEmpty()) {
			// The primary exhibitor if there is one, else whichever the set yields first.
			String exhibitorServerId = booth.primaryExhibitorId != null ? booth.primaryExhibitorId : booth.exhibitorIds.iterator().next();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
			if (c.moveToFirst()) {
				Intent i = new Intent(ctx, ExhibitorDetail.class);
				i.putExtra("id", c.getLong(0));
				ctx.startActivity(i);
				c.close();
				return;
			}
			c.close();
		}
		// A room where sessions are held lists them
		if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM boothSchedules WHERE boothId = ? LIMIT 1", new String[] { Long.toString(booth.rowid) })) {
			Intent i = new Intent(ctx, RoomSessionsList.class);
			i.putExtra("id", (int) booth.rowid);
			ctx.startActivity(i);
			return;
		}
		String caption = boothDescription(booth);
		if (caption.length() > 0) {
			Toast.makeText(ctx, caption, Toast.LENGTH_SHORT).show();
		}
	}

	/** The names of the booth's exhibitors, else its caption, else its number. */
	String boothDescription(Booth booth) {
		StringBuilder names = new StringBuilder();
		if (booth.exhibitorIds != null) {
			for (String serverId : booth.exhibitorIds) {
				Cursor c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { serverId });
				if (c.moveToFirst() && !c.isNull(0)) {
					if (names.length() > 0) {
						names.append("\n");
					}
					names.append(c.getString(0));
				}
				c.close();
			}
		}
		if (names.length() == 0 && booth.fullCaption != null) {
			names.append(booth.fullCaption);
		}
		if (names.length() == 0 && booth.number != null) {
			names.append(booth.number);
		}
		return names.toString();
	}

	/**
	 * Asks whether the booth is where the user is or where they are going, then finds the route
	 * once both ends are known.
	 */
	void boothLongPressed(final Booth booth) {
		final Context ctx = getContext();
		String[] choices = new String[] {
			SyncEngine.localizeString(ctx, "Set as Current Location"),
			SyncEngine.localizeString(ctx, "Set as Destination"),
		};
		new AlertDialog.Builder(ctx)
				.setTitle(boothDescription(booth))
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 sets the start and 1 the destination, in the order of choices.
						if (which == 0) {
							initialBooth = booth;
							anyBoothSelected = true;
						} else {
							destinationBooth = booth;
						}
						// Either end may have changed, so the old route is dropped and the tints
						// cleared before a new route is sought.
						route = null;
						clearCache();
						findRoute();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null)
				.show();
	}

	/**
	 * Where the user is: the booth they chose, else the located position (MapsLocationProvider,
	 * then Wi-Fi on this place); null when none is known.
	 */
	Booth routeStart() {
		if (initialBooth != null) {
			return initialBooth;
		}
		if (currentMapLocation != null && currentMapLocation.place != null && currentMapLocation.location != null) {
			return Booth.loadBoothFromLocation(currentMapLocation);
		}
		if (currentLocationCertainty > 0) {
			Booth here = new Booth();
			// Wi-Fi coordinates are map coordinates, so the place offset is added to get booth
			// coordinates.
			here.boundsX = currentLocationX + place.offsetX;
			here.boundsY = currentLocationY + place.offsetY;
			here.placeServerId = place.serverId;
			return here;
		}
		return null;
	}

	void findRoute() {
		if (destinationBooth == null) {
			return;
		}
		Booth start = routeStart();
		if (start == null) {
			Toast.makeText(getContext(), SyncEngine.localizeString(getContext(), "Tap and hold on a booth to set your current location."), Toast.LENGTH_LONG).show();
			return;
		}
		new FMDatabaseConveniences.GetRouteTask(this, false).execute(new Booth[] { start, destinationBooth });
	}

	Booth loadBooth(long rowid) {
		// A rowid of 0 means no booth.
		if (rowid == 0) {
			return null;
		}
		Booth[] found = Booth.getBoothsMatching(getContext(), "WHERE rowid = ?", new String[] { Long.toString(rowid) });
		return found.length > 0 ? found[0] : null;
	}

	public void setInitialBooth(long rowid) {
		initialBooth = loadBooth(rowid);
		clearCache();
	}

	public Booth getInitialBooth() {
		return initialBooth;
	}

	public void setDestinationBooth(long rowid) {
		destinationBooth = loadBooth(rowid);
		clearCache();
	}

	public void setSelectedExhibitor(String exhibitorServerId) {
		selectedExhibitorServerId = exhibitorServerId;
		clearCache();
	}

	public void setFromExitPointId(String pointServerId) {
		fromExitPointId = pointServerId;
	}

	public void setIsRoutingEnabled(boolean enabled) {
		routingEnabled = enabled;
	}

	/** Exhibitor serverIds of the map filter's category; empty for no filter. */
	public void setFilterededBooths(HashSet<String> exhibitorServerIds) {
		filteredExhibitors = exhibitorServerIds;
		clearCache();
	}

	public void setBookmarkedBooths(HashSet<String> exhibitorServerIds) {
		bookmarkedExhibitors = exhibitorServerIds;
		clearCache();
	}

	public void setVisitedBooths(HashSet<String> exhibitorServerIds) {
		visitedExhibitors = exhibitorServerIds;
		clearCache();
	}

	/** Forgets the start, the destination and the route (no route was found between them). */
	public void clearSelectedBooths() {
		// Nothing is redrawn here; the tints change on the next clearCache.
		initialBooth = null;
		destinationBooth = null;
		anyBoothSelected = false;
		route = null;
	}

	/**
	 * Forgets the booth tints worked out for drawing and redraws, so changed selections, sets or
	 * routes show.
	 */
	public void clearCache() {
		boothColors = null;
		// postInvalidate, so this may be called off the UI thread.
		postInvalidate();
	}

	static boolean anyIn(HashSet<String> ids, HashSet<String> set) {
		// Null on either side means no match.
		if (ids == null || set == null) {
			return false;
		}
		for (String id : ids) {
			if (set.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/** c1 moved toward c2 by the fraction part. */
	static int blend(int c1, int c2, float part) {
		// Alpha is dropped, so the result is opaque. White blended with FILTER_COLOR by 0.5 gives
		// 0xFF99C3E5.
		return Color.rgb((int) (Color.red(c1) * (1 - part) + Color.red(c2) * part),
				(int) (Color.green(c1) * (1 - part) + Color.green(c2) * part),
				(int) (Color.blue(c1) * (1 - part) + Color.blue(c2) * part));
	}

	int[] boothColors() {
		int[] colors = new int[booths.length];
		for (int i = 0; i < booths.length; i++) {
			Booth booth = booths[i];
			// Stored colours may lack alpha; 0 means none was given.
			int color = booth.backgroundColor == 0 ? DEFAULT_BOOTH_COLOR : booth.backgroundColor | 0xFF000000;
			// Tints apply in this order, each blended over the last, so the later ones (selection,
			// route ends) show strongest.
			if (!filteredExhibitors.isEmpty() && anyIn(booth.exhibitorIds, filteredExhibitors)) {
				color = blend(color, FILTER_COLOR, 0.5f);
			}
			if (anyIn(booth.exhibitorIds, visitedExhibitors)) {
				color = blend(color, VISITED_COLOR, 0.4f);
			}
			if (anyIn(booth.exhibitorIds, bookmarkedExhibitors)) {
				color = blend(color, BOOKMARK_COLOR, 0.5f);
			}
			if (selectedExhibitorServerId != null && booth.exhibitorIds != null && booth.exhibitorIds.contains(selectedExhibitorServerId)) {
				color = blend(color, SELECTED_EXHIBITOR_COLOR, 0.7f);
			}
			if (initialBooth != null && initialBooth.rowid == booth.rowid) {
				color = blend(color, START_COLOR, 0.7f);
			}
			if (destinationBooth != null && destinationBooth.rowid == booth.rowid) {
				color = blend(color, DESTINATION_COLOR, 0.7f);
			}
			colors[i] = color;
		}
		return colors;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		if (place == null) {
			return;
		}
		// Worked out lazily, once after each clearCache; the array follows booths by index.
		if (boothColors == null) {
			boothColors = boothColors();
		}
		// The zoom is read for the captions' on-screen size check.
		float scale = currentScale();

		canvas.save();
		canvas.concat(matrix);
		if (background != null) {
			float imageScale = place.backgroundImageScale > 0 ? place.backgroundImageScale : 1;
			canvas.save();
			// The image is drawn in its own pixels, shrunk to map units by backgroundImageScale.
			canvas.scale(1 / imageScale, 1 / imageScale);
			canvas.drawBitmap(background, 0, 0, bitmapPaint);
			canvas.restore();
		}
		for (int i = 0; i < booths.length; i++) {
			fillPaint.setColor(boothColors[i]);
			canvas.drawPath(boothPaths[i], fillPaint);
			canvas.drawPath(boothPaths[i], strokePaint);
		}
		// Captions come in a second pass so a later booth's fill cannot cover an earlier caption.
		for (Booth booth : booths) {
			drawCaption(canvas, booth, scale);
		}
		canvas.restore();

		// The route and markers are drawn after restore, in view pixels, so their widths do not
		// grow with zoom; they map their own points through toView.
		drawRoute(canvas);

		if (showYouAreHere && onThisPlace(initialBooth)) {
			drawMarker(canvas, centreX(initialBooth), centreY(initialBooth), START_COLOR, 0, SyncEngine.localizeString(getContext(), "You Are Here"));
		}
		if (currentMapLocation != null && currentMapLocation.place != null && currentMapLocation.location != null && place.id == currentMapLocation.place.id) {
			drawMarker(canvas, currentMapLocation.location.x, currentMapLocation.location.y, LOCATION_COLOR, 0, null);
		}
		if (currentLocationCertainty > 0) {
			// The less certain the Wi-Fi fix, the wider the circle around it.
			float uncertainty = (100 - Math.min(currentLocationCertainty, 100)) / 100;
			drawMarker(canvas, currentLocationX, currentLocationY, LOCATION_COLOR, (8 + 60 * uncertainty) * density, null);
		}
	}

	/**
	 * The booth's short caption (or number) centred in its caption rectangle, sized to fit; left
	 * out while it would be too small to read.
	 */
	void drawCaption(Canvas canvas, Booth booth, float scale) {
		String text = booth.requiredCaption != null && booth.requiredCaption.length() > 0 ? booth.requiredCaption : booth.number;
		if (text == null || text.length() == 0) {
			return;
		}
		booth.calculateCaptionRect();
		RectF rect = booth.captionRect != null ? new RectF(booth.captionRect) : new RectF(booth.boundsX, booth.boundsY, booth.boundsX + booth.boundsWidth, booth.boundsY + booth.boundsHeight);
		// The caption rectangle is in booth coordinates and is moved into map coordinates like the
		// paths.
		rect.offset(-place.offsetX, -place.offsetY);
		if (rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		// Text starts at 60% of the rectangle's height and shrinks to fit 90% of its width. A
		// height of 10 gives size 6; if that text measures 20 in a rect 10 wide, it shrinks to 6 ×
		// 9 / 20 = 2.7.
		float size = rect.height() * 0.6f;
		textPaint.setTextSize(size);
		float width = textPaint.measureText(text);
		if (width > rect.width() * 0.9f) {
			size = size * rect.width() * 0.9f / width;
		}
		// Compares the on-screen size, map size times zoom, with 6 dp.
		if (size * scale < 6 * density) {
			return;
		}
		textPaint.setTextSize(size);
		// The baseline is lowered by 0.35 of the size so the glyphs sit about centred.
		canvas.drawText(text, rect.centerX(), rect.centerY() + size * 0.35f, textPaint);
	}

	float[] toView(float x, float y) {
		float[] point = new float[] { x, y };
		matrix.mapPoints(point);
		return point;
	}

	/**
	 * The legs of the route on this place, from the start booth to the destination; where the
	 * route leaves or enters the place, the exit is marked with its type.
	 */
	void drawRoute(Canvas canvas) {
		if (route == null || route.points == null || route.points.isEmpty()) {
			return;
		}
		Path path = new Path();
		boolean drawing = false;
		// The line starts at the start booth only when the route's first point is also on this
		// place.
		if (onThisPlace(route.startBooth) && onThisPlace(route.points.getFirst().point)) {
			float[] p = toView(centreX(route.startBooth), centreY(route.startBooth));
			path.moveTo(p[0], p[1]);
			drawing = true;
		}
		MapRouteNode previous = null;
		for (MapRouteNode node : route.points) {
			if (onThisPlace(node.point)) {
				float[] p = toView(node.point.coordinateX - place.offsetX, node.point.coordinateY - place.offsetY);
				if (drawing) {
					path.lineTo(p[0], p[1]);
				} else {
					path.moveTo(p[0], p[1]);
				}
				drawing = true;
				// Entering this place from another, the entry point is marked.
				if (previous != null && !onThisPlace(previous.point)) {
					drawMarker(canvas, node.point.coordinateX - place.offsetX, node.point.coordinateY - place.offsetY, FILTER_COLOR, 0, node.point.exitType);
				}
			} else {
				// When the route leaves, the last point here is marked and the line breaks, so a
				// later leg on this place starts afresh.
				if (previous != null && onThisPlace(previous.point)) {
					drawMarker(canvas, previous.point.coordinateX - place.offsetX, previous.point.coordinateY - place.offsetY, FILTER_COLOR, 0, previous.point.exitType);
				}
				drawing = false;
			}
			previous = node;
		}
		// The destination is joined only if the last leg ended on this place.
		if (drawing && onThisPlace(route.endBooth)) {
			float[] p = toView(centreX(route.endBooth), centreY(route.endBooth));
			path.lineTo(p[0], p[1]);
		}
		canvas.drawPath(path, routePaint);
	}

	boolean onThisPlace(RoutePoint point) {
		// place is not null here: drawRoute runs only after onDraw has returned for a null place.
		return point != null && place.serverId != null && place.serverId.equals(point.placeServerId);
	}

	/**
	 * A dot at a map point, with a translucent circle of the given radius (pixels) when it is
	 * above 0, and a label under it.
	 */
	void drawMarker(Canvas canvas, float x, float y, int color, float radius, String label) {
		float[] p = toView(x, y);
		if (radius > 0) {
			markerPaint.setStyle(Paint.Style.FILL);
			markerPaint.setColor(color);
			// The alpha is set after setColor, since setColor replaces it.
			markerPaint.setAlpha(0x40);
			canvas.drawCircle(p[0], p[1], radius, markerPaint);
		}
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setColor(Color.WHITE);
		// A white disc 2 dp wider than the coloured dot forms its ring.
		canvas.drawCircle(p[0], p[1], 8 * density, markerPaint);
		markerPaint.setColor(color);
		canvas.drawCircle(p[0], p[1], 6 * density, markerPaint);
		if (label != null && label.length() > 0) {
			markerPaint.setColor(Color.BLACK);
			markerPaint.setTextSize(12 * density);
			markerPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(label, p[0], p[1] + 22 * density, markerPaint);
		}
	}
}
