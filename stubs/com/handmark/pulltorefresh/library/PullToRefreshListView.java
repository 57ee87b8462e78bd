// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (the pull-to-refresh
// library, served only as an apklib). A working pull-to-refresh list written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView whose first row is the pull indicator. That header row is always there, so the
 * adapter's item n is at list position n + 1; the header itself cannot be clicked.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private static final String PULL_LABEL = "Pull to refresh\u2026";
	private static final String RELEASE_LABEL = "Release to refresh\u2026";
	private static final String REFRESHING_LABEL = "Loading\u2026";

	// Set from createRefreshableView, which runs inside the super constructor, so these fields
	// must not have initializers.
	private LinearLayout indicator;
	private ProgressBar progress;
	private TextView label;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs is ignored and the list gets no id, unlike the library, which builds its ListView
		// from attrs and gives it android.R.id.list.
		ListView list = new ListView(context);

		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		indicator = new LinearLayout(context);
		indicator.setOrientation(LinearLayout.HORIZONTAL);
		indicator.setGravity(Gravity.CENTER);
		indicator.setPadding(padding, padding, padding, padding);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		indicator.addView(progress);
		label = new TextView(context);
		label.setPadding(padding, 0, 0, 0);
		indicator.addView(label);
		indicator.setVisibility(View.GONE);

		// The header row stays in the list; only its content is shown or hidden.
		FrameLayout header = new FrameLayout(context);
		header.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		list.addHeaderView(header, null, false);
		return list;
	}

	/** A child given in the layout with the id android.R.id.empty becomes the list's empty view. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != getRefreshableView() && child.getId() == android.R.id.empty) {
				getRefreshableView().setEmptyView(child);
			}
		}
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected void onPull(int distance, boolean release) {
		progress.setVisibility(View.GONE);
		label.setText(release ? RELEASE_LABEL : PULL_LABEL);
		int padding = indicator.getPaddingBottom();
		// The row follows the finger at half its speed.
		indicator.setPadding(indicator.getPaddingLeft(), padding + distance / 2, indicator.getPaddingRight(), padding);
		indicator.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRefreshingShown() {
		int padding = indicator.getPaddingBottom();
		indicator.setPadding(indicator.getPaddingLeft(), padding, indicator.getPaddingRight(), padding);
		progress.setVisibility(View.VISIBLE);
		label.setText(REFRESHING_LABEL);
		indicator.setVisibility(View.VISIBLE);
		getRefreshableView().setSelection(0);
	}

	@Override
	protected void onReset() {
		int padding = indicator.getPaddingBottom();
		indicator.setPadding(indicator.getPaddingLeft(), padding, indicator.getPaddingRight(), padding);
		indicator.setVisibility(View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		getRefreshableView().setOnItemLongClickListener(listener);
	}
}
