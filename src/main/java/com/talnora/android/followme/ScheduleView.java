package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One day of a calendar, 44dp per hour from midnight to midnight in the show's time zone, inside
 * a ScrollView (the screens scroll it by 44dp per hour). It has three uses:
 * - MySchedule: the user's own items (userScheduleItems: date in seconds, duration in minutes);
 *   a tap opens one, a long press gives the screen's context menu for it;
 * - FriendSchedule (setFriendServerId): the same, plus the friend's items in red;
 * - MeetingSchedule (setMeetingSlots): an exhibitor's free meeting slots; a tap on one is passed
 *   to the listeners as the chosen meeting.
 */
public class ScheduleView extends View {
	/** Height of an hour, in dp. */
	static final float HOUR_HEIGHT = 44;
	/** Width of the hour labels on the left, in dp. */
	static final float LABEL_WIDTH = 56;
	/** Items shorter than this (minutes) are drawn this tall, so they stay readable and touchable. */
	static final int MIN_MINUTES_SHOWN = 20;
	/**
	 * Colours are ARGB with full alpha.
	 */
	static final int DEFAULT_ITEM_COLOR = 0xFF3388CC;
	static final int FRIEND_ITEM_COLOR = 0xFFCC0000;
	static final int MEETING_SLOT_COLOR = 0xFF339933;

	/**
	 * The menu info of a long-pressed item: its userScheduleItems rowid.
	 */
	public static class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public long rowid;

