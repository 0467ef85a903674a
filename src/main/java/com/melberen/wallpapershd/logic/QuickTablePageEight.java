/*
 * Fills one page of eight wallpaper thumbnails, laid out as two rows of four cells. setPageNumber
 * turns the page into 1-based offsets per slot. loadImages only prefetches into CacheManager,
 * while addViewToParentView inflates the rows, shows cached bitmaps at once and starts a
 * QuickImageLoader for each other slot. Loader results come in through onImageReceived and are
 * posted to a Handler, so message() runs on the thread that built this page. There each result is
 * scaled to cell size, cached under "offset" or "category-offset", and shown when the rows exist.
 * A click maps the tapped image back to its 1-based position and opens the detail view.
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
 * Acts as the image callback for every loader it creates; the slot index passed to each loader
 * comes back as the message's what field.
 */
public class QuickTablePageEight implements QuickImageLoader.ImageCallback  {

    private LayoutInflater li;
    private WallpapersHD freeWallpapers;
    private LinearLayout row1;
    private LinearLayout row2;
    /**
     * Image id per slot, written whenever a thumbnail is displayed.
     */
    private int[] ids;
    /**
     * Per slot, the 1-based global image offset, or -1 when the slot is past the last image and
     * stays empty.
     */
    private int[] offsets;
    /**
     * -1 means no category; cache keys and requests then use the plain offset.
     */
    private int category;
    /**
     * Category of the latest categorized request; message() drops results once it differs from
     * category.
     */
    private int requestedCategory;
    private int pageNumber;
    /**
     * In-flight loader per slot, kept so setPageNumber can abort loads for a page that is no
     * longer shown.
     */
    private QuickImageLoader[] imageLoaders;
    private Animation[] fadeInAnimations;
    private MessageHandler handler;
    private ViewGroup parent;
    private ImageClickListener imageClickListener;
    private int cacheType;
    
    public QuickTablePageEight(LayoutInflater layoutInflater, WallpapersHD activity) {
        li = layoutInflater;
        freeWallpapers = activity;
        // Both start at -1 until setCategory and setPageNumber are called.
        category = -1;
        pageNumber = -1;
        ids = new int[8];
        offsets = new int[8];
        imageLoaders = new QuickImageLoader[8];
        fadeInAnimations = new Animation[8];
        for (int i = 0; i < 8; i++) {
            // Each slot gets its own Animation instance, so fade-ins on different cells do not
            // share one animation's timing state.
            fadeInAnimations[i] = AnimationUtils.loadAnimation(freeWallpapers, R.anim.page_next_enter);
            fadeInAnimations[i].setDuration(freeWallpapers.ENTER_ANIMATION_SPEED);
        }
        handler = new MessageHandler(this);
        imageClickListener = new ImageClickListener(this);
    }
    
    /**
     * Overwrites all eight offsets, then blanks any slot past the image count using the current
     * pageNumber, so setPageNumber must come first. With 20 images on page 2, slots 4 to 7 map to
     * indexes 20 to 23, which exceed 19, and become -1.
     */
    public void setOffsets(int offset0, int offset1, int offset2, int offset3, int offset4, int offset5, int offset6, int offset7) {
        this.offsets[0] = offset0;
        this.offsets[1] = offset1;
        this.offsets[2] = offset2;
        this.offsets[3] = offset3;
        this.offsets[4] = offset4;
        this.offsets[5] = offset5;
        this.offsets[6] = offset6;
        this.offsets[7] = offset7;
        for (int i = 0; i < 8; i++) {
            if (pageNumber*8+i > freeWallpapers.getNumImages()-1) {
                this.offsets[i] = -1;
            }
        }
    }
    
    public void setCategory(int category) {
        this.category = category;
    }
    
