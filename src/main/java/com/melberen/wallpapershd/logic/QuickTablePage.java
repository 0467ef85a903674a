/*
 * Shows a page of four wallpaper thumbnails in a two-by-two grid, filling each cell from the cache
 * or by starting a download. setPageNumber (or setOffsets) and setCategory choose which images the
 * page holds. loadImages can prefetch them into the cache, and addViewToParentView builds the rows
 * and shows them. Each finished download reaches message through the handler, which scales the
 * bitmap to its cell, caches it and shows it once the rows exist. A click on a thumbnail opens the
 * detail view for that image.
 */
package com.melberen.wallpapershd.logic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melberen.wallpapershd.R;
import com.melberen.wallpapershd.WallpapersHD;
import com.melberen.wallpapershd.managers.CacheManager;
import com.melberen.wallpapershd.managers.CommManager;
import com.melberen.wallpapershd.utils.media.QuickImageLoader;

/**
 * Cells are numbered 0 to 3: 0 and 1 are cell0 and cell1 of row1, and 2 and 3 are cell0 and cell1
 * of row2.
 */
public class QuickTablePage implements QuickImageLoader.ImageCallback {

	private MessageHandler handler;
	private ImageClickListener imageClickListener;
	private LinearLayout row1;
	private LinearLayout row2;
	private WallpapersHD freeWallpapers;
	private LayoutInflater li;
	/**
	 * Wallpaper id shown in each cell, which is also used as that cell's ImageView id.
	 */
	private int[] ids;
	/**
	 * 1-based image number for each cell, or -1 when the cell has no image.
	 */
	private int[] offsets;
	/**
	 * One loader per cell, so that a page change can abort the downloads still running.
	 */
	private QuickImageLoader[] imageLoaders;
	private Animation[] fadeInAnimations;
	private int pageNumber;
	private int category;
	/**
	 * Category of the latest categorised request, compared in message so that results for an
	 * earlier category are dropped.
	 */
	private int requestedCategory;
	private int cacheType;
	private ViewGroup parent;

	public QuickTablePage(LayoutInflater li, WallpapersHD freeWallpapers) {
		this.li = li;
		this.freeWallpapers = freeWallpapers;
		// -1 means no category; it also chooses the plain cache key and the uncategorised request.
		this.category = -1;
		this.pageNumber = -1;
		this.ids = new int[4];
		// Four cells, but the nine-argument setOffsets writes nine slots.
		this.offsets = new int[9];

		this.imageLoaders = new QuickImageLoader[4];
		// One animation per cell, so each fade-in can start on its own.
		this.fadeInAnimations = new Animation[4];
		for (int i = 0; i < 4; i++) {
			this.fadeInAnimations[i] = AnimationUtils.loadAnimation(this.freeWallpapers,
					R.anim.page_next_enter);
			this.fadeInAnimations[i].setDuration(this.freeWallpapers.ENTER_ANIMATION_SPEED);
		}

		// Instantiate the listeners that will react to events
		this.handler = new MessageHandler(this);
		// The handler binds to the Looper of the constructing thread, so the page must be built on
		// a thread that has one.
		this.imageClickListener = new ImageClickListener(this);
	}

	/**
	 * Takes explicit image numbers, then blanks each slot whose index on this page is past the
	 * last image. For example, with 10 images on page 2, slots 2 and 3 (indices 10 and 11) become
	 * -1.
	 */
	public void setOffsets(int p1, int p2, int p3, int p4) {
		this.offsets[0] = p1;
		this.offsets[1] = p2;
		this.offsets[2] = p3;
		this.offsets[3] = p4;
		for (int i = 0; i < 4; i++)
			if ((this.pageNumber * 4 + i) > (this.freeWallpapers.getNumImages() - 1))
				this.offsets[i] = -1;
	}

	/**
	 * Same rule with nine slots per page: index pageNumber*9+i must be below getNumImages().
	 */
	public void setOffsets(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9) {
		this.offsets[0] = p1;
		this.offsets[1] = p2;
		this.offsets[2] = p3;
		this.offsets[3] = p4;
		this.offsets[4] = p5;
		this.offsets[5] = p6;
		this.offsets[6] = p7;
		this.offsets[7] = p8;
		this.offsets[8] = p9;
		for (int i = 0; i < 9; i++)
			if ((this.pageNumber * 9 + i) > (this.freeWallpapers.getNumImages() - 1))
				this.offsets[i] = -1;
	}

