/*
 * Drives the wallpaper activity at the default screen size, where a page holds four thumbnails.
 * The tests cover the splash phase, the privacy dialog and paging through the popular list with
 * arrows and flings. They also cover the shuffled lucky list, the newest-first recent list, the
 * quit panel on back, switching through the options menu, an offline start and the low-memory
 * hook. Every list comes from the same 14 wallpapers. Ids 101 to 114 in popular order are the
 * reference the other orders are compared against.
 */
package com.melberen.wallpapershd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdView;
import com.melberen.wallpapershd.logic.QuickTablePage;
import com.melberen.wallpapershd.managers.CacheManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class WallpapersHDTest extends AppTestSupport {

	@Test
	public void startShowsSplashThenPopularPageOne() throws Exception {
		// With create() alone the main animator view is not there yet. It only appears once start,
		// post-create, resume and visible have run and the splash is over.
		ActivityController<WallpapersHD> controller = Robolectric.buildActivity(WallpapersHD.class).create();
		final WallpapersHD activity = controller.get();
		assertNull(activity.findViewById(R.id.view_animation));
		controller.start().postCreate(null).resume().visible();
		waitFor(() -> activity.findViewById(R.id.view_animation) != null);
		assertTrue(activity.findViewById(R.id.btnPopular).isSelected());
		waitForPage(activity, 101, 105, 102, 107);
		// AdView sets its text to "Ad" only in loadAd, so this wait passes once the activity has
		// requested a banner.
		waitFor(() -> "Ad".contentEquals(((AdView) activity.findViewById(R.id.adView)).getText()));
	}

	@Test
	public void privacyDialogUntilAccepted() throws Exception {
		WallpapersHD activity = Robolectric.buildActivity(WallpapersHD.class).create().get();
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof PrivacyDialog);
		assertTrue(privacy.isShowing());
		privacy.findViewById(R.id.btn_ok).performClick();
		assertFalse(privacy.isShowing());
		assertTrue(activity.getSharedPreferences("pref", 0).getBoolean("PRIVACY", false));
		// Clears the recorded dialogs. A null latest dialog after the second create() then shows
		// that the stored acceptance stopped the dialog from being shown again.
		ShadowDialog.reset();
		Robolectric.buildActivity(WallpapersHD.class).create();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void popularPagesWithArrowsAndFlings() throws Exception {
		WallpapersHD activity = startApp();
		View left = activity.findViewById(R.id.buttonLeft);
		View right = activity.findViewById(R.id.buttonRight);
		assertFalse(left.isEnabled());
		assertTrue(right.isEnabled());
		right.performClick();
		waitForPage(activity, 103, 111, 104, 109);
		assertTrue(left.isEnabled());
		// In this test a fling with -1 advances one page, as the right arrow does, and a fling
		// with 1 goes back one page.
		fling(activity, activity.findViewById(R.id.cell0), -1);
		waitForPage(activity, 113, 106, 108, 110);
		right.performClick();
		// 14 wallpapers at four a page make three full pages and a fourth with two, so the right
		// arrow is disabled there.
		waitForPage(activity, 112, 114, 0, 0);
		assertFalse(right.isEnabled());
		fling(activity, activity.findViewById(R.id.cell0), 1);
		waitForPage(activity, 113, 106, 108, 110);
		assertTrue(right.isEnabled());
		QuickTablePage page = new QuickTablePage(activity.getLayoutInflater(), activity);
		page.setPageNumber(0);
		page.setOffsets(1, 2, 3, 4, 5, 6, 7, 8, 9);
	}

	@Test
	public void luckyShowsEveryWallpaperOnceShuffled() throws Exception {
		WallpapersHD activity = startApp();
		activity.findViewById(R.id.btnLucky).performClick();
		assertTrue(activity.findViewById(R.id.btnLucky).isSelected());
		Set<Integer> seen = new HashSet<>();
		StringBuilder order = new StringBuilder();
		// Walks four pages holding 4, 4, 4 and 2 wallpapers. seen.add returns false on a repeat,
		// so any wallpaper shown twice fails the test.
		for (int page = 0; page < 4; page++) {
			if (page > 0) {
				activity.findViewById(R.id.buttonRight).performClick();
			}
			int cells = page < 3 ? 4 : 2;
			waitFor(() -> Arrays.stream(thumbIds(activity)).filter(id -> id != 0).count() == cells);
			for (int id : thumbIds(activity)) {
				if (id != 0) {
					assertTrue(seen.add(id));
					order.append(id).append(' ');
				}
			}
		}
		assertEquals(14, seen.size());
		// The shuffled order must differ from the popular order. A match by chance has odds of 1
		// in 14 factorial.
		assertNotEquals("101 105 102 107 103 111 104 109 113 106 108 110 112 114 ", order.toString());
	}

	@Test
	public void recentShowsNewestFirst() throws Exception {
		WallpapersHD activity = startApp();
		activity.findViewById(R.id.btnRecent).performClick();
		// Recent is newest first. 114 is the newest wallpaper, and page two continues with the
		// next four.
		waitForPage(activity, 114, 111, 108, 104);
		activity.findViewById(R.id.buttonRight).performClick();
		waitForPage(activity, 106, 102, 113, 109);
	}

	@Test
	public void backOnGridAsksToQuit() throws Exception {
		WallpapersHD activity = startApp();
		// Back on the thumbnail grid does not finish the activity. It adds the quit panel, whose
		// rectangle ad is already loaded.
		activity.onBackPressed();
		View quit = activity.findViewById(R.id.RLQuitGame);
		assertNotNull(quit);
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adViewMRect)).getText().toString());
		activity.findViewById(R.id.quit_no).performClick();
		assertNull(activity.findViewById(R.id.RLQuitGame));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		activity.findViewById(R.id.quit_yes).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuSwitchesFromTheAllowedViews() throws Exception {
		WallpapersHD activity = startApp();
		ViewAnimator main = (ViewAnimator) activity.findViewById(R.id.view_animation);
		shadowOf(activity).clickMenuItem(R.id.menuPopular);
		assertTrue(activity.findViewById(R.id.btnPopular).isSelected());
		shadowOf(activity).clickMenuItem(R.id.menuLucky);
		assertTrue(activity.findViewById(R.id.btnLucky).isSelected());
		// With Lucky showing, the Recent menu item is expected to change nothing, so Lucky stays
		// selected.
		shadowOf(activity).clickMenuItem(R.id.menuRecent);
		assertTrue(activity.findViewById(R.id.btnLucky).isSelected());
		shadowOf(activity).clickMenuItem(R.id.menuCategories);
		assertEquals(1, main.getDisplayedChild());
		// From the categories view (child 1), Recent switches back to the grid (child 0) and loads
		// the newest-first page.
		shadowOf(activity).clickMenuItem(R.id.menuRecent);
		assertEquals(0, main.getDisplayedChild());
		assertTrue(activity.findViewById(R.id.btnRecent).isSelected());
		waitForPage(activity, 114, 111, 108, 104);
		shadowOf(activity).clickMenuItem(R.id.menuPopular);
		waitForPage(activity, 101, 105, 102, 107);
	}

	@Test
	public void offlineShowsNoConnectionAndRequestsNoWallpapers() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The server's request log is kept across tests, so only entries added after this index
		// are checked.
		int before = WallpaperServer.requests().size();
		WallpapersHD activity = Robolectric.buildActivity(WallpapersHD.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.thumbs) != null);
		// Gives the background loaders time to send any request before the log is read. A request
		// sent later than this would go unseen.
		Thread.sleep(500);
		List<String> sent = WallpaperServer.requests();
		sent = sent.subList(before, sent.size());
		// These are the request names for the popular page count and the quick popular thumbnails,
		// neither of which may go out without a network.
		assertFalse(sent.toString(), sent.contains("PopularPageNum") || sent.contains("QuickPopular"));
		boolean shown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			// Looks for a dialog that is showing and whose message view holds the no-connection
			// text. A dialog without a message view is skipped.
			shown |= dialog.isShowing() && message != null && activity.getString(R.string.no_connection_msg).contentEquals(message.getText());
		}
		assertTrue(shown);
	}

	@Test
	public void lowMemoryEmptiesTheCaches() throws Exception {
		WallpapersHD activity = startApp();
		// startApp has loaded popular page one, so key "1" is cached before onLowMemory empties
		// the caches.
		assertNotNull(CacheManager.getInstance().getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1"));
		activity.onLowMemory();
		assertNull(CacheManager.getInstance().getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1"));
	}
}
