package com.melberen.wallpapershd;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WallpapersHDTest extends AppTestSupport {

	@Test
	public void startShowsSplashThenPopularPageOne() throws Exception {
		ActivityController<WallpapersHD> controller = Robolectric.buildActivity(WallpapersHD.class).create();
		final WallpapersHD activity = controller.get();
		assertNull(activity.findViewById(R.id.view_animation));
		controller.start().postCreate(null).resume().visible();
		waitFor(() -> activity.findViewById(R.id.view_animation) != null);
		assertTrue(activity.findViewById(R.id.btnPopular).isSelected());
		final LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.thumbs);
		waitFor(() -> thumbs.getChildCount() == 2 && ((LinearLayout) ((LinearLayout) thumbs.getChildAt(1)).getChildAt(1)).getChildAt(0) instanceof ImageView);
		View first = ((LinearLayout) ((LinearLayout) thumbs.getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(101, first.getId());
	}
}
