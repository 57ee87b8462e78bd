// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (the pull-to-refresh library,
// served only as an apklib). A working pull-to-refresh container written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds one refreshable view. Dragging down while that view is at its start shows a pull
 * indicator; letting go far enough starts a refresh and calls the OnRefreshListener. The refresh
 * runs until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two of the library's modes; PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY do not exist
	 * here.
	 */
	public enum Mode {
		/** No pull gesture; setRefreshing() still works. */
		DISABLED,
		/** Pull down from the start of the view to refresh. */
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Drag distance, in dp, that starts a refresh when released. */
	private static final int PULL_THRESHOLD_DP = 64;

	private T refreshableView;
	private Mode mode = Mode.PULL_FROM_START;
	private boolean refreshing;
	private boolean scrollingWhileRefreshingEnabled = true;
	private OnRefreshListener<T> onRefreshListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private int touchSlop;
	private int pullThreshold;
	private float downY;
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes the view that is refreshed, e.g. a ListView. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its start, so a downward drag is a pull. */
	protected abstract boolean isReadyForPull();

	/** Shows the indicator pulled out by distance pixels; release tells whether letting go refreshes. */
	protected abstract void onPull(int distance, boolean release);

	/** Shows the indicator in its refreshing state. */
	protected abstract void onRefreshingShown();

	/** Hides the indicator. */
	protected abstract void onReset();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Shows the refreshing state and calls the OnRefreshListener. The listener runs from the main
	 * thread's queue, after the caller's current work.
	 */
	public final void setRefreshing() {
		if (!refreshing) {
			startRefresh();
		}
	}

	/** Ends the refresh and hides the indicator. */
	public final void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		onReset();
	}

	private void startRefresh() {
		refreshing = true;
		pulling = false;
		onRefreshingShown();
		handler.post(new Runnable() {
			public void run() {
				if (refreshing && onRefreshListener != null) {
					onRefreshListener.onRefresh(PullToRefreshBase.this);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing) {
			// Without scrolling while refreshing, every touch stops here.
			return !scrollingWhileRefreshingEnabled;
		}
		if (mode != Mode.PULL_FROM_START) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isReadyForPull() && event.getY() - downY > touchSlop) {
				pulling = true;
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return !scrollingWhileRefreshingEnabled;
		}
		if (!pulling) {
			return false;
		}
		int distance = Math.max(0, (int) (event.getY() - downY));
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			onPull(distance, distance >= pullThreshold);
			return true;
		case MotionEvent.ACTION_UP:
			pulling = false;
			if (distance >= pullThreshold) {
				startRefresh();
			}
			else {
				onReset();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			onReset();
			return true;
		}
		return true;
	}
}