		public ContextMenuInfo(long rowid) {
			this.rowid = rowid;
		}
	}

	/** One drawn block: an own item (rowid), a friend's item, or a free meeting slot. */
	static class ScheduleItem {
		long rowid = -1;
		String name;
		String location;
		long start, end;
		int color;
		boolean friend;
		Utils.MeetingBlock slot;
		int column, columns;
		RectF rect = new RectF();
	}

	/**
	 * This list is shared by all instances. Weak references keep a closed screen from being held
	 * alive by its registration.
	 */
	private static ArrayList<WeakReference<Utils.ScheduleListener>> listeners = new ArrayList<WeakReference<Utils.ScheduleListener>>();

	/** Days offered by MeetingSchedule's day picker, in picker order. */
	public List<Date> dates;

	Date currentDate;
	String friendServerId;
	ArrayList<Utils.MeetingBlock> meetingSlots;
	String exhibitorServerId;
	String attendeeId;

	ArrayList<ScheduleItem> cache;
	ContextMenuInfo contextMenuInfo;

	float scale;
	GestureDetector gestures;
	Paint linePaint, halfHourPaint, labelPaint, fillPaint, borderPaint, textPaint;

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The same dp conversion as the screens' scroll code.
		scale = getResources().getDisplayMetrics().densityDpi / 160f;

		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(1);
		halfHourPaint = new Paint();
		halfHourPaint.setColor(Color.LTGRAY);
		halfHourPaint.setStrokeWidth(1);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.DKGRAY);
		labelPaint.setTextSize(12 * scale);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(scale);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(12 * scale);

		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false here would stop the view from getting the rest of the gesture,
				// so taps and long presses would never fire.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ScheduleItem item = itemAt(e.getX(), e.getY());
				if (item == null) {
					// A tap on empty space is not consumed.
					return false;
				}
				if (item.slot != null) {
					notifyListeners(item.slot);
				} else if (!item.friend) {
					openEventWithRowid(item.rowid);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				ScheduleItem item = itemAt(e.getX(), e.getY());
				if (item != null && item.slot == null && !item.friend) {
					// This is set before showContextMenu() because the menu reads it through
					// getContextMenuInfo().
					contextMenuInfo = new ContextMenuInfo(item.rowid);
					showContextMenu();
				}
			}
		});
	}

	public static void addListener(Utils.ScheduleListener listener) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				Utils.ScheduleListener l = listeners.get(i).get();
				// Cleared references and an earlier registration of the same listener are dropped,
				// so each listener is called once.
				if (l == null || l == listener) {
					listeners.remove(i);
				}
			}
			listeners.add(new WeakReference<Utils.ScheduleListener>(listener));
		}
	}

	/**
	 * Passes a tapped slot to the listeners; a screen that is closing is skipped.
	 */
	void notifyListeners(Utils.MeetingBlock block) {
		// The listeners are copied under the lock and called outside it. A listener that registers
		// during the call would otherwise change the list while it is being iterated.
		ArrayList<Utils.ScheduleListener> live = new ArrayList<Utils.ScheduleListener>();
		synchronized (listeners) {
			for (WeakReference<Utils.ScheduleListener> reference : listeners) {
				Utils.ScheduleListener l = reference.get();
				if (l != null && !(l instanceof Activity && ((Activity) l).isFinishing())) {
					live.add(l);
				}
			}
		}
		for (Utils.ScheduleListener l : live) {
			l.eventScheduled(block, exhibitorServerId, attendeeId);
		}
	}

	/**
	 * Shows the day holding this date: from its midnight in the show's time zone.
	 */
	public void setCurrentDate(Date date) {
		// Midnight is taken in the show's time zone, not the device's.
		Calendar cal = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		currentDate = cal.getTime();
		resetCache();
		invalidate();
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
		// Unlike setMeetingSlots, this does not redraw; the friend's items appear at the next
		// draw.
		resetCache();
	}

	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots;
		resetCache();
		invalidate();
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
	}

	/**
	 * Forgets the items read for the day, so the next draw reads them again.
	 */
	public void resetCache() {
		cache = null;
	}

	/**
	 * A bookmarked session opens its EventDetail, a meeting its comments; the user's own event opens
	 * in EditEvent, whose result (request 0) MySchedule reads.
	 */
	public void openEventWithRowid(long rowid) {
		Context ctx = getContext();
		// a meeting the sync brought back is found by its serverId in meetings
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT u.scheduleServerId, u.date, m.serverId FROM userScheduleItems u LEFT JOIN meetings m ON u.exhibitorServerId IS NOT NULL AND m.serverId = u.serverId WHERE u.rowid = ?", new String[] { Long.toString(rowid) });
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String scheduleServerId = c.getString(0);
		// The date is stored in seconds, possibly fractional; EditEvent gets milliseconds.
		long date = (long) (c.getDouble(1) * 1000);
		String meetingServerId = c.getString(2);
		c.close();

		// A bookmarked session is checked first, then a meeting; only an item that is neither
		// opens as the user's own event.
		if (scheduleServerId != null && scheduleServerId.length() > 0) {
			Cursor schedule = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { scheduleServerId });
			if (schedule.moveToFirst()) {
				Intent i = new Intent(ctx, EventDetail.class);
				i.putExtra("id", schedule.getLong(0));
				ctx.startActivity(i);
			}
			schedule.close();
		} else if (meetingServerId != null) {
			Intent i = new Intent(ctx, MeetingComments.class);
			i.putExtra("meetingid", meetingServerId);
			ctx.startActivity(i);
		} else {
			Intent i = new Intent(ctx, EditEvent.class);
			i.putExtra("rowid", rowid);
			i.putExtra("date", date);
			i.putExtra("editable", true);
			// A result can only be returned to an Activity context; from any other context,
			// EditEvent opens without one.
			if (ctx instanceof Activity) {
				((Activity) ctx).startActivityForResult(i, 0);
			} else {
				ctx.startActivity(i);
			}
		}
	}

	/**
	 * Marks the item deleted and unsynced, so the next sync removes it on the server too.
	 */
	public void removeEventWithRowid(long rowid) {
		Context ctx = getContext();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
		String scheduleServerId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		// Bookmarks are removed through removeScheduleBookmark; other items are only flagged, so
		// the sync can delete them on the server.
		if (scheduleServerId != null && scheduleServerId.length() > 0) {
			UserDatabase.removeScheduleBookmark(ctx, scheduleServerId);
		} else {
			UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] { Long.toString(rowid) });
			UserDatabase.logAction(ctx, "Removed Event from Schedule");
		}
		resetCache();
		invalidate();
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return contextMenuInfo;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is 24 hours of 44 dp, plus 1 px so the line at 24:00 is not cut off. Example:
		// at scale 2 this is 2112 px plus padding plus 1.
		int height = (int) (24 * HOUR_HEIGHT * scale) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	float yForTime(long time) {
		// Hours since midnight times the hour height. Example: 09:30 gives 9.5 × 44 dp.
		return getPaddingTop() + (time - currentDate.getTime()) / 3600000f * HOUR_HEIGHT * scale;
	}

	ScheduleItem itemAt(float x, float y) {
		if (cache == null) {
			// Before the first draw there are no items to hit.
			return null;
		}
		// Later items are drawn on top, so they are hit first.
		for (int i = cache.size() - 1; i >= 0; i--) {
			if (cache.get(i).rect.contains(x, y)) {
				return cache.get(i);
			}
		}
		return null;
	}

	/**
	 * Reads the day's items (or meeting slots) and shares the width between items that overlap.
	 */
	ArrayList<ScheduleItem> loadItems() {
		ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
		long dayStart = currentDate.getTime();
		Calendar cal = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
		cal.setTime(currentDate);
		// The day ends at the next midnight in the show's zone rather than 24 h later, so a day
		// with a clock change still ends at midnight.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long dayEnd = cal.getTimeInMillis();

		if (meetingSlots != null) {
			for (Utils.MeetingBlock block : meetingSlots) {
				// Slots missing an end are skipped. A slot that crosses midnight is kept and
				// clipped to the day in onDraw.
				if (block.start == null || block.end == null || block.start.getTime() >= dayEnd || block.end.getTime() <= dayStart) {
					continue;
				}
				ScheduleItem item = new ScheduleItem();
				item.slot = block;
				item.name = SyncEngine.localizeString(getContext(), "Available");
				item.start = block.start.getTime();
				item.end = block.end.getTime();
				item.color = MEETING_SLOT_COLOR;
				items.add(item);
			}
		} else {
			// The bounds are in seconds, like the date column. The query keeps items that start
			// before midnight tonight and either start today or are still running at this day's
			// midnight.
			String[] day = new String[] { Long.toString(dayEnd / 1000), Long.toString(dayStart / 1000), Long.toString(dayStart / 1000) };
			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT rowid, name, location, date, duration, color FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted = 0) AND date < ? AND (date >= ? OR date + coalesce(duration, 0) * 60 > ?) ORDER BY date", day);
			while (c.moveToNext()) {
				ScheduleItem item = readItem(c, 1);
				item.rowid = c.getLong(0);
				// Stored colours may lack alpha.
				item.color = c.isNull(5) ? DEFAULT_ITEM_COLOR : opaque(c.getInt(5));
				items.add(item);
			}
			c.close();

			if (friendServerId != null) {
				String[] args = new String[] { friendServerId, day[0], day[1], day[2] };
				c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT name, location, date, duration FROM friendScheduleItems WHERE friendId = ? AND (deleted IS NULL OR deleted != 1) AND date < ? AND (date >= ? OR date + coalesce(duration, 0) * 60 > ?) ORDER BY date", args);
				while (c.moveToNext()) {
					ScheduleItem item = readItem(c, 0);
					item.friend = true;
					item.color = FRIEND_ITEM_COLOR;
					items.add(item);
				}
				c.close();
			}
		}

		layoutColumns(items);
		return items;
	}

	/** Reads name, location, date (seconds) and duration (minutes) from consecutive columns. */
	private ScheduleItem readItem(Cursor c, int firstColumn) {
		ScheduleItem item = new ScheduleItem();
		item.name = c.getString(firstColumn);
		item.location = c.getString(firstColumn + 1);
		item.start = (long) (c.getDouble(firstColumn + 2) * 1000);
		item.end = item.start + (long) (c.getDouble(firstColumn + 3) * 60000);
		return item;
	}

	/** Colours are stored as RGB without alpha (e.g. 12607521); they are drawn opaque. */
	static int opaque(int color) {
		// Any value with a zero alpha byte becomes opaque, so 0 is drawn as black.
		return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
	}

	static long shownEnd(ScheduleItem item) {
		// Short items are stretched to 20 minutes. The layout uses this same end, so stretched
		// items never overlap unseen.
		return Math.max(item.end, item.start + MIN_MINUTES_SHOWN * 60000L);
	}

	/**
	 * Items that overlap, directly or through others, form a group; each gets the first column
	 * free at its start, and the group's items share the width by the group's column count.
	 */
	static void layoutColumns(ArrayList<ScheduleItem> items) {
		// The grouping below depends on items arriving in start order.
		Collections.sort(items, new Comparator<ScheduleItem>() {
			@Override
			public int compare(ScheduleItem a, ScheduleItem b) {
				return a.start < b.start ? -1 : a.start > b.start ? 1 : 0;
			}
		});
		ArrayList<ScheduleItem> group = new ArrayList<ScheduleItem>();
		ArrayList<Long> columnEnds = new ArrayList<Long>();
		long groupEnd = Long.MIN_VALUE;
		for (ScheduleItem item : items) {
			// An item starting at or after the group's latest shown end starts a new group. The
			// previous group's column count is final at that point.
			if (item.start >= groupEnd) {
				closeGroup(group, columnEnds.size());
				group.clear();
				columnEnds.clear();
			}
			int column = 0;
			// The item takes the first column whose last item has ended by its start. Example: A
			// 9:00–10:00, B 9:30–11:00 and C 10:15–10:45 give A column 0, B column 1 and C column
			// 0, with 2 columns for all three.
			while (column < columnEnds.size() && columnEnds.get(column) > item.start) {
				column++;
			}
			if (column == columnEnds.size()) {
				columnEnds.add(shownEnd(item));
			} else {
				columnEnds.set(column, shownEnd(item));
			}
			item.column = column;
			group.add(item);
			groupEnd = Math.max(groupEnd, shownEnd(item));
		}
		// The last group is closed here, since no later item closes it.
		closeGroup(group, columnEnds.size());
	}

	private static void closeGroup(ArrayList<ScheduleItem> group, int columns) {
		for (ScheduleItem item : group) {
			item.columns = columns;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float hourHeight = HOUR_HEIGHT * scale;
		float left = getPaddingLeft() + LABEL_WIDTH * scale;
		float right = getWidth() - getPaddingRight();
		float top = getPaddingTop();

		SimpleDateFormat hourFormat = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h a");
		// A fixed date is used only for the hour labels, which show nothing but the hour.
		Calendar cal = new GregorianCalendar(2000, 0, 1);
		for (int hour = 0; hour <= 24; hour++) {
			float y = top + hour * hourHeight;
			canvas.drawLine(getPaddingLeft(), y, right, y, linePaint);
			if (hour < 24) {
				canvas.drawLine(left, y + hourHeight / 2, right, y + hourHeight / 2, halfHourPaint);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				canvas.drawText(hourFormat.format(cal.getTime()), getPaddingLeft() + 4 * scale, y + labelPaint.getTextSize() + 2 * scale, labelPaint);
			}
		}
		canvas.drawLine(left, top, left, top + 24 * hourHeight, linePaint);

		// The grid is drawn even before a day is set.
		if (currentDate == null) {
			return;
		}
		if (cache == null) {
			cache = loadItems();
		}

		SimpleDateFormat timeFormat = Utils.getTimeFormat(getContext());
		timeFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
		float gap = 2 * scale;
		for (ScheduleItem item : cache) {
			float width = (right - left - gap) / item.columns;
			// The rectangle is clipped to the day, so an item from the day before starts at the
			// top and one running past midnight ends at the bottom. itemAt() hits against this
			// same rectangle.
			item.rect.set(left + gap + item.column * width, Math.max(top, yForTime(item.start)) + 1,
					left + (item.column + 1) * width, Math.min(top + 24 * hourHeight, yForTime(shownEnd(item))) - 1);

			fillPaint.setColor(item.color);
			// Free slots are drawn more transparent than scheduled items.
			fillPaint.setAlpha(item.slot != null ? 0x99 : 0xDD);
			canvas.drawRoundRect(item.rect, 3 * scale, 3 * scale, fillPaint);
			borderPaint.setColor(item.color);
			canvas.drawRoundRect(item.rect, 3 * scale, 3 * scale, borderPaint);

			// Dark text on light colours, white on dark ones.
			int luminance = (Color.red(item.color) * 299 + Color.green(item.color) * 587 + Color.blue(item.color) * 114) / 1000;
			textPaint.setColor(luminance > 160 ? Color.BLACK : Color.WHITE);

			ArrayList<String> lines = new ArrayList<String>();
			lines.add(item.name == null ? "" : item.name);
			// The time shows the real end, not the stretched 20-minute end.
			lines.add(timeFormat.format(new Date(item.start)) + " - " + timeFormat.format(new Date(item.end)));
			if (item.location != null && item.location.length() > 0) {
				lines.add(item.location);
			}
			canvas.save();
			// The clip keeps text inside the item. Lines stop once the next one would start more
			// than 2 dp below the bottom.
			canvas.clipRect(item.rect);
			float lineHeight = textPaint.getTextSize() + 2 * scale;
			float y = item.rect.top + lineHeight;
			for (int i = 0; i < lines.size() && y <= item.rect.bottom + 2 * scale; i++) {
				textPaint.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				// Each line is cut with an ellipsis to the width, less 3 dp of padding on each
				// side.
				String line = TextUtils.ellipsize(lines.get(i), new android.text.TextPaint(textPaint), item.rect.width() - 6 * scale, TextUtils.TruncateAt.END).toString();
				canvas.drawText(line, item.rect.left + 3 * scale, y, textPaint);
				y += lineHeight;
			}
			canvas.restore();
		}
	}
}
