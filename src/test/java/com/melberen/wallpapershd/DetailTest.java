/*
 * Drives WallpapersHD through its category lists, its detail screen and the detail's actions under
 * Robolectric, with WallpaperServer answering the app's requests. Each test starts the app with
 * startApp, clicks views or menu items, and then polls the main looper with waitFor, because
 * lists, previews and toasts arrive later. The helpers read state back from the views.
 * categoryNames rebuilds the adapter's rows, waitForDetail checks three signs of a loaded detail
 * together, and press waits for a new toast. rateDialog finds the showing rate dialog. storeRating
 * seeds saved user data so that the next save counts on from a chosen number.
 */
package com.melberen.wallpapershd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melberen.wallpapershd.managers.CacheManager;
import com.melberen.wallpapershd.managers.UserDataManager;
import com.melberen.wallpapershd.utils.UserData;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.WallpaperServer;

/** Categories, the detail view and what it does with a wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestSupport {

	/**
	 * The application is used for string lookups, for the shadow's queue of started activities and
	 * for WallpaperManager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds every row through the adapter's getView with no convertView, so the result follows
	 * adapter order and not what the ListView has laid out. Names are joined by spaces and
	 * trimmed, e.g. "Animals Cities Nature".
	 */
	private static String categoryNames(WallpapersHD activity) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtCategory)).getText()).append(' ');
		}
		return names.toString().trim();
	}

	/**
	 * Checks the adapter for null first, because the list has no adapter until the categories load
	 * and categoryNames would then fail on getAdapter().getCount().
	 */
	private static void waitForCategories(WallpapersHD activity, String names) throws Exception {
		waitFor(() -> ((AdapterView<?>) activity.findViewById(R.id.list)).getAdapter() != null && names.equals(categoryNames(activity)));
	}

	/**
	 * Alphabetical is selected by default. Popular only reorders rows that are already loaded,
	 * which is why its order is asserted at once without a wait. The two sort buttons keep exactly
	 * one of them selected.
	 */
	@Test
	public void categoriesSortAndOpenACategory() throws Exception {
		WallpapersHD activity = startApp();
		activity.findViewById(R.id.btnCategories).performClick();
		assertEquals(1, ((ViewAnimator) activity.findViewById(R.id.view_animation)).getDisplayedChild());
		waitForCategories(activity, "Animals Cities Nature");
		View alphabetical = activity.findViewById(R.id.btnCategoriesAlphabetical);
		View popular = activity.findViewById(R.id.btnCategoriesPopular);
		assertTrue(alphabetical.isSelected());
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list);
		// Waits for the first row's icon before sorting, so the image callback has set a bitmap
		// before the rows are rebuilt.
		waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgCategory)).getDrawable() != null);
		popular.performClick();
		assertEquals("Nature Animals Cities", categoryNames(activity));
		assertTrue(popular.isSelected());
		assertFalse(alphabetical.isSelected());

		shadowOf(activity).clickMenuItem(R.id.menuStrangeCategories);
		waitForCategories(activity, "Abstract Space");
		// Records the request count so that only requests sent after the switch back are checked;
		// returning to the normal list must not ask the server for "Categories" again.
		int sent = WallpaperServer.requests().size();
		shadowOf(activity).clickMenuItem(R.id.menuCategories);
		waitForCategories(activity, "Animals Cities Nature");
		List<String> requests = WallpaperServer.requests();
		assertFalse(requests.subList(sent, requests.size()).contains("Categories"));

		// Row 2 of the alphabetical list is Nature. Clicking it goes back to the grid (child 0)
		// titled with the category, and the grid pages through that category's images four at a
		// time.
		shadowOf(list).performItemClick(2);
		assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.view_animation)).getDisplayedChild());
		assertEquals("Nature", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
		waitForPage(activity, 101, 105, 102, 103);
		// The next page holds one image and three empty cells (id 0), and the title stays on the
		// category.
		activity.findViewById(R.id.buttonRight).performClick();
		waitForPage(activity, 104, 0, 0, 0);
		assertEquals("Nature", ((TextView) activity.findViewById(R.id.titletext)).getText().toString());
	}

	/**
	 * Back from the strange-categories list goes straight to the grid, not to the normal list. A
	 * second Back on the grid opens the quit panel. Answering no keeps the activity usable, so the
	 * categories menu still switches to child 1.
	 */
	@Test
	public void backFromEitherCategoryListReturnsToTheGrid() throws Exception {
		WallpapersHD activity = startApp();
		ViewAnimator main = (ViewAnimator) activity.findViewById(R.id.view_animation);
		activity.findViewById(R.id.btnCategories).performClick();
		waitForCategories(activity, "Animals Cities Nature");
		shadowOf(activity).clickMenuItem(R.id.menuStrangeCategories);
		waitForCategories(activity, "Abstract Space");
		activity.onBackPressed();
		assertEquals(0, main.getDisplayedChild());
		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.RLQuitGame));
		activity.findViewById(R.id.quit_no).performClick();
		shadowOf(activity).clickMenuItem(R.id.menuCategories);
		assertEquals(1, main.getDisplayedChild());
	}

	/**
	 * The label reads "  (ID: n)" with two leading spaces, and contentEquals compares it against
	 * whatever CharSequence the view holds. An ImageView as the first child of detailContent and
	 * an enabled save button mean the preview for this id has arrived.
	 */
	private static void waitForDetail(WallpapersHD activity, int id) throws Exception {
		TextView shownId = (TextView) activity.findViewById(R.id.shortAttributionID);
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.detailContent);
		waitFor(() -> ("  (ID: " + id + ")").contentEquals(shownId.getText()) && content.getChildAt(0) instanceof ImageView
				&& activity.findViewById(R.id.btnDetailSave).isEnabled());
	}

	/**
	 * Opens the second cell of page two (111). The author label carries a URLSpan over its first
	 * nine characters. The preview bitmap is asserted to be 480 pixels wide.
	 */
	@Test
	public void detailShowsPreviewAndAuthorAndMovesToNeighbours() throws Exception {
		WallpapersHD activity = startApp();
		activity.findViewById(R.id.buttonRight).performClick();
		waitForPage(activity, 103, 111, 104, 109);
		thumbs(activity).get(1).performClick();
		waitForDetail(activity, 111);
		assertEquals(2, ((ViewAnimator) activity.findViewById(R.id.view_animation)).getDisplayedChild());
		TextView author = (TextView) activity.findViewById(R.id.shortAttributionAuthor);
		assertEquals("Ugo Marsh", author.getText().toString());
		assertEquals("http://authors.example/ugo", ((Spanned) author.getText()).getSpans(0, 9, URLSpan.class)[0].getURL());
		assertEquals(480, ((android.graphics.drawable.BitmapDrawable) ((ImageView) ((LinearLayout) activity.findViewById(R.id.detailContent)).getChildAt(0)).getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.detailButtonRight).performClick();
		waitForDetail(activity, 104);
		// After moving to 104, the detail offset cache must gain an entry under key "8"; the test
		// expects it to hold 109, the next image in this listing.
		waitFor(() -> CacheManager.getInstance().getEntry(CacheManager.DETAIL_OFFSET_CACHE_TYPE, "8") != null);
		assertEquals(109, CacheManager.getInstance().getEntry(CacheManager.DETAIL_OFFSET_CACHE_TYPE, "8").id);
		// A swipe to the right (1) steps back to 111 and a swipe to the left (-1) steps forward to
		// 104, which is the opposite of the button names.
		fling(activity, activity.findViewById(R.id.detailContent), 1);
		waitForDetail(activity, 111);
		fling(activity, activity.findViewById(R.id.detailContent), -1);
		waitForDetail(activity, 104);
		activity.findViewById(R.id.detailButtonRight).performClick();
		waitForDetail(activity, 109);
		// Right from 109, the last cell of page two, crosses into the next page and reaches 113.
		// Back then shows the grid page that contains 113 (113, 106, 108, 110), not the page that
		// opened the detail.
		activity.findViewById(R.id.detailButtonRight).performClick();
		waitForDetail(activity, 113);
		activity.onBackPressed();
		assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.view_animation)).getDisplayedChild());
		waitForPage(activity, 113, 106, 108, 110);
	}

	/**
	 * The left button is disabled on the first image of the listing (101), and the right button is
	 * disabled on its last image (114), three pages on. Recent has its own order, so right from
	 * 114 leads to 111.
	 */
	@Test
	public void detailNeighboursFollowTheListingUpToItsEnds() throws Exception {
		WallpapersHD activity = startApp();
		View left = activity.findViewById(R.id.detailButtonLeft);
		View right = activity.findViewById(R.id.detailButtonRight);
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 101);
		assertFalse(left.isEnabled());
		assertTrue(right.isEnabled());
		activity.onBackPressed();
		for (int page = 0; page < 3; page++) {
			activity.findViewById(R.id.buttonRight).performClick();
		}
		waitForPage(activity, 112, 114, 0, 0);
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 112);
		assertTrue(right.isEnabled());
		right.performClick();
		waitForDetail(activity, 114);
		assertFalse(right.isEnabled());
		assertTrue(left.isEnabled());

		activity.onBackPressed();
		activity.findViewById(R.id.btnRecent).performClick();
		waitForPage(activity, 114, 111, 108, 104);
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 114);
		right.performClick();
		waitForDetail(activity, 111);

		activity.onBackPressed();
		activity.findViewById(R.id.btnLucky).performClick();
		// Lucky ids are not known in advance, so the test waits for all four cells and then reads
		// the ids from the grid. The swipe and the button must follow that grid's order from the
		// second cell to the first and back.
		waitFor(() -> thumbIds(activity).length == 4 && thumbIds(activity)[3] != 0);
		int first = thumbIds(activity)[0];
		int second = thumbIds(activity)[1];
		thumbs(activity).get(1).performClick();
		waitForDetail(activity, second);
		fling(activity, activity.findViewById(R.id.detailContent), 1);
		waitForDetail(activity, first);
		right.performClick();
		waitForDetail(activity, second);
	}

	/**
	 * After navigating inside the detail and pressing Back, choosing Popular from the menu must
	 * select its button and load Popular's first page. This shows the menu still works from the
	 * grid that opened the detail.
	 */
	@Test
	public void backFromTheDetailReturnsToTheGridThatOpenedIt() throws Exception {
		WallpapersHD activity = startApp();
		activity.findViewById(R.id.btnRecent).performClick();
		waitForPage(activity, 114, 111, 108, 104);
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 114);
		activity.findViewById(R.id.detailButtonRight).performClick();
		waitForDetail(activity, 111);
		activity.onBackPressed();
		shadowOf(activity).clickMenuItem(R.id.menuPopular);
		assertTrue(activity.findViewById(R.id.btnPopular).isSelected());
		waitForPage(activity, 101, 105, 102, 107);
	}

	/**
	 * Every detail action ends with a toast. Counting toasts before the click lets the wait tell
	 * the new toast from earlier ones that may have the same text.
	 */
	private static void press(WallpapersHD activity, int button) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	/**
	 * Save writes save_dir/101.jpg under external storage at 640 pixels wide, and set background
	 * hands a bitmap of the same width to WallpaperManager. The saved file is deleted before
	 * sharing, so its existence afterwards shows that share writes the file itself. The chooser's
	 * EXTRA_INTENT is an ACTION_SEND whose stream is that file's Uri.
	 */
	@Test
	public void saveSetAndShare() throws Exception {
		WallpapersHD activity = startApp();
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 101);
		press(activity, R.id.btnDetailSave);
		assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.save_dir) + "/101.jpg");
		assertEquals(640, BitmapFactory.decodeFile(saved.getPath()).getWidth());

		press(activity, R.id.btnDetailSetBackground);
		assertEquals(app.getString(R.string.background_set), ShadowToast.getTextOfLatestToast());
		assertEquals(640, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

		saved.delete();
		activity.findViewById(R.id.btnShareImg).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(saved.exists());

		// getNextStartedActivity removes intents from the queue, so this call reads the share-app
		// chooser and not the earlier image chooser.
		activity.findViewById(R.id.btnShareApp).performClick();
		send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_app_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Returns the latest alert only while it is showing and carries the rate_message text;
	 * otherwise it returns null. An earlier, different alert therefore never counts as a rate
	 * dialog.
	 */
	private static AlertDialog rateDialog(WallpapersHD activity) {
		AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TextView message = latest == null ? null : (TextView) latest.findViewById(android.R.id.message);
		boolean rate = latest != null && latest.isShowing() && message != null && activity.getString(R.string.rate_message).contentEquals(message.getText());
		return rate ? latest : null;
	}

	/**
	 * Puts a UserData with the given download count and ask flag into the manager and saves it to
	 * storage. The following save then counts as download downloads+1.
	 */
	private static void storeRating(int downloads, boolean ask) throws Exception {
		UserData user = new UserData();
		user.setNumDown(downloads);
		user.setViewDialog(ask);
		UserDataManager.getInstance(RuntimeEnvironment.getApplication()).setUserData(user);
		UserDataManager.getInstance().saveToStorage();
	}

	/**
	 * Save and set background both count as downloads. Saves one to three show no dialog, and the
	 * set-background press (the fourth) does.
	 */
	@Test
	public void rateDialogAtTheFourthEleventhAndTwentySecondDownload() throws Exception {
		WallpapersHD activity = startApp();
		thumbs(activity).get(0).performClick();
		waitForDetail(activity, 101);
		for (int i = 1; i <= 3; i++) {
			press(activity, R.id.btnDetailSave);
			assertNull(rateDialog(activity));
		}
		press(activity, R.id.btnDetailSetBackground);
		StartupTest.click(rateDialog(activity), AlertDialog.BUTTON_NEGATIVE);
		// Four downloads: three saves plus one set background. The negative button does not reset
		// the count.
		assertEquals(4, UserDataManager.getInstance().getUserData().getNumDown());

		storeRating(10, true);
		press(activity, R.id.btnDetailSave);
		// Download 11 shows the dialog. The neutral button opens the app's store page and turns
		// asking off in storage, so the next save shows nothing.
		StartupTest.click(rateDialog(activity), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.melberen.wallpapershd", shadowOf(app).getNextStartedActivity().getDataString());
		UserDataManager.getInstance().loadFromStorage();
		assertFalse(UserDataManager.getInstance().getUserData().getViewDialog());
		press(activity, R.id.btnDetailSave);
		assertNull(rateDialog(activity));
		assertEquals(11, UserDataManager.getInstance().getUserData().getNumDown());

		storeRating(21, true);
		press(activity, R.id.btnDetailSave);
		// Download 22 shows the dialog again, and the positive button also leaves asking off in
		// storage.
		StartupTest.click(rateDialog(activity), AlertDialog.BUTTON_POSITIVE);
		UserDataManager.getInstance().loadFromStorage();
		assertEquals(12, UserDataManager.getInstance().getUserData().getNumDown());
		assertFalse(UserDataManager.getInstance().getUserData().getViewDialog());
	}
}
