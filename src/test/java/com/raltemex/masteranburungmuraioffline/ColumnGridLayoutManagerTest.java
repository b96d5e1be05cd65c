/*
 * Sets a ColumnGridLayoutManager asking for 3 columns on a RecyclerView in a fresh activity and
 * checks the column count once the main looper has run the layout. On an xlarge 1280x800 dp screen
 * the count grows, and on the default screen it stays at 3.
 */
package com.raltemex.masteranburungmuraioffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private static ColumnGridLayoutManager layOut()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		activity.setContentView(view);
		// Attached before layout: the count waits for the view's width.
		assertEquals(3, manager.getSpanCount());
		// Running the main looper's pending work performs the first layout, which sets the count
		// from the view's width.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge")
	public void largeScreenAddsColumnsNearestItsPortraitWidthPerRequestedColumn()
	{
		// 800 / 3 = 266 px wanted; 1280 px wide gives 256 px at 5 columns.
		ColumnGridLayoutManager manager = layOut();
		assertEquals(5, manager.getSpanCount());

		// Detached and attached again, it still starts from the 3 columns asked for.
		RecyclerView view = manager.recyclerView.get();
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		parent.addView(view);
		assertEquals(5, manager.getSpanCount());
	}

	@Test
	public void normalScreenKeepsTheRequestedCount()
	{
		// The default screen isn't in the large size class, so the requested count stays.
		assertEquals(3, layOut().getSpanCount());
	}
}
