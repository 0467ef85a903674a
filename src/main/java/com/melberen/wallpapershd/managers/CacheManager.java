/*
 * Keeps six in-memory bitmap caches keyed by string, plus three separately timed lists, in one
 * lazily created singleton whose public methods are synchronized. Callers pick a cache with a type
 * constant, and getEntry and putEntry route to private helpers that share the same rules. Entries
 * expire ten minutes after insertion. A read moves a hit to the tail of its map. An insert evicts
 * from the head until the map fits its limit, calling recycle on each dropped bitmap.
 */
package com.melberen.wallpapershd.managers;

import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.IdBitmap;
import com.melberen.wallpapershd.logic.MoreGame;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class CacheManager {
	
	/**
	 * The type constants double as indexes into CACHE_ENTRY_LIMIT, so their order must match that
	 * array's.
	 */
	public static final int POPULAR_LUCKY_CACHE_TYPE = 0;
	public static final int DETAIL_CACHE_TYPE = 1;
	public static final int CATEGORY_CACHE_TYPE = 2;
	public static final int MOREGAMES_CACHE_TYPE = 3;
	public static final int DETAIL_OFFSET_CACHE_TYPE = 4;
	public static final int RECENT_CACHE_TYPE = 5;
	
	private final long CACHE_TIME_LIMIT = 600000; // 10 *60 * 1000
	/**
	 * Maximum entries per cache, indexed by type: index 1 (detail) allows 2 entries and index 0
	 * (popular) allows 18.
	 */
	private final int[] CACHE_ENTRY_LIMIT = {
		18, 2, 18, 18, 2, 18
	};
	
	private LinkedHashMap<String, CacheEntry> recentCache;
	private LinkedHashMap<String, CacheEntry> popularCache;
	private LinkedHashMap<String, CacheEntry> detailCache;
	private LinkedHashMap<String, CacheEntry> categoryCache;
	private LinkedHashMap<String, CacheEntry> moreGamesCache;
	private LinkedHashMap<String, CacheEntry> detailOffsetCache;
	private Vector<Category> categories;
	private long categoriesTime;
	private Vector<Category> strangeCategories;
	private long strangeCategoriesTime;
	private Vector<MoreGame> moreGames;
	private long moreGamesTime;
	
	private CacheManager() {
		this.recentCache = new LinkedHashMap<String, CacheEntry>();
		this.popularCache = new LinkedHashMap<String, CacheEntry>();
		this.detailCache = new LinkedHashMap<String, CacheEntry>();
		this.categoryCache = new LinkedHashMap<String, CacheEntry>();
		this.moreGamesCache = new LinkedHashMap<String, CacheEntry>();
		this.detailOffsetCache = new LinkedHashMap<String, CacheEntry>();
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, so the instance is built
	 * lazily, and JVM class-initialization locking makes sure only one is created.
	 */
	private static class DatabaseManagerHolder {
		private static final CacheManager INSTANCE = new CacheManager();
	}

	public static CacheManager getInstance(){
		return DatabaseManagerHolder.INSTANCE;
	}
	
	/**
	 * An unknown type returns null, the same result as a miss.
	 */
	public synchronized IdBitmap getEntry(int type, String key) {
		if (type == POPULAR_LUCKY_CACHE_TYPE){
			return this.getEntry(this.popularCache, key);
		} else if (type == RECENT_CACHE_TYPE){
			return this.getEntry(this.recentCache, key);
		} else if (type == DETAIL_CACHE_TYPE){
			return this.getEntry(this.detailCache, key);
		} else if (type == CATEGORY_CACHE_TYPE){
			return this.getEntry(this.categoryCache, key);
		} else if (type == MOREGAMES_CACHE_TYPE){
			return this.getEntry(this.moreGamesCache, key);
		} else if (type == DETAIL_OFFSET_CACHE_TYPE){
			return this.getEntry(this.detailOffsetCache, key);
		}
		return null;
	}
	
	/**
	 * An unknown type leaves map null, so the bitmap is silently not stored.
	 */
	public synchronized void putEntry(int type, String key, IdBitmap idBitmap){
		LinkedHashMap<String, CacheEntry> map = null;
		
		if (type == POPULAR_LUCKY_CACHE_TYPE){
			map = this.popularCache;
		} else if (type == RECENT_CACHE_TYPE){
			map = this.recentCache;
		} else if (type == DETAIL_CACHE_TYPE){
			map = this.detailCache;
		} else if (type == CATEGORY_CACHE_TYPE){
			map = this.categoryCache;
		} else if (type == MOREGAMES_CACHE_TYPE){
			map = this.moreGamesCache;
		} else if (type == DETAIL_OFFSET_CACHE_TYPE){
			map = this.detailOffsetCache;
		}
		
		if (map != null)
			this.putEntry(map, key, idBitmap);
	}
	
	/**
	 * The limit is chosen by comparing map identity; a map that matches none keeps limit 0, which
	 * would empty it.
	 */
	private void cleanOlds(LinkedHashMap<String, CacheEntry> map){
		int limit = 0;
		
		if (map == this.popularCache)
			limit = this.CACHE_ENTRY_LIMIT[POPULAR_LUCKY_CACHE_TYPE];
		
		if (map == this.recentCache)
			limit = this.CACHE_ENTRY_LIMIT[RECENT_CACHE_TYPE];
		else if (map == this.detailCache)
			limit = this.CACHE_ENTRY_LIMIT[DETAIL_CACHE_TYPE];
		else if (map == this.categoryCache)
			limit = this.CACHE_ENTRY_LIMIT[CATEGORY_CACHE_TYPE];
		else if (map == this.moreGamesCache)
			limit = this.CACHE_ENTRY_LIMIT[MOREGAMES_CACHE_TYPE];
		else if (map == this.detailOffsetCache)
			limit = this.CACHE_ENTRY_LIMIT[DETAIL_OFFSET_CACHE_TYPE];
		

		
		// Each pass removes only the first key in iteration order. Because hits are reinserted at
		// the tail, that key is the least recently read or inserted entry. For example, a third
		// distinct put into the detail cache brings its size to 3, over its limit of 2, so the
		// oldest entry is dropped.
		while (map.size() > limit){
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();){
				String key = iterator.next();
				
				if (map.get(key) != null)
					map.get(key).obj.recycle();
				
				map.remove(key);
				break;
			}
		}
	}
	
	/**
	 * An existing key keeps its original entry and timestamp, so putting it again neither replaces
	 * the bitmap nor extends its life.
	 */
	private void putEntry(LinkedHashMap<String, CacheEntry> map, String key, IdBitmap idBitmap){			
		if (!map.containsKey(key)){
			map.put(key, new CacheEntry(idBitmap, Calendar.getInstance().getTimeInMillis()));
			
			this.cleanOlds(map);
		}
	}
	
	// categoria/giochi
	
	public synchronized Vector<Category> getCategories(){
		// A stale or absent list is nulled and null is returned so the caller refetches; for
		// example, a list stored 11 minutes ago is dropped here.
		if (this.categories != null && Calendar.getInstance().getTimeInMillis() - this.categoriesTime < this.CACHE_TIME_LIMIT)
			return this.categories;
		else{
			this.categories = null;
		}
		
		return null;
	}
	
	public synchronized Vector<Category> getStrangeCategories(){
		if (this.strangeCategories != null && Calendar.getInstance().getTimeInMillis() - this.strangeCategoriesTime < this.CACHE_TIME_LIMIT)
			return this.strangeCategories;
		else{
			this.strangeCategories = null;
		}
		
		return null;
	}
	
	public synchronized void putCategories(Vector<Category> categories){
		this.categoriesTime = Calendar.getInstance().getTimeInMillis();
		this.categories = categories;
	}
	
	public synchronized void putStrangeCategories(Vector<Category> categories){
		this.strangeCategoriesTime = Calendar.getInstance().getTimeInMillis();
		this.strangeCategories = categories;
	}
	
	/**
	 * Only the list references are cleared; their timestamps are set again on the next put.
	 */
	public synchronized void clearCategories(){
		this.categories = null;
		this.strangeCategories = null;
	}
	
	// moregames
	public synchronized Vector<MoreGame> getMoreGames(){
		if (this.moreGames != null && Calendar.getInstance().getTimeInMillis() - this.moreGamesTime < this.CACHE_TIME_LIMIT)
			return this.moreGames;
		else{
			this.moreGames = null;
		}
		
		return null;
	}
	
	public synchronized void putMoreGames(Vector<MoreGame> moreGames){
		this.moreGamesTime = Calendar.getInstance().getTimeInMillis();
		this.moreGames = moreGames;
	}
	
	public synchronized void clearMoreGames(){
		this.moreGames = null;
		
	}
	
	public synchronized void clearDetailOffset(){
		this.detailOffsetCache.clear();
	}
	
	/**
	 * Empties every cache and list. Unlike eviction and expiry, it does not call recycle on the
	 * dropped bitmaps before asking the VM to collect.
	 */
	public synchronized void clearAll(){
		this.recentCache.clear();
		this.popularCache.clear();
		this.categoryCache.clear();
		this.detailCache.clear();
		this.moreGamesCache.clear();
		this.detailOffsetCache.clear();
		this.categories = null;
		this.strangeCategories = null;
		this.moreGames = null;
		
		System.gc();
	}
	
	/**
	 * Expiry counts from insertion, not from the last read: a hit is removed and reinserted only
	 * to move it to the tail for eviction order, and it keeps its timestamp. With the 600000 ms
	 * limit, an entry stored at time t is returned until t+599999, and from t+600000 it is
	 * recycled and removed.
	 */
	private IdBitmap getEntry(LinkedHashMap<String, CacheEntry> map, String key){
		if (map.containsKey(key)){
			final CacheEntry entry = map.get(key);
			
			if (Calendar.getInstance().getTimeInMillis() - entry.timestamp < this.CACHE_TIME_LIMIT){
				map.remove(key);
				map.put(key, entry);
				
				return entry.obj;
			}
			else{
				if (map.get(key) != null)
					map.get(key).obj.recycle();
				
				map.remove(key);
			}
		}
		
		return null;
	}
	
	private class CacheEntry{
		public IdBitmap obj;
		public long timestamp;
		
		public CacheEntry(IdBitmap obj, long timestamp){
			this.obj = obj;
			this.timestamp = timestamp;
		}
	}
}
