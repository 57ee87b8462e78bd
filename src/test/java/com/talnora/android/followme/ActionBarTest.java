/*
 * Checks the ActionBar view under Robolectric: a bar inflated from one screen's layout must
 * describe itself with that screen's title, and a bar given an extra text button must turn taps
 * across its width into the right button indices.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.talnora.android.followme.rheum2014.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

	@Test
	public void theBarTakesItsTitleAndButtonsFromTheLayoutAndReportsWhichButtonIsPressed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.alerts_list);
		ActionBar titled = (ActionBar) activity.findViewById(R.id.action_bar);
		// The bar is drawn onto a 480 by 96 bitmap before its content description is read; only
		// the prefix is checked, so any text after the title may change.
		titled.draw(new Canvas(Bitmap.createBitmap(480, 96, Bitmap.Config.ARGB_8888)));
		assertTrue(titled.getContentDescription().toString(), titled.getContentDescription().toString().startsWith("Alerts Action Bar"));

		activity.setContentView(R.layout.meeting_comments_list);
		ActionBar bar = (ActionBar) activity.findViewById(R.id.action_bar);
		bar.addRightButton("Save");
		final List<Integer> pressed = new ArrayList<Integer>();
		bar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
			public void onItemPressed(ActionBar v, int item) {
				pressed.add(item);
			}
		});
		// Laid out to 480 by 96 so the touch x values below fall inside its bounds.
		bar.layout(0, 0, 480, 96);
		bar.draw(new Canvas(Bitmap.createBitmap(480, 96, Bitmap.Config.ARGB_8888)));
		for (float x : new float[] { 479, 410, 300 }) {
			// Each tap is a lone ACTION_UP at y 40, with no ACTION_DOWN before it.
			bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 40, 0));
		}
		// the layout's drawable is button 0, the text button added in code is button 1 at the right edge,
		// and the title area reports nothing
		assertEquals(1, (int) pressed.get(0));
		assertEquals(0, (int) pressed.get(1));
		assertEquals(2, pressed.size());
	}
}
