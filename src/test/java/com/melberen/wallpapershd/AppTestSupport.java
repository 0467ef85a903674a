package com.melberen.wallpapershd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;

import stubserver.WallpaperServer;

/**
 * Starts the stand-in server once and lets the main looper run until the app reaches a state.
 */
public abstract class AppTestSupport {

	@BeforeClass
	public static void startServer() throws Exception {
		WallpaperServer.start();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