	public void setCategory(int p1) {
		this.category = p1;
	}

	/**
	 * Numbers the cells pageNumber*4+1 to pageNumber*4+4. For example, page 2 with 10 images gives
	 * 9, 10, -1, -1.
	 */
	public void setPageNumber(int np) {
		this.pageNumber = np;
		// Add numbers to the offsets array
		for (int i = 0; i < 4; i++){
			if ((this.pageNumber * 4 + i) > (this.freeWallpapers.getNumImages() - 1))
				this.offsets[i] = -1;
			else
				this.offsets[i] = this.pageNumber * 4 + (i + 1);
			// Aborts any download from the previous page so it does not keep running for a cell
			// that now holds another image.
			if (this.imageLoaders[i] != null) {
				this.imageLoaders[i].abort();
				this.imageLoaders[i] = null;
			}
			}
	}

	/**
	 * Prefetch only: it starts loaders for cache misses but shows nothing, because no rows exist
	 * yet, so message only caches these results. It also stores parent, which message searches
	 * when the rows are missing.
	 */
	public void loadImages(ViewGroup parent, String device, int cacheType) {
		this.cacheType = cacheType;
		this.parent = parent;

		// Request images that are not cached yet, if offset is valid
		CacheManager cm = CacheManager.getInstance();
		for (int i = 0; i < 4; i++) {
			if (this.offsets[i] >= 0) {
				IdBitmap ib = null;
				String offsetAsString = String.valueOf(this.offsets[i]);
				// Cache keys are the offset alone, or category-offset when a category is set; for
				// example, category 5 and offset 9 give "5-9".
				if (this.category == -1)
					ib = cm.getEntry(cacheType, offsetAsString);
				else
					ib = cm.getEntry(cacheType, String.valueOf(this.category)
							+ "-" + offsetAsString);
				if (ib == null) {
					// Uncategorised requests ask for the recent list only with RECENT_CACHE_TYPE
					// and otherwise for the popular list; categorised requests always ask for the
					// popular list.
					if (this.category == -1)
						this.imageLoaders[i] = new QuickImageLoader(
								CommManager
										.getRequestWithOffset((cacheType == CacheManager.RECENT_CACHE_TYPE) ? CommManager.ACT_QUICK_RECENT
												: "QuickPopular",
												offsetAsString, device), this, i,
								Integer.parseInt(offsetAsString));
					else {
						this.imageLoaders[i] = new QuickImageLoader(
								CommManager.getRequestWithOffsetAndCategory(
										"QuickPopular", offsetAsString,
										String.valueOf(this.category), device),
								this, i, Integer.parseInt(offsetAsString));
						this.requestedCategory = this.category;
					}
					this.imageLoaders[i].start();
				}
			}
		}
	}

