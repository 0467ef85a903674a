/*
 * Shows one page of nine wallpaper thumbnails in three rows of three cells. Each slot is bound to
 * a 1-based server offset derived from the page number. Callers set the page (and optionally a
 * category) first. loadImages or addViewToParentView then look each slot up in the shared
 * CacheManager under an "offset" or "category-offset" key, and start a QuickImageLoader for each
 * miss. Loaders report through onImageReceived, which passes the bitmap through a Handler so that
 * message runs on the thread that built this object. message scales and caches the bitmap, and
 * draws it only when the rows exist; otherwise it just fills the cache for a later display.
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

public class QuickTablePageNine implements QuickImageLoader.ImageCallback {
    /**
     * Created in the constructor with the default Handler constructor, so it is bound to the
     * constructing thread's Looper and delivers loader results there.
     */
    private MessageHandler handler;
    private WallpapersHD freeWallpapers;
    private LayoutInflater li;
    private LinearLayout row1;
    private LinearLayout row2;
    private LinearLayout row3;
    /**
     * One animation per cell, so fades started in different cells do not share a single Animation
     * instance.
     */
    private Animation[] fadeInAnimations;
    /**
     * Stays -1 until setPageNumber is called; page p covers image indices 9p to 9p+8.
     */
    private int pageNumber;
    /**
     * Image id last displayed in each of the nine slots, written by displayImage.
     */
    private int[] ids;
    /**
     * Holds the 1-based offset requested for each slot, or -1 for a slot past the last image. It
     * is also compared against replies to discard stale results.
     */
    private int[] offsets = null;
    /**
     * Running loader per slot; null when the slot was served from cache or the page changed.
     */
    private QuickImageLoader[] imageLoaders;
    /**
     * -1 means no category filter; any other value becomes part of both the cache key and the
     * request.
     */
    private int category;
    /**
     * Category of the last category request; message drops a result when this no longer matches
     * category.
     */
    private int requestedCategory;
    private int cacheType;
    /**
     * Kept by loadImages so message can size cache-only bitmaps from the parent's first cell.
     */
    private ViewGroup parent;
    private ImageClickListener imageClickListener;

    public QuickTablePageNine(LayoutInflater li, WallpapersHD freeWallpapers) {
        this.li = li;
        this.freeWallpapers = freeWallpapers;

        category = -1;
        pageNumber = -1;
        ids = new int[9];
        offsets = new int[9];
        imageLoaders = new QuickImageLoader[9];
        fadeInAnimations = new Animation[9];
        for (int i = 0; i < 9; i++) {
            fadeInAnimations[i] = AnimationUtils.loadAnimation(this.freeWallpapers, R.anim.page_next_enter);
            fadeInAnimations[i].setDuration(this.freeWallpapers.ENTER_ANIMATION_SPEED);
        }
        handler = new MessageHandler(this);
        imageClickListener = new ImageClickListener(this);
    }

    /**
     * Overrides the computed offsets, then forces -1 on any slot past the last image using the
     * current pageNumber. With pageNumber still -1 the test is -9+i against the last index, so
     * nothing is clamped.
     */
    public void setOffsets(int imageOffset0, int imageOffset1, int imageOffset2, int imageOffset3,
            int imageOffset4, int imageOffset5, int imageOffset6, int imageOffset7, int imageOffset8) {
        offsets[0] = imageOffset0;
        offsets[1] = imageOffset1;
        offsets[2] = imageOffset2;
        offsets[3] = imageOffset3;
        offsets[4] = imageOffset4;
        offsets[5] = imageOffset5;
        offsets[6] = imageOffset6;
        offsets[7] = imageOffset7;
        offsets[8] = imageOffset8;
        for (int i = 0; i < 9; i++) {
            if ((pageNumber * 9) + i > freeWallpapers.getNumImages() - 1) {
                offsets[i] = -1;
            }
        }
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Recomputes each slot's offset and aborts the previous page's loaders. For example, page 2
     * with 20 images gives slots 0 and 1 offsets 19 and 20, while slots 2 to 8 get -1 because 18+2
     * > 19.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        for (int i = 0; i < 9; i++) {
            if ((pageNumber * 9) + i > freeWallpapers.getNumImages() - 1) {
                offsets[i] = -1;
            } else {
                offsets[i] = (pageNumber * 9) + i + 1;
            }
            // Dropping old loaders stops the previous page's requests; any reply that still
            // arrives fails the offset check in message.
            if (imageLoaders[i] != null) {
                imageLoaders[i].abort();
                imageLoaders[i] = null;
            }
        }
    }

    /**
     * Prefetches the page into the cache without building views. While row1 is null, replies reach
     * the cache-only branch of message.
     */
    public void loadImages(ViewGroup parent, String device, int cacheType) {
        this.cacheType = cacheType;
        this.parent = parent;
        CacheManager cache = CacheManager.getInstance();
        for (int i = 0; i < 9; i++) {
            // Slots marked -1 have no image and get no request.
            if (offsets[i] >= 0) {
                String offset = String.valueOf(offsets[i]);
                String lookup;

                // Key example: offset 12 gives "12" with no category and "3-12" in category 3;
                // message stores results under the same format.
                if (category == -1) {
                    lookup = offset;
                } else {
                    lookup = String.valueOf(category) + "-" + offset;
                }
                IdBitmap bitmap = cache.getEntry(cacheType, lookup);
                // Only cache misses start a network load; cache hits need no work here.
                if (bitmap == null) {
                    if (category == -1) {
                        // RECENT_CACHE_TYPE selects the QuickRecent request. Every other type, and
                        // every category request, uses QuickPopular.
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffset(
                                (cacheType == CacheManager.RECENT_CACHE_TYPE) ? CommManager.ACT_QUICK_RECENT : "QuickPopular",
                                offset, device), this, i, Integer.parseInt(offset));

                    } else {
                        imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffsetAndCategory(
                                "QuickPopular",
                                offset, String.valueOf(category), device),
                                this, i, Integer.parseInt(offset));
                        // Records which category this request was for, so message can reject the
                        // reply if category changes meanwhile.
                        requestedCategory = category;
                    }
                    imageLoaders[i].start();

                }
            }
        }
    }

    /**
     * Inflates the three rows, then fills each slot from the cache or starts a loader for it. A
     * null parent does nothing. The parent field is not updated here.
     */
    public void addViewToParentView(ViewGroup parent, String device, int cacheType) {
        if (parent != null) {
            this.cacheType = cacheType;
            row1 = (LinearLayout) li.inflate(R.layout.preview_table_row_nine, null);
            row1.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
            row2 = (LinearLayout) li.inflate(R.layout.preview_table_row_nine, null);
            row2.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
            row3 = (LinearLayout) li.inflate(R.layout.preview_table_row_nine, null);
            row3.setLayoutParams(WallpapersHD.LP_FILL_PARENT_0_1);
            // Indices 0, 1 and 2 place the rows first in parent, in order, ahead of any existing
            // children.
            parent.addView(row1, 0);
            parent.addView(row2, 1);
            parent.addView(row3, 2);
            CacheManager cache = CacheManager.getInstance();
            for (int i = 0; i < 9; i++) {
                if (offsets[i] >= 0) {
                    String offset = String.valueOf(offsets[i]);
                    String lookup;

                    if (category == -1) {
                        lookup = offset;
                    } else {
                        lookup = String.valueOf(category) + "-" + offset;
                    }
                    IdBitmap bitmap = cache.getEntry(cacheType, lookup);
                    // try to find the bitmap
                    if (bitmap != null) {
                        // Cached bitmaps were already scaled to cell size by message, so they are
                        // shown directly.
                        displayImage(i, bitmap.id, bitmap.bitmap);
                    } else {
                        // The request choice matches loadImages: the recent action is used only
                        // for the recent cache type without a category.
                        if (category == -1) {
                            imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffset(
                                    (cacheType == CacheManager.RECENT_CACHE_TYPE) ? CommManager.ACT_QUICK_RECENT
                                            : "QuickPopular", offset, device),
                                    this, i, Integer.parseInt(offset));

                        } else {
                            imageLoaders[i] = new QuickImageLoader(CommManager.getRequestWithOffsetAndCategory(
                                    "QuickPopular", offset, String.valueOf(category), device),
                                    this, i, Integer.parseInt(offset));
                            requestedCategory = category;
                        }
                        imageLoaders[i].start();
                    }
                } else {
                    // no real picture
                    if (i == 0) {
                        row1.findViewById(R.id.progress_small0).setVisibility(View.INVISIBLE);
                    } else if (i == 1) {
                        row1.findViewById(R.id.progress_small1).setVisibility(View.INVISIBLE);
                    } else if (i == 2) {
                        row1.findViewById(R.id.progress_small2).setVisibility(View.INVISIBLE);
                    } else if (i == 3) {
                        row2.findViewById(R.id.progress_small0).setVisibility(View.INVISIBLE);
                    } else if (i == 4) {
                        row2.findViewById(R.id.progress_small1).setVisibility(View.INVISIBLE);
                    } else if (i == 5) {
                        row2.findViewById(R.id.progress_small2).setVisibility(View.INVISIBLE);
                    } else if (i == 6) {
                        row3.findViewById(R.id.progress_small0).setVisibility(View.INVISIBLE);
                    } else if (i == 7) {
                        row3.findViewById(R.id.progress_small1).setVisibility(View.INVISIBLE);
                    } else if (i == 8) {
                        row3.findViewById(R.id.progress_small2).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Maps the slot to row i/3 and cell i%3; for example, position 5 is row2's cell2. It then
     * replaces the cell's content with a new fading ImageView.
     */
    private void displayImage(int position, int id, Bitmap frame) {
        LinearLayout cell = null;
        if (position == 0) {
            cell = (LinearLayout) row1.findViewById(R.id.cell0);
        } else if (position == 1) {
            cell = (LinearLayout) row1.findViewById(R.id.cell1);
        } else if (position == 2) {
            cell = (LinearLayout) row1.findViewById(R.id.cell2);
        } else if (position == 3) {
            cell = (LinearLayout) row2.findViewById(R.id.cell0);
        } else if (position == 4) {
            cell = (LinearLayout) row2.findViewById(R.id.cell1);
        } else if (position == 5) {
            cell = (LinearLayout) row2.findViewById(R.id.cell2);
        } else if (position == 6) {
            cell = (LinearLayout) row3.findViewById(R.id.cell0);
        } else if (position == 7) {
            cell = (LinearLayout) row3.findViewById(R.id.cell1);
        } else if (position == 8) {
            cell = (LinearLayout) row3.findViewById(R.id.cell2);
        }
        ids[position] = id;
        ImageView imageView = new ImageView(cell.getContext());
        // Each cell uses its own animation from fadeInAnimations, so neighbouring fades run
        // independently.
        imageView.startAnimation(fadeInAnimations[position]);
        imageView.setClickable(true);
        imageView.setOnClickListener(imageClickListener);
        // The app-wide gesture listener also sees touches on thumbnails, alongside the click
        // listener.
        imageView.setOnTouchListener(freeWallpapers.getGestureListener());
        // The image id becomes the view id, which onClick later passes on to loadDetail.
        imageView.setId(id);
        imageView.setImageBitmap(frame);
        // Removing the existing children replaces whatever the cell held, so the cell ends with
        // exactly this one ImageView.
        cell.removeAllViews();
        cell.addView(imageView);
        cell.requestLayout();
    }

    /**
     * One listener is shared by all nine image views; it works out the clicked slot from the view
     * hierarchy.
     */
    private class ImageClickListener implements View.OnClickListener {
        private QuickTablePageNine quickTablePageNine;

        public ImageClickListener(QuickTablePageNine quickTable) {
            quickTablePageNine = quickTable;
        }

        @Override
        public void onClick(View v) {
            // Adds the 1-based index of the cell holding the clicked view, so absoluteId equals
            // that slot's offset. For example, page 2, row2 cell1 (slot 4) gives 18 + 5 = 23.
            int absoluteId = pageNumber * 9;
            ImageView imageView = (ImageView) v;
            LinearLayout wrapper = (LinearLayout) row1.findViewById(R.id.cell0);
            // Each test compares the cell's first child by identity; a view has only one parent,
            // so at most one increment applies.
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 1;
            }
            wrapper = (LinearLayout) row1.findViewById(R.id.cell1);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 2;
            }
            wrapper = (LinearLayout) row1.findViewById(R.id.cell2);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 3;
            }
            wrapper = (LinearLayout) row2.findViewById(R.id.cell0);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 4;
            }
            wrapper = (LinearLayout) row2.findViewById(R.id.cell1);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 5;
            }
            wrapper = (LinearLayout) row2.findViewById(R.id.cell2);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 6;
            }
            wrapper = (LinearLayout) row3.findViewById(R.id.cell0);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 7;
            }
            wrapper = (LinearLayout) row3.findViewById(R.id.cell1);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 8;
            }
            wrapper = (LinearLayout) row3.findViewById(R.id.cell2);
            if (wrapper != null && wrapper.getChildCount() > 0 && wrapper.getChildAt(0) == imageView) {
                absoluteId = absoluteId + 9;
            }
            // Passes the image id stored as the view id and the 1-based position of the slot.
            quickTablePageNine.freeWallpapers.loadDetail(imageView.getId(), absoluteId);
        }

    }

    /**
     * Runs on the handler's thread. msg.what is the slot, arg1 the image id, arg2 the offset that
     * was requested, and obj the downloaded bitmap.
     */
    public void message(Message msg) {
        // With no rows built, the result is only cached, scaled to the first cell found in parent;
        // this path uses the parent stored by loadImages.
        if (row1 == null) {
            //look if there is a image holder at all
            LinearLayout wrapper = (LinearLayout) parent.findViewById(R.id.cell0);
            // A cell that has not been laid out has zero size, so the result is neither scaled nor
            // cached and is dropped.
            if (wrapper != null && wrapper.getWidth() > 0 && wrapper.getHeight() > 0) {
                // check if message original request offset is still the same as the current offset

                if (offsets[msg.what] == msg.arg2
                        && (category == -1 || requestedCategory == category)) {
                    // The category test only matters with a category set, because
                    // requestedCategory holds the last category requested.
                    Bitmap canvas = Bitmap.createScaledBitmap((Bitmap) msg.obj, wrapper.getWidth(), wrapper.getHeight(), true);
                    // createScaledBitmap may return the source itself when the size already
                    // matches, and recycling then would free the bitmap being cached.
                    if (canvas != msg.obj) {
                        ((Bitmap) msg.obj).recycle();
                    }
                    // Stored under the same key format that loadImages and addViewToParentView
                    // read.
                    CacheManager cache = CacheManager.getInstance();
                    if (category == -1) {
                        cache.putEntry(cacheType, String.valueOf(offsets[msg.what]), new IdBitmap(msg.arg1, canvas));
                    } else {
                        cache.putEntry(cacheType, String.valueOf(category) + "-" + String.valueOf(offsets[msg.what]),
                                new IdBitmap(msg.arg1, canvas));
                    }
                }
            }
        } else {
            // Picks the cell for slot msg.what with the same mapping as displayImage.
            LinearLayout cell = null;
            if (msg.what == 0) {
                cell = (LinearLayout) row1.findViewById(R.id.cell0);
            } else if (msg.what == 1) {
                cell = (LinearLayout) row1.findViewById(R.id.cell1);
            } else if (msg.what == 2) {
                cell = (LinearLayout) row1.findViewById(R.id.cell2);
            } else if (msg.what == 3) {
                cell = (LinearLayout) row2.findViewById(R.id.cell0);
            } else if (msg.what == 4) {
                cell = (LinearLayout) row2.findViewById(R.id.cell1);
            } else if (msg.what == 5) {
                cell = (LinearLayout) row2.findViewById(R.id.cell2);
            } else if (msg.what == 6) {
                cell = (LinearLayout) row3.findViewById(R.id.cell0);
            } else if (msg.what == 7) {
                cell = (LinearLayout) row3.findViewById(R.id.cell1);
            } else if (msg.what == 8) {
                cell = (LinearLayout) row3.findViewById(R.id.cell2);
            }

            // An unknown slot or a cell not yet laid out drops the result.
            if (cell != null && cell.getWidth() > 0 && cell.getHeight() > 0) {
                // check if message original request offset is still the same as the current offset
                if (offsets[msg.what] == msg.arg2
                        && (category == -1 || requestedCategory == category)) {
                    Bitmap canvas = Bitmap.createScaledBitmap((Bitmap) msg.obj, cell.getWidth(), cell.getHeight(), true);
                    if (canvas != msg.obj) {
                        ((Bitmap) msg.obj).recycle();
                    }
                    CacheManager cache = CacheManager.getInstance();
                    if (category == -1) {
                        cache.putEntry(cacheType, String.valueOf(offsets[msg.what]), new IdBitmap(msg.arg1, canvas));
                    } else {
                        cache.putEntry(cacheType, String.valueOf(category) + "-" + String.valueOf(offsets[msg.what]),
                                new IdBitmap(msg.arg1, canvas));
                    }
                    // The bitmap is cached before display, so a rebuilt page can show it again
                    // from the cache.
                    displayImage(msg.what, msg.arg1, canvas);
                }
            }
        }
    }

    /**
     * A null image sends nothing, so the slot keeps its placeholder. Otherwise the values are
     * packed into a Message whose what is the position, arg1 the numeric id, arg2 the offset and
     * obj the bitmap. The handler then does the view work on its own thread.
     */
    @Override
    public void onImageReceived(int position, int offset, Bitmap image, String id) {
        if (image != null) {
            Message msg = handler.obtainMessage(position, Integer.parseInt(id), offset, image);
            handler.sendMessage(msg);
        }
    }

    /**
     * Forwards each delivered message to message on the thread whose Looper the handler is bound
     * to.
     */
    private class MessageHandler extends Handler {
        private QuickTablePageNine quickTablePageNine;

        public MessageHandler(QuickTablePageNine quickTable) {
            quickTablePageNine = quickTable;

        }

        @Override
        public void handleMessage(Message msg) {
            quickTablePageNine.message(msg);
        }
    }
}
