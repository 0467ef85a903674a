/*
 * Exercises CommManager's requests and parsers against WallpaperServer's answers. One listener
 * puts every callback's result into a blocking queue. Each test calls a load method and then takes
 * the next answer, so the answers arrive in the order the requests were made. The direct parse
 * calls show what a reply missing its other elements turns into. The image loaders are checked for
 * the id prefix, the bitmap they deliver and a null result for a missing image or an unusable
 * address.
 */
package com.melberen.wallpapershd.managers;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melberen.wallpapershd.AppTestSupport;
import com.melberen.wallpapershd.Resources.News;
import com.melberen.wallpapershd.WallpapersHD;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.MoreGame;
import com.melberen.wallpapershd.utils.Utility;
import com.melberen.wallpapershd.utils.media.AsyncImageLoader;
import com.melberen.wallpapershd.utils.media.AsyncImageLoaderGET;
import com.melberen.wallpapershd.utils.media.QuickImageLoader;

import java.io.ByteArrayInputStream;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/** CommManager's requests and parsers against the stand-in server's real answers. */
@RunWith(RobolectricTestRunner.class)
public class CommManagerTest extends AppTestSupport {

	/**
	 * Filled by the callbacks and drained by the test thread, so the blocking queue both carries
	 * each result and waits for it.
	 */
	private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	private CommManager comm;

	@Before
	public void listen() {
		// The language and country codes are static fields, so they are reset before each test.
		// One test changes the language.
		WallpapersHD.languageCode = "en";
		WallpapersHD.countryCode = "US";
		comm = new CommManager(RuntimeEnvironment.getApplication());
		comm.addListener(new CommManager.CommListener() {
			public void onSearchResultReceived(Vector<String> res) { answers.add(res); }
			public void onInfoReceived(Vector<String> res) { answers.add(res); }
			public void onDownloadReceived(Vector<String> res) { answers.add(res); }
			public void onCategoriesReceived(Vector<Category> res) { answers.add(res); }
			public void onPopularPageNumResultReceived(int val) { answers.add(val); }
			// Negated so a recent page count can be told apart from a popular one in the same
			// queue, for example 14 against -14.
			public void onRecentPageNumResultReceived(int val) { answers.add(-val); }
			// A quick id arrives as "id@offset", so a single string checks both the wallpaper and
			// the offset it answered.
			public void onQuickIdResultReceived(int val, String offset) { answers.add(val + "@" + offset); }
			public void onMessagesReceived(Vector<String> res) { answers.add(res); }
			public void onCrossPromotionReceived(Vector<String> res) { answers.add(res); }
			public void onMoreGamesReceived(Vector<MoreGame> res) { answers.add(res); }
			public void onMoreGamesHPReceived(Vector<MoreGame> res) { answers.add(res); }
			public void onNewsReceived(Vector<News> res) { answers.add(res); }
			public void onNewsCountReceived(Vector<Integer> res) { answers.add(res); }
		});
	}