    /**
     * Offset is pageNumber*8+i+1, so page 1 slot 3 gets 12. Running loaders are aborted and
     * dropped, because their slots now belong to other images.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        for (int i = 0; i < 8; i++) {
            if ((pageNumber*8+i) > freeWallpapers.getNumImages()-1) {
                this.offsets[i] = -1;
            } else {
                this.offsets[i] = (pageNumber*8+i+1);
            }
            if (imageLoaders[i] != null) {
                imageLoaders[i].abort();
                imageLoaders[i] = null;
            }
        }
    }

    /**
     * Prefetch only: no rows exist yet, so nothing is displayed and each result goes into the
     * cache through message(). Cached slots start no loader. The parent is stored so message() can
     * size results from its cell0.
     */
    public void loadImages(ViewGroup parent, String device, int cacheType) {
        this.cacheType = cacheType;
        this.parent = parent;
        CacheManager cacheManager = CacheManager.getInstance();
        for (int i = 0; i < 8; i++) {
            if (offsets[i] >= 0) {
                String offset = String.valueOf(offsets[i]);
                IdBitmap idBitmap;
                if (category == -1) {
                    idBitmap = cacheManager.getEntry(cacheType, offset);
                } else {
                    idBitmap = cacheManager.getEntry(cacheType, String.valueOf(category)+"-"+offset);
                }
                if (idBitmap == null) {
                    if (category == -1) {
                        // Only the uncategorized request switches on RECENT_CACHE_TYPE. Categorized
                        // requests always ask for "QuickPopular".
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffset(cacheType == CacheManager.RECENT_CACHE_TYPE ? CommManager.ACT_QUICK_RECENT : "QuickPopular", offset, device), this, i, Integer.parseInt(offset));
                    } else {
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffsetAndCategory("QuickPopular", offset, String.valueOf(category), device), this, i, Integer.parseInt(offset));
                        // Recorded so a result arriving after a category switch can be recognized
                        // and skipped.
                        requestedCategory = category;
                    }
                    imageLoaders[i].start();
                }
            }
        }
    }
    
    /**
     * Does nothing for a null parent. Otherwise it builds the two rows and fills each slot from
     * the cache or a new loader.
     */
    public void addViewToParentView(ViewGroup parentLayout, String device, int cacheType) {
        if (parentLayout == null) return;
        this.cacheType = cacheType;
        row1 = (LinearLayout)li.inflate(R.layout.preview_table_row_eight, null);
        row1.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
        row2 = (LinearLayout)li.inflate(R.layout.preview_table_row_eight, null);
        row2.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
        // Inserting at indexes 0 and 1 puts both rows above any children the parent already has.
        parentLayout.addView(row1, 0);
        parentLayout.addView(row2, 1);
        CacheManager cacheManager = CacheManager.getInstance();
        for (int i = 0; i < 8; i++) {
            if (offsets[i] >= 0) {
                String offset = String.valueOf(offsets[i]);
                IdBitmap idBitmap;
                if (category == -1) {
                    idBitmap = cacheManager.getEntry(cacheType, offset);
                } else {
                    idBitmap = cacheManager.getEntry(cacheType, String.valueOf(category)+"-"+offset);
                }
                // A cache hit is shown immediately with no network request.
                if (idBitmap != null) {
                    displayImage(i, idBitmap.id, idBitmap.bitmap);
                } else {
                    if (category == -1) {
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffset(cacheType == CacheManager.RECENT_CACHE_TYPE ? CommManager.ACT_QUICK_RECENT : "QuickPopular", offset, device), this, i, Integer.parseInt(offset));
                    } else {
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffsetAndCategory("QuickPopular", offset, String.valueOf(category), device), this, i, Integer.parseInt(offset));
                        requestedCategory = category;
                    }
                    imageLoaders[i].start();
                }
            } else {
                // An empty slot gets no image, so its progress spinner is hidden instead of
                // spinning forever.
                if (i == 0) {
                    row1.findViewById(R.id.progress_small0).setVisibility(View.INVISIBLE);
                } else if (i == 1) {
                    row1.findViewById(R.id.progress_small1).setVisibility(View.INVISIBLE);
                } else if (i == 2) {
                    row1.findViewById(R.id.progress_small2).setVisibility(View.INVISIBLE);
                } else if (i == 3) {
                    row1.findViewById(R.id.progress_small3).setVisibility(View.INVISIBLE);
                } else if (i == 4) {
                    row2.findViewById(R.id.progress_small0).setVisibility(View.INVISIBLE);
                } else if (i == 5) {
                    row2.findViewById(R.id.progress_small1).setVisibility(View.INVISIBLE);
                } else if (i == 6) {
                    row2.findViewById(R.id.progress_small2).setVisibility(View.INVISIBLE);
                } else if (i == 7) {
                    row2.findViewById(R.id.progress_small3).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    /**
     * Slots 0 to 3 are row1 cells 0 to 3, and slots 4 to 7 are row2 cells 0 to 3. Any other
     * position leaves cell null and the call throws.
     */
    private void displayImage(int position, int id, Bitmap bitmap) {
        LinearLayout cell = null;
        if (position == 0) {
            cell = (LinearLayout)row1.findViewById(R.id.cell0);
        } else if (position == 1) {
            cell = (LinearLayout)row1.findViewById(R.id.cell1);
        } else if (position == 2) {
            cell = (LinearLayout)row1.findViewById(R.id.cell2);
        } else if (position == 3) {
            cell = (LinearLayout)row1.findViewById(R.id.cell3);
        } else if (position == 4) {
            cell = (LinearLayout)row2.findViewById(R.id.cell0);
        } else if (position == 5) {
            cell = (LinearLayout)row2.findViewById(R.id.cell1);
        } else if (position == 6) {
            cell = (LinearLayout)row2.findViewById(R.id.cell2);
        } else if (position == 7) {
            cell = (LinearLayout)row2.findViewById(R.id.cell3);
        }
        ids[position] = id;
        // The new view's id is set to the image id, which the click listener later passes to
        // loadDetail.
        ImageView image = new ImageView(cell.getContext());
        image.startAnimation(fadeInAnimations[position]);
        image.setClickable(true);
        image.setOnClickListener(imageClickListener);
        image.setOnTouchListener(freeWallpapers.getGestureListener());
        image.setId(id);
        image.setImageBitmap(bitmap);
        // Clearing the cell removes the spinner or any earlier thumbnail before the new image is
        // added.
        cell.removeAllViews();
        cell.addView(image);
        cell.requestLayout();
    }
        
    /**
     * A null bitmap is ignored, so that slot keeps its spinner. The id string must parse as an
     * int, or the parse throws before anything is posted.
     */
    @Override
    public void onImageReceived(int position, int offset, Bitmap bitmap, String id) {
        if (bitmap == null) return;
        // Packs the result as what = slot, arg1 = image id, arg2 = offset and obj = bitmap.
        Message message = handler.obtainMessage(position, Integer.parseInt(id), offset, bitmap);
        handler.sendMessage(message);
    }
    
    /**
     * Handles one loader result on the handler's thread. The branch depends on whether the rows
     * have been inflated.
     */
    public void message(Message message) {
        // Prefetch path: with no rows, the size of cell0 found in the stored parent is the target
        // size for every slot, and the result is only cached.
        if (row1 == null) {
            LinearLayout cell = (LinearLayout)parent.findViewById(R.id.cell0);
            // A result is used only if the target cell has been laid out with a nonzero size, the
            // slot still holds the offset the request was made for, and the category has not
            // changed. If the page moved from 0 to 1, slot 2 now holds 11, so a late result with
            // arg2 = 3 is skipped.
            if (cell != null && cell.getWidth() > 0 && cell.getHeight() > 0 && offsets[message.what] == message.arg2 && (category == -1 || requestedCategory == category)) {
                Bitmap resampled = Bitmap.createScaledBitmap((Bitmap)message.obj, cell.getWidth(), cell.getHeight(), true);
                // createScaledBitmap can return the same object when the size already matches;
                // only a separate original is recycled, so the cached bitmap stays usable.
                if (resampled != message.obj) {
                    ((Bitmap)message.obj).recycle();
                }
                CacheManager cacheManager = CacheManager.getInstance();
                if (category == -1) {
                    cacheManager.putEntry(cacheType, String.valueOf(offsets[message.what]), new IdBitmap(message.arg1, resampled));
                } else {
                    cacheManager.putEntry(cacheType, String.valueOf(category)+"-"+String.valueOf(offsets[message.what]), new IdBitmap(message.arg1, resampled));
                }
            }
            return;
        } else {
            // Select appropriate layout
            LinearLayout cell = null;
            if (message.what == 0) {
                cell = (LinearLayout)row1.findViewById(R.id.cell0);
            } else if (message.what == 1) {
                cell = (LinearLayout)row1.findViewById(R.id.cell1);
            } else if (message.what == 2) {
                cell = (LinearLayout)row1.findViewById(R.id.cell2);
            } else if (message.what == 3) {
                cell = (LinearLayout)row1.findViewById(R.id.cell3);
            } else if (message.what == 4) {
                cell = (LinearLayout)row2.findViewById(R.id.cell0);
            } else if (message.what == 5) {
                cell = (LinearLayout)row2.findViewById(R.id.cell1);
            } else if (message.what == 6) {
                cell = (LinearLayout)row2.findViewById(R.id.cell2);
            } else if (message.what == 7) {
                cell = (LinearLayout)row2.findViewById(R.id.cell3);
            }
            if (cell.getWidth() > 0 && cell.getHeight() > 0 && offsets[message.what] == message.arg2 && (category == -1 || requestedCategory == category)) { // validate that offsets match and sizes are right
                // Build image
                Bitmap resampled = Bitmap.createScaledBitmap((Bitmap)message.obj, cell.getWidth(), cell.getHeight(), true);
                if (resampled != message.obj) {
                    ((Bitmap)message.obj).recycle();
                }
                // The cache key has the same form that loadImages and addViewToParentView look up,
                // so a later rebuild of this page finds the scaled bitmap.
                CacheManager cacheManager = CacheManager.getInstance();
                if (category == -1) {
                    cacheManager.putEntry(cacheType, String.valueOf(offsets[message.what]), new IdBitmap(message.arg1, resampled));
                } else {
                    cacheManager.putEntry(cacheType, String.valueOf(category)+"-"+String.valueOf(offsets[message.what]), new IdBitmap(message.arg1, resampled));
                }
                displayImage(message.what, message.arg1, resampled);
            }
        }
    }
    
    /**
     * Forwards every message to the page's message(), which does all the work.
     */
    private class MessageHandler extends Handler {
        
        private QuickTablePageEight quickTablePageEight;
        
        public MessageHandler(QuickTablePageEight quickTablePageEight) {
            this.quickTablePageEight = quickTablePageEight;
        }
        
        @Override
        public void handleMessage(Message message) {
            quickTablePageEight.message(message);
        }
    }
    
    /**
     * Finds which cell holds the clicked view to compute its global position.
     */
    private class ImageClickListener implements View.OnClickListener {
        
        private QuickTablePageEight quickTablePageEight;
        
        public ImageClickListener(QuickTablePageEight quickTablePageEight) {
            this.quickTablePageEight = quickTablePageEight;
        }
        
        @Override
        public void onClick(View v) {
            // Starts at the page base and adds the cell's 1-based slot number. On page 2, a tap in
            // row2 cell1 gives 16 + 6 = 22, the same value setPageNumber gives slot 5. If no cell
            // matches, pos stays at the base.
            int pos = pageNumber*8;
            ImageView image = (ImageView)v;
            LinearLayout cell;
            cell = (LinearLayout)row1.findViewById(R.id.cell0);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 1;
            }
            cell = (LinearLayout)row1.findViewById(R.id.cell1);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 2;
            }
            cell = (LinearLayout)row1.findViewById(R.id.cell2);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 3;
            }
            cell = (LinearLayout)row1.findViewById(R.id.cell3);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 4;
            }
            cell = (LinearLayout)row2.findViewById(R.id.cell0);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 5;
            }
            cell = (LinearLayout)row2.findViewById(R.id.cell1);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 6;
            }
            cell = (LinearLayout)row2.findViewById(R.id.cell2);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 7;
            }
            cell = (LinearLayout)row2.findViewById(R.id.cell3);
            if (cell != null && cell.getChildCount() > 0 && cell.getChildAt(0) == image) {
                pos += 8;
            }
            // image.getId() is the wallpaper id set in displayImage, not a layout id.
            quickTablePageEight.freeWallpapers.loadDetail(image.getId(), pos);
        }
    }
}
