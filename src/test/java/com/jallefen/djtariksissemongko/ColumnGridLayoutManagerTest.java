/*
 * Checks that ColumnGridLayoutManager derives its span count from the RecyclerView's width in
 * portrait, and keeps the constructor's span in landscape.
 */
package com.jallefen.djtariksissemongko;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ColumnGridLayoutManagerTest {
	/**
	 * The screen is 1080 pixels wide, so with at least 2 columns the ideal column is 540 wide.
	 */
	private static int spanFor(int viewWidth) {
		final RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		view.layout(0, 0, viewWidth, 100);
		// onAttachedToWindow is called directly because the view never joins a window; the layout
		// call before it gives the view its width.
		manager.onAttachedToWindow(view);
		return manager.getSpanCount();
	}

	@Test
	public void spanFitsColumnsToScreenInPortraitOnly() {
		// In portrait, 1000 pixels gives 2 columns and 2000 gives 4; after switching to landscape
		// the same 2000 width stays at 2.
		assertEquals(2, spanFor(1000));
		assertEquals(4, spanFor(2000));
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(2, spanFor(2000));
	}
}
