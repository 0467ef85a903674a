/*
 * Checks what WallpapersHD does at start besides filling the grid: push registration, the server's
 * message, cross promotions and news notifications. It also runs the push services directly
 * through Robolectric.buildService. Several tests call startApp more than once in the same test.
 * The singletons are cleared only before each test, so preferences, files and manager state carry
 * from one start to the next, and that is how the "once" behaviour is checked. Where nothing
 * should happen, the tests sleep briefly and drain the looper, because there is no state to wait
 * for.
 */
package com.melberen.wallpapershd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.wallpapershd.Resources.NewsAdapter;
import com.melberen.wallpapershd.gcm.GcmIDListenerService;
import com.melberen.wallpapershd.gcm.GcmIntentService;
import com.melberen.wallpapershd.managers.CommManager;
import com.melberen.wallpapershd.managers.CrossPromotionDataManager;
import com.melberen.wallpapershd.utils.Utility;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.WallpaperServer;

/** What happens at start besides the grid: push, messages, promotion, news; and the push services. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestSupport {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager lists every notification posted during the test.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Marks external storage as mounted so that storeNewsDate and the app's storage reads and
	 * writes work.
	 */
	@Before
	public void mountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The default Locale belongs to the JVM and outlives a test; resetting it stops
	 * messageWithoutLinkHasOnlyOk's Italian from reaching later tests.
	 */
	@After
	public void englishLocale() {
		Locale.setDefault(Locale.US);
	}

	/**
	 * Matches on the message text of the latest alert and requires it to be showing, so an alert
	 * dismissed during an earlier start does not satisfy the wait.
	 */
	private static AlertDialog waitForAlert(String message) throws Exception {
		waitFor(() -> {
			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			TextView text = alert == null ? null : (TextView) alert.findViewById(android.R.id.message);
			return alert != null && alert.isShowing() && text != null && message.contentEquals(text.getText());
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; its listener runs from the main looper. */
	static void click(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// A condition that is always true runs the looper for exactly one 50 ms step, letting
		// posted listener work finish before the caller asserts.
		waitFor(() -> true);
	}

	@Test
	public void startRegistersForPushOnce() throws Exception {
		startApp();
		SharedPreferences pref = app.getSharedPreferences("pref", 0);
		waitFor(() -> pref.getBoolean("GCM_REG", false));
		String token = app.getSharedPreferences("iid", 0).getString(app.getString(R.string.gcm_defaultSenderId) + "|GCM", null);
		assertNotNull(token);
		SharedPreferences pubSub = app.getSharedPreferences("gcm_pubsub", 0);
		assertEquals(token, pubSub.getString("/topics/global", null));
		assertTrue(ShadowLog.getLogsForTag("OneSignal").size() > 0);
		pubSub.edit().clear().commit();
		startApp();
		// Gives background work time to run before the final looper pass, since the check is that
		// the subscription stays empty.
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(pubSub.getString("/topics/global", null));
	}

	@Test
	public void messageOnceThenCrossPromotions() throws Exception {
		// Only requests sent after this count belong to this test, so the sublist excludes earlier
		// tests on the shared server.
		int sent = WallpaperServer.requests().size();
		startApp();
		AlertDialog message = waitForAlert("New wallpapers every week.");
		// On the first start the server's message shows. Its positive button opens the message
		// link, nExec stays 0, and no CrossPromotion request is sent during that start.
		click(message, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://www.appserver.example/news", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(0, CrossPromotionDataManager.getInstance().getCrossPromotionData().getnExec());
		List<String> requests = WallpaperServer.requests();
		assertFalse(requests.subList(sent, requests.size()).contains("CrossPromotion"));

		// Clears the latest dialog so that waitForAlert and the final assertNull see only dialogs
		// from the next start.
		ShadowAlertDialog.reset();
		startApp();
		AlertDialog puzzle = waitForAlert("Try our puzzle game.");
		// The message from the first start must not be showing again on the second start.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(android.R.id.message);
			assertFalse(dialog.isShowing() && "New wallpapers every week.".contentEquals(text.getText()));
		}
		// The second start reports no codes with nexec 1 and shows the puzzle promotion with an
		// image as its custom title.
		assertTrue(WallpaperServer.lastRequest("CrossPromotion").contains("<cpcodes></cpcodes><nexec>1</nexec>"));
		assertTrue(shadowOf(puzzle).getCustomTitleView() instanceof ImageView);
		click(puzzle, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://store.example/puzzle", shadowOf(app).getNextStartedActivity().getDataString());

		ShadowAlertDialog.reset();
		startApp();
		AlertDialog cards = waitForAlert("Try our card game.");
		// After the puzzle was accepted, the third start reports CP1 with nexec 0. Declining the
		// card game opens nothing, yet still adds CP2 to the stored codes.
		assertTrue(WallpaperServer.lastRequest("CrossPromotion").contains("<cpcodes>CP1</cpcodes><nexec>0</nexec>"));
		click(cards, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("CP1,CP2", CrossPromotionDataManager.getInstance().getCrossPromotionData().getCpCodesAsString());

		ShadowAlertDialog.reset();
		startApp();
		// The fourth start reports both codes and shows no alert afterwards.
		waitFor(() -> WallpaperServer.lastRequest("CrossPromotion").contains("<cpcodes>CP1,CP2</cpcodes>"));
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void messageWithoutLinkHasOnlyOk() throws Exception {
		// The Italian locale selects the Italian text. A message without a link hides the positive
		// button and keeps only the neutral OK.
		Locale.setDefault(Locale.ITALY);
		startApp();
		AlertDialog message = waitForAlert("Nuovi sfondi ogni settimana.");
		assertEquals(View.GONE, message.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(app.getString(R.string.info_message_ok), message.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	private Notification waitForNotification() throws Exception {
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/**
	 * Overwrites ian/n.dat on external storage with the given text, which sets the last news date
	 * that the app reads at start.
	 */
	private static void storeNewsDate(String date) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "ian");
		dir.mkdirs();
		try (FileWriter writer = new FileWriter(new File(dir, "n.dat"))) {
			writer.write(date);
		}
	}

	@Test
	public void newsCountNotifiesNewVersionThenNews() throws Exception {
		// Deleting the lock file makes the first start post the new-version notification. That
		// start writes the lock file and sets the last news date to today, and the notification
		// opens NotificationResponse.
		Utility.deleteNewsLockFile();
		startApp();
		Notification newVersion = waitForNotification();
		assertEquals(app.getString(R.string.title_newVersion), shadowOf(newVersion).getContentTitle().toString());
		assertTrue(Utility.readNewsLockFile());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Utility.readNewsLastDate());
		Intent opens = shadowOf(newVersion.contentIntent).getSavedIntent();
		assertEquals(NotificationResponse.class.getName(), opens.getComponent().getClassName());

		notifications.cancelAll();
		// With an older stored date, the next start posts a news notification whose intent carries
		// that date as TAG_SINCE.
		storeNewsDate("2026-12-01");
		startApp();
		Notification news = waitForNotification();
		assertEquals(app.getString(R.string.title), shadowOf(news).getContentTitle().toString());
		assertEquals("2026-12-01", shadowOf(news.contentIntent).getSavedIntent().getStringExtra(CommManager.TAG_SINCE));

		notifications.cancelAll();
		startApp();
		// With today's date stored, the request sends it, and after a sleep and a looper pass no
		// notification has been posted.
		waitFor(() -> WallpaperServer.lastRequest("NewsCount").contains(Utility.readNewsLastDate()));
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void newsListFromTheNotificationShowsTheNewsAfterTheStoredDate() throws Exception {
		// The stored date limits the list to the two news items after it, and the notification's
		// intent opens the list.
		storeNewsDate("2026-11-01");
		startApp();
		Intent opens = shadowOf(waitForNotification().contentIntent).getSavedIntent();
		NotificationResponse news = Robolectric.buildActivity(NotificationResponse.class, opens).setup().get();
		waitFor(() -> news.getListAdapter() != null);
		NewsAdapter adapter = (NewsAdapter) news.getListAdapter();
		assertEquals(2, adapter.getCount());
		ListView list = news.getListView();
		waitFor(() -> ((ImageView) adapter.getView(1, null, list).findViewById(R.id.imgNews)).getDrawable() != null);
		View row = adapter.getView(1, null, list);
		assertEquals("Holiday pack", ((TextView) row.findViewById(R.id.txtTitolo)).getText().toString());
		// News keeps the attribute as year-month-day, and the row shows it as day/month/year.
		assertEquals("12/12/2026", ((TextView) row.findViewById(R.id.txtData)).getText().toString());
		assertEquals("Festive wallpapers for December.", ((TextView) row.findViewById(R.id.txtTesto)).getText().toString());
		// Clicking a row opens that item's link, and the Back key finishes the list activity.
		shadowOf(list).performItemClick(0);
		assertEquals("http://www.appserver.example/news/2", shadowOf(app).getNextStartedActivity().getDataString());
		news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(news.isFinishing());
	}

	@Test
	public void pushMessageFromATopicIsNotified() throws Exception {
		Intent message = new Intent(app, GcmIntentService.class).putExtra("from", "/topics/global")
				.putExtra("titolo", "New pack").putExtra("messaggio", "Twenty new wallpapers");
		// Each start uses its own startId: 1, 2 and then 3.
		Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
		Notification shown = waitForNotification();
		assertEquals("New pack", shadowOf(shown).getContentTitle().toString());
		assertEquals("Twenty new wallpapers", shadowOf(shown).getContentText().toString());
		assertEquals(WallpapersHD.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		notifications.cancelAll();
		Robolectric.buildService(GcmIntentService.class, new Intent().putExtra("from", "/topics/global")).create().startCommand(0, 2);
		shown = waitForNotification();
		assertEquals(app.getString(R.string.gcm_notification_title), shadowOf(shown).getContentTitle().toString());
		assertEquals(app.getString(R.string.gcm_notification_message), shadowOf(shown).getContentText().toString());

		notifications.cancelAll();
		Robolectric.buildService(GcmIntentService.class, new Intent(message).putExtra("from", "123456")).create().startCommand(0, 3);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void tokenRefreshSubscribesTheNewToken() throws Exception {
		SharedPreferences pubSub = app.getSharedPreferences("gcm_pubsub", 0);
		pubSub.edit().putString("/topics/global", "old-token").commit();
		app.getSharedPreferences("iid", 0).edit().putString("GCM_SENDER_ID_PLACEHOLDER|GCM", "old-token").commit();
		Robolectric.buildService(GcmIDListenerService.class).create().startCommand(0, 1);
		String token = pubSub.getString("/topics/global", null);
		assertNotEquals("old-token", token);
		assertEquals(app.getSharedPreferences("iid", 0).getString("GCM_SENDER_ID_PLACEHOLDER|GCM", null), token);
	}
}
