/*
 * Checks the wallpaper activity on a large screen. A page holds nine thumbnails in portrait and
 * eight in landscape. A rotation moves to the page that holds the first wallpaper shown before it,
 * and the lucky shuffle survives a rotation. The categories view is a grid whose items open a
 * category. Each test drives the real activity through its buttons and the Robolectric controller,
 * then waits on the AppTestSupport helpers for the asynchronous loads to fill the cells.
 */
package com.melberen.wallpapershd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Large screens: 9 thumbnails a page in portrait, 8 in landscape, the categories in a grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest extends AppTestSupport {

	/**
	 * The qualifier has to be changed first. The configuration copied from the application
	 * resources then carries the new orientation, and the controller takes the activity through a
	 * configuration change as a real rotation would.
	 */
	private static void rotate(ActivityController<WallpapersHD> controller, String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
	}

	@Test
	public void nineInPortraitEightInLandscapeAndRotationKeepsTheFirstImage() throws Exception {
		// Stores the privacy acceptance before the activity is built, so no privacy dialog comes
		// up while setup() runs the whole lifecycle.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putBoolean("PRIVACY", true).commit();
		ActivityController<WallpapersHD> controller = Robolectric.buildActivity(WallpapersHD.class).setup();
		WallpapersHD activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.thumbs) != null);
		// Popular order, nine to a page. Of the 14 wallpapers, page two holds the last five and
		// four zero ids for the empty cells.
		waitForPage(activity, 101, 105, 102, 107, 103, 111, 104, 109, 113);
		activity.findViewById(R.id.buttonRight).performClick();
		waitForPage(activity, 106, 108, 110, 112, 114, 0, 0, 0, 0);
		assertFalse(activity.findViewById(R.id.buttonRight).isEnabled());

		// The first wallpaper of the shown portrait page is 106, the tenth in popular order (index
		// 9). With eight a page, index 9 falls on landscape page two, which starts at index 8 with
		// 113.
		rotate(controller, "land");
		waitForPage(activity, 113, 106, 108, 110, 112, 114, 0, 0);
		assertFalse(activity.findViewById(R.id.buttonRight).isEnabled());
		activity.findViewById(R.id.buttonLeft).performClick();
		waitForPage(activity, 101, 105, 102, 107, 103, 111, 104, 109);
		assertTrue(activity.findViewById(R.id.buttonRight).isEnabled());

		// The lucky order is shuffled, so the test records the eight ids shown in landscape. After
		// a rotation to portrait it expects those same eight first, followed by one more.
		activity.findViewById(R.id.btnLucky).performClick();
		waitFor(() -> Arrays.stream(thumbIds(activity)).filter(id -> id != 0).count() == 8);
		int[] landscape = thumbIds(activity);
		rotate(controller, "port");
		waitFor(() -> Arrays.stream(thumbIds(activity)).filter(id -> id != 0).count() == 9);
		assertArrayEquals(landscape, Arrays.copyOf(thumbIds(activity), 8));
	}

	@Test
	public void categoriesGridOpensACategory() throws Exception {
		WallpapersHD activity = startApp();
		// The grid adapter is filled asynchronously, so the test waits for its three categories
		// before it clicks the first one.
		activity.findViewById(R.id.btnCategories).performClick();
		GridView grid = (GridView) activity.findViewById(R.id.list);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		shadowOf(grid).performItemClick(0);
		assertEquals("Animals", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
		// The first category holds three wallpapers, which leaves six empty cells on a nine-cell
		// page.
		waitForPage(activity, 107, 109, 108, 0, 0, 0, 0, 0, 0);
	}
}