	private Object answer() throws InterruptedException {
		// Waits up to ten seconds. A null means no callback came, which fails with "no answer".
		Object answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	public void messagesWithAndWithoutLink() throws Exception {
		comm.loadMessages();
		// English has a message with a link, giving four values. Italian has one without a link,
		// giving three. French has none and gives an empty list.
		assertEquals(Arrays.asList("MSG1", "New wallpapers every week.", "http://www.appserver.example/news", "Welcome"), answer());
		WallpapersHD.languageCode = "it";
		comm.loadMessages();
		assertEquals(Arrays.asList("MSG2", "Nuovi sfondi ogni settimana.", "Benvenuto"), answer());
		WallpapersHD.languageCode = "fr";
		comm.loadMessages();
		assertEquals(Arrays.asList(), answer());
		// With only a code element, the parsed list holds just the code.
		assertEquals(Arrays.asList("M9"), comm.parseMessages("", xml("<m><code>M9</code></m>")));
	}

	@Test
	public void crossPromotionSkipsTheShownCodes() throws Exception {
		// The first argument lists the codes already shown, comma-separated. Each call gets the
		// next code not in it, and an empty list once both codes have been shown.
		comm.loadCrossPromotion("", 1);
		// The icon address appears as a fifth value only when the promotion has one. CP2 gives
		// four values.
		assertEquals(Arrays.asList("CP1", "Try our puzzle game.", "http://store.example/puzzle", "Puzzle", "http://images.example/icons/CP1.png"), answer());
		comm.loadCrossPromotion("CP1", 2);
		assertEquals(Arrays.asList("CP2", "Try our card game.", "http://store.example/cards", "Cards"), answer());
		comm.loadCrossPromotion("CP1,CP2", 3);
		assertEquals(Arrays.asList(), answer());
		assertEquals(Arrays.asList("C9", "Hi"), comm.parseCrossPromotion("", xml("<c><code>C9</code><text>Hi</text></c>")));
	}

	@Test
	public void pageCountsQuickIdsAndInfo() throws Exception {
		comm.loadPopularPageNum("14");
		assertEquals(14, answer());
		comm.loadCategoryPageNum("5", "14");
		// Category "5" holds three of the 14 wallpapers.
		assertEquals(3, answer());
		comm.loadRecentPageNum("14");
		assertEquals(-14, answer());
		comm.loadDetailId("2", null, "14");
		// Offsets count from 1. Popular offset 2 is 105, the second in popular order. Recent
		// offset 1 is 114, the newest.
		assertEquals("105@2", answer());
		comm.loadDetailId("1", "5", "14");
		assertEquals("113@1", answer());
		comm.loadRecentDetailId("1", null, "14");
		assertEquals("114@1", answer());
		comm.imageInfo("101");
		// Image info answers with the author's name and link.
		assertEquals(Arrays.asList("Anna Green", "http://authors.example/anna"), answer());
	}

	@Test
	public void newsCountKinds() throws Exception {
		// Without the lock file, the default date "0000-00-00" counts two news items. With it, the
		// count depends on the date passed: one for the first date, none for the later one.
		Utility.deleteNewsLockFile();
		comm.loadNewsCount("0000-00-00");
		assertEquals(Arrays.asList(2), answer());
		Utility.writeNewsLockFile();
		comm.loadNewsCount("2026-12-01");
		assertEquals(Arrays.asList(1), answer());
		comm.loadNewsCount("2026-12-12");
		assertEquals(Arrays.asList(0), answer());
	}

	@Test
	public void quickImagesCarryTheirIdInASixDigitPrefix() throws Exception {
		QuickImageLoader.ImageCallback callback = new QuickImageLoader.ImageCallback() {
			public void onImageReceived(int column, int offset, Bitmap image, String id) {
				answers.add(column + "/" + offset + "/" + (image == null ? "none" : image.getWidth()) + "/" + id);
			}
		};
		// Popular offset 3 is 102, the third in popular order. Column and offset come back
		// unchanged with a 160-pixel-wide bitmap.
		new QuickImageLoader(CommManager.getRequestWithOffset("QuickPopular", "3", "14"), callback, 2, 3).start();
		assertEquals("2/3/160/102", answer());
		// For this preview request the callback gets no bitmap and a null id.
		new QuickImageLoader(CommManager.getRequestWithId("Preview", "102", "28"), callback, 1, 5).start();
		assertEquals("1/5/none/null", answer());
	}

	@Test
	public void imageLoadersAnswerNothingForAMissingImageOrABadAddress() throws Exception {
		// A missing wallpaper, an unknown image address and an address with a space each deliver a
		// null bitmap under the caller's own id.
		new AsyncImageLoader(CommManager.getRequestWithId("Download", "999", "8"), (id, image) -> answers.add(id + "/" + image), 7).start();
		assertEquals("7/null", answer());
		new AsyncImageLoaderGET(Constants.IMAGES_URL + "999", (id, image) -> answers.add(id + "/" + image), 8).start();
		assertEquals("8/null", answer());
		new AsyncImageLoaderGET("http://images.example/a b", (id, image) -> answers.add(id + "/" + image), 9).start();
		assertEquals("9/null", answer());
	}
}
