package com.melberen.wallpapershd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melberen.wallpapershd.managers.CacheManager;
import com.melberen.wallpapershd.managers.CrossPromotionDataManager;
import com.melberen.wallpapershd.managers.UserDataManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.WallpaperServer;

/**
 * Starts the stand-in server once, starts the app as a device does, and lets the main looper run
 * until the app reaches a state.
 */
public abstract class AppTestSupport {

	@BeforeClass
	public static void startServer() throws Exception {
		WallpaperServer.start();
	}

	/** A new app process starts with empty singletons; onDestroy's System.exit ensures that on a device. */
	@Before
	public void freshProcess() {
		CacheManager.getInstance().clearAll();
		UserDataManager.getInstance().setUserData(null);
		CrossPromotionDataManager.getInstance().setCrossPromotionData(null);
	}

	/** Runs the main looper, 50 ms at a time, until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}

	/** Starts WallpapersHD with the privacy terms accepted and waits for the grid's first page. */
	public static WallpapersHD startApp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putBoolean("PRIVACY", true).commit();
		WallpapersHD activity = Robolectric.buildActivity(WallpapersHD.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.thumbs) != null && thumbIds(activity)[0] != 0);
		return activity;
	}

	/** The image ids in the grid's cells, row by row; 0 for a cell without an image. */
	public static int[] thumbIds(WallpapersHD activity) {
		int[] ids = thumbs(activity).stream().mapToInt(thumb -> thumb == null ? 0 : thumb.getId()).toArray();
		return ids.length == 0 ? new int[] {0} : ids;
	}

	/** The image views in the grid's cells, row by row; null for a cell without an image. */
	public static List<View> thumbs(WallpapersHD activity) {
		ViewGroup thumbs = (ViewGroup) activity.findViewById(R.id.thumbs);
		List<View> views = new ArrayList<View>();
		for (int r = 0; r < thumbs.getChildCount(); r++) {
			if (!(thumbs.getChildAt(r) instanceof ViewGroup)) {
				continue;
			}
			ViewGroup row = (ViewGroup) thumbs.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				if (!(row.getChildAt(c) instanceof ViewGroup)) {
					continue;
				}
				ViewGroup cell = (ViewGroup) row.getChildAt(c);
				views.add((cell.getChildCount() > 0 && cell.getChildAt(0) instanceof ImageView) ? cell.getChildAt(0) : null);
			}
		}
		return views;
	}

	/** Waits until the grid shows exactly these image ids. */
	public static void waitForPage(WallpapersHD activity, int... ids) throws Exception {
		waitFor(() -> Arrays.equals(ids, thumbIds(activity)));
	}

	/** A quick horizontal swipe over a view: -1 to the left, 1 to the right. */
	public static void fling(WallpapersHD activity, View view, int direction) {
		long t = SystemClock.uptimeMillis();
		float x = 160 - direction * 100;
		for (int i = 0; i < 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			activity.getGestureListener().onTouch(view, MotionEvent.obtain(t, t + i * 10, action, x + direction * i * 60, 100, 0));
		}
	}
}
