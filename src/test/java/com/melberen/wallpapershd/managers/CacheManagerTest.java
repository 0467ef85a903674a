/*
 * Tests the CacheManager singleton without Robolectric. Entries expire ten minutes (600000 ms)
 * after they are stored, and each cache type is kept apart. A key keeps the first entry put under
 * it, and the size limits evict the least recently used entry. The normal and strange category
 * lists are stored and cleared together, but only the normal list expires with categoriesTime.
 * Instead of waiting, the tests push stored timestamps into the past by reflection.
 */
package com.melberen.wallpapershd.managers;

import static org.junit.Assert.*;

import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.IdBitmap;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class CacheManagerTest {

	/**
	 * The instance is shared by every test, so empty() clears it before each one.
	 */
	private final CacheManager cache = CacheManager.getInstance();

	@Before
	public void empty() {
		cache.clearAll();
	}

	/** Moves the stored time of every entry of a map, or of a list cache, by that many ms. */
	private void age(String field, long ms) throws Exception {
		// A long field is itself a list cache's stored time. Any other field is taken to be a map
		// whose values each have a public long "timestamp" field.
		Field f = CacheManager.class.getDeclaredField(field);
		f.setAccessible(true);
		if (f.getType() == long.class) {
			f.setLong(cache, f.getLong(cache) - ms);
			return;
		}
		for (Object entry : ((Map<?, ?>) f.get(cache)).values()) {
			Field t = entry.getClass().getField("timestamp");
			t.setLong(entry, t.getLong(entry) - ms);
		}
	}

	@Test
	public void entriesExpireTenMinutesAfterTheyWereStored() throws Exception {
		cache.putEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1", new IdBitmap(101, null));
		// 599000 ms is still under the ten-minute limit. The extra 2000 ms below makes 601000, so
		// the entry is expired.
		age("popularCache", 599000);
		assertEquals(101, cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1").id);
		age("popularCache", 2000);
		assertNull(cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1"));
		// After an expiry the key takes a new entry again.
		cache.putEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1", new IdBitmap(102, null));
		assertEquals(102, cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1").id);
	}

	@Test
	public void typesAreApartAndAKeyKeepsItsFirstEntry() {
		cache.putEntry(CacheManager.RECENT_CACHE_TYPE, "1", new IdBitmap(114, null));
		// The second put under the same key is ignored, so 114 stays.
		cache.putEntry(CacheManager.RECENT_CACHE_TYPE, "1", new IdBitmap(111, null));
		assertNull(cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1"));
		assertEquals(114, cache.getEntry(CacheManager.RECENT_CACHE_TYPE, "1").id);
		// An unknown type number gives null rather than an error.
		assertNull(cache.getEntry(99, "1"));
	}

	@Test
	public void limitsEvictTheLeastRecentlyUsed() {
		cache.putEntry(CacheManager.DETAIL_CACHE_TYPE, "a", new IdBitmap(1, null));
		cache.putEntry(CacheManager.DETAIL_CACHE_TYPE, "b", new IdBitmap(2, null));
		// Reading "a" makes it the most recently used. With room for two entries, adding "c"
		// evicts "b".
		assertNotNull(cache.getEntry(CacheManager.DETAIL_CACHE_TYPE, "a"));
		cache.putEntry(CacheManager.DETAIL_CACHE_TYPE, "c", new IdBitmap(3, null));
		assertNull(cache.getEntry(CacheManager.DETAIL_CACHE_TYPE, "b"));
		assertNotNull(cache.getEntry(CacheManager.DETAIL_CACHE_TYPE, "a"));
		assertNotNull(cache.getEntry(CacheManager.DETAIL_CACHE_TYPE, "c"));
		// The popular cache holds 18 entries, so 19 puts evict only "1", the oldest.
		for (int i = 1; i <= 19; i++) {
			cache.putEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, String.valueOf(i), new IdBitmap(i, null));
		}
		assertNull(cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "1"));
		assertNotNull(cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "2"));
		assertNotNull(cache.getEntry(CacheManager.POPULAR_LUCKY_CACHE_TYPE, "19"));
	}

	@Test
	public void categoryListsAreKeptApartAndExpire() throws Exception {
		Vector<Category> normal = new Vector<Category>();
		Vector<Category> strange = new Vector<Category>();
		cache.putCategories(normal);
		cache.putStrangeCategories(strange);
		assertSame(normal, cache.getCategories());
		assertSame(strange, cache.getStrangeCategories());
		age("categoriesTime", 599000);
		assertSame(normal, cache.getCategories());
		// Only the normal list follows categoriesTime. The strange list stays until
		// clearCategories empties both lists.
		age("categoriesTime", 2000);
		assertNull(cache.getCategories());
		assertSame(strange, cache.getStrangeCategories());
		cache.clearCategories();
		assertNull(cache.getStrangeCategories());
	}
}