	/**
	 * Adds two fresh rows at the top of parent, then shows cached images at once, downloads the
	 * missing ones, and hides the spinner of each cell that has no image.
	 */
	public void addViewToParentView(ViewGroup parent, String device,
			int cacheType) {
		if (parent != null) {
			this.cacheType = cacheType;

			// Inflate the view
			this.row1 = (LinearLayout) this.li.inflate(
					R.layout.preview_table_row, null);
			this.row1.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
			this.row2 = (LinearLayout) this.li.inflate(
					R.layout.preview_table_row, null);
			this.row2.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
			parent.addView(this.row1, 0);
			parent.addView(this.row2, 1);

			// Retrieve images if offset is valid
			CacheManager cm = CacheManager.getInstance();
			for (int i = 0; i < 4; i++) {
				if (this.offsets[i] >= 0) {
					IdBitmap ib = null;
					String offsetAsString = String.valueOf(this.offsets[i]);
					if (this.category == -1)
						ib = cm.getEntry(cacheType, offsetAsString);
					else
						ib = cm.getEntry(cacheType, String.valueOf(this.category)
								+ "-" + offsetAsString);
					// A cache hit is drawn straight away, so prefetched images appear without
					// waiting for the handler.
					if (ib != null) {
						this.displayImage(i, ib.id, ib.bitmap);
					} else {
						if (this.category == -1)
							this.imageLoaders[i] = new QuickImageLoader(
									CommManager.getRequestWithOffset(
											(cacheType == CacheManager.RECENT_CACHE_TYPE) ? CommManager.ACT_QUICK_RECENT
													: "QuickPopular",
											offsetAsString, device), this,
									i, Integer.parseInt(offsetAsString));
						else {
							this.imageLoaders[i] = new QuickImageLoader(
									CommManager.getRequestWithOffsetAndCategory(
											"QuickPopular", offsetAsString,
											String.valueOf(this.category),
											device), this, i,
									Integer.parseInt(offsetAsString));
							this.requestedCategory = this.category;
						}
						this.imageLoaders[i].start();
					}
				} else {
					// If no image is needed, just hide the progress spinner
					if (i == 0)
						this.row1.findViewById(R.id.progress_small0)
								.setVisibility(View.INVISIBLE);
					else if (i == 1)
						this.row1.findViewById(R.id.progress_small1)
								.setVisibility(View.INVISIBLE);
					else if (i == 2)
						this.row2.findViewById(R.id.progress_small0)
								.setVisibility(View.INVISIBLE);
					else if (i == 3)
						this.row2.findViewById(R.id.progress_small1)
								.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * position must be 0 to 3, or no cell is found. Replacing the cell's children removes its
	 * progress spinner.
	 */
	private void displayImage(int position, int id, Bitmap bitmap) {
		// Find the cell whose progress spinner gets replaced
		LinearLayout ll = null;
		if (position == 0)
			ll = (LinearLayout) this.row1.findViewById(R.id.cell0);
		else if (position == 1)
			ll = (LinearLayout) this.row1.findViewById(R.id.cell1);
		else if (position == 2)
			ll = (LinearLayout) this.row2.findViewById(R.id.cell0);
		else if (position == 3)
			ll = (LinearLayout) this.row2.findViewById(R.id.cell1);

		// Create the image view and add it to the parent
		this.ids[position] = id;
		ImageView iw = new ImageView(ll.getContext());
		iw.startAnimation(this.fadeInAnimations[position]);
		iw.setClickable(true);
		iw.setOnClickListener(this.imageClickListener);
		iw.setOnTouchListener(this.freeWallpapers.getGestureListener());
		// Reusing the wallpaper id as the view id lets the click listener read it back from the
		// view.
		iw.setId(this.ids[position]);
		iw.setImageBitmap(bitmap);
		ll.removeAllViews();
		ll.addView(iw);
		ll.requestLayout();
	}

	/**
	 * Runs on the handler's thread. A result counts only if the cell has a measured size, the cell
	 * still wants the same offset (so late downloads from an earlier page are dropped), and the
	 * category has not changed since the request.
	 */
	public void message(final Message msg) {
		if (this.row1 == null) {
			// If rows were not yet added to the parent... I am asuming only
			// cell0 will be always present!
			LinearLayout curCell = (LinearLayout) this.parent
					.findViewById(R.id.cell0);

			// Test for validity
			if (curCell != null && curCell.getWidth() > 0
					&& curCell.getHeight() > 0
					&& this.offsets[msg.what] == msg.arg2
					&& (this.category == -1 || this.requestedCategory == this.category)) {

				// Create scaled bitmap
				Bitmap bm = Bitmap.createScaledBitmap(
						(Bitmap) msg.obj, curCell.getWidth(),
						curCell.getHeight(), true);
				// createScaledBitmap can return the source itself when the size already matches,
				// so the original is recycled only when a new copy was made.
				if (bm != msg.obj)
					((Bitmap) msg.obj).recycle();

				// Add the result to cache
				CacheManager cm = CacheManager.getInstance();
				if (this.category == -1)
					cm.putEntry(this.cacheType,
							String.valueOf(this.offsets[msg.what]),
							new IdBitmap(msg.arg1, bm));
				else
					cm.putEntry(this.cacheType, String.valueOf(this.category)
							+ "-" + String.valueOf(this.offsets[msg.what]),
							new IdBitmap(msg.arg1, bm));
			}
		} else {
			// With the rows present, msg.what picks the cell using the same 0 to 3 mapping as
			// displayImage.
			LinearLayout curCell = null;
			if (msg.what == 0)
				curCell = (LinearLayout) this.row1.findViewById(R.id.cell0);
			else if (msg.what == 1)
				curCell = (LinearLayout) this.row1.findViewById(R.id.cell1);
			else if (msg.what == 2)
				curCell = (LinearLayout) this.row2.findViewById(R.id.cell0);
			else if (msg.what == 3)
				curCell = (LinearLayout) this.row2.findViewById(R.id.cell1);

			// Test for validity
			if (curCell != null && curCell.getWidth() > 0
					&& curCell.getHeight() > 0
					&& this.offsets[msg.what] == msg.arg2
					&& (this.category == -1 || this.requestedCategory == this.category)) {

				// Create scaled bitmap
				Bitmap bm = Bitmap.createScaledBitmap(
						(Bitmap) msg.obj, curCell.getWidth(),
						curCell.getHeight(), true);
				if (bm != msg.obj)
					((Bitmap) msg.obj).recycle();

				// Add the result to cache
				CacheManager cm = CacheManager.getInstance();
				if (this.category == -1)
					cm.putEntry(this.cacheType,
							String.valueOf(this.offsets[msg.what]),
							new IdBitmap(msg.arg1, bm));
				else
					cm.putEntry(this.cacheType, String.valueOf(this.category)
							+ "-" + String.valueOf(this.offsets[msg.what]),
							new IdBitmap(msg.arg1, bm));

				// Update display
				this.displayImage(msg.what, msg.arg1, bm);
			}
		}
	}

	/**
	 * Results with no bitmap are ignored, so that cell keeps its spinner.
	 */
	@Override
	public void onImageReceived(final int column, final int offset,
			Bitmap result, String id) {
		if (result != null) {
			// Send the image to the UI thread so that is will allocate it
			Message m = this.handler.obtainMessage(column, Integer
					.parseInt(id), offset, result);
			// Message fields carry the cell in what, the parsed wallpaper id in arg1, the offset
			// in arg2 and the bitmap in obj.
			this.handler.sendMessage(m);
		}
	}

	/**
	 * Forwards each message to the page so bitmap handling and view changes happen on the
	 * handler's thread.
	 */
	private class MessageHandler extends Handler {
		private QuickTablePage quickTablePage;

		public MessageHandler(QuickTablePage qTP) {
			this.quickTablePage = qTP;
		}

		@Override
		public void handleMessage(Message msg) {
			this.quickTablePage.message(msg);
		}
	}

	/**
	 * Works out the 1-based image number of the clicked thumbnail and opens it in the detail view.
	 */
	private class ImageClickListener implements View.OnClickListener {
		private QuickTablePage quickTablePage;

		public ImageClickListener(QuickTablePage qTP) {
			this.quickTablePage = qTP;
		}

		@Override
		public void onClick(View view) {
			// Starts from the page base and adds 1 to 4 for whichever cell holds the clicked view.
			// For example, row2 cell0 on page 2 gives 8 + 3 = 11, which matches that cell's
			// offset.
			int clickedImg = this.quickTablePage.pageNumber * 4;
			ImageView iw = (ImageView) view;
			// Find the image that was clicked
			LinearLayout ll = null;
			ll = (LinearLayout) row1.findViewById(R.id.cell0);
			if (ll != null && ll.getChildCount() > 0)
				if (ll.getChildAt(0) == iw)
					clickedImg++;
			ll = (LinearLayout) row1.findViewById(R.id.cell1);
			if (ll != null && ll.getChildCount() > 0)
				if (ll.getChildAt(0) == iw)
					clickedImg += 2;
			ll = (LinearLayout) row2.findViewById(R.id.cell0);
			if (ll != null && ll.getChildCount() > 0)
				if (ll.getChildAt(0) == iw)
					clickedImg += 3;
			ll = (LinearLayout) row2.findViewById(R.id.cell1);
			if (ll != null && ll.getChildCount() > 0)
				if (ll.getChildAt(0) == iw)
					clickedImg += 4;
			// Launch the detail view
			this.quickTablePage.freeWallpapers.loadDetail(iw.getId(), clickedImg);
		}
	}

}
