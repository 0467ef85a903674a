/*
 * Models one promoted game parsed from an XML node and downloads its picture in the background. A
 * factory reads the id attribute and the icon, description, link and price children, then starts
 * an AsyncImageLoaderGET. The loader's callback stores the bitmap and posts it to the UI thread
 * through the attached activity. The picture reaches the screen either through setImageView, when
 * the download finished first, or through the callback, when an ImageView and activity were
 * already set.
 */
package com.melberen.wallpapershd.logic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.utils.media.AsyncImageLoaderGET;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoreGame implements AsyncImageLoaderGET.ImageCallback {
	
	private static final String TAG_ICON = "icon";
	
	private static final String TAG_DESCRIPTION = "description";
	
	private static final String TAG_LINK = "link";
	
	private static final String TAG_PRICE = "price";
	
	private static final String ATTR_ID = "id";
	
	private int id;
	
	private String icon;
	
	private String description;
	
	private String link;
	
	private String price;
	
	private Bitmap bitmap;
	
	private ImageView imageView;
	
	private AsyncImageLoaderGET imageLoader;
	
	private Activity activity;
	
	/**
	 * A value of 0 means the bitmap is shown unscaled. Any other value is the side length of the
	 * square the bitmap is scaled to.
	 */
	private int dim;
	
	/**
	 * Returns null if any step throws, for example on a missing or non-numeric id attribute or a
	 * child element with no text, so callers must check for null. The loader starts last, so its
	 * callback can fire any time after the return.
	 */
	public static MoreGame newInstance(Node moreGameNode) {
		try {
			MoreGame moreGameNew = new MoreGame();
			moreGameNew.setId(Integer.parseInt(moreGameNode.getAttributes().getNamedItem(ATTR_ID).getNodeValue()));
			NodeList nodes = moreGameNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node nodeItem = nodes.item(i);
				String nodeName = nodeItem.getNodeName();
				if (TAG_ICON.equals(nodeName)) {
					moreGameNew.setIcon(nodeItem.getFirstChild().getNodeValue());
				} else if (TAG_DESCRIPTION.equals(nodeName)) {
					moreGameNew.setDescription(nodeItem.getFirstChild().getNodeValue());
				} else if (TAG_LINK.equals(nodeName)) {
					moreGameNew.setLink(nodeItem.getFirstChild().getNodeValue());
				} else if (TAG_PRICE.equals(nodeName)) {
					moreGameNew.setPrice(nodeItem.getFirstChild().getNodeValue());
				}
			}
			//thumbnails preload
    		String urlImage = Constants.MOREGAMES_URL + moreGameNew.getId();
    		moreGameNew.imageLoader = new AsyncImageLoaderGET(urlImage, moreGameNew, moreGameNew.getId());
    		//impostazione nella galleria per limitare nella preview
    		moreGameNew.imageLoader.setDim(70);
    		moreGameNew.imageLoader.start();
			return moreGameNew;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Parses the node the same way as newInstance, but loads from the MOREGAMES_URL_HP prefix with
	 * a loader size of 118.
	 */
	public static MoreGame newBigInstance(Node moreGameNode) {
		try {
			MoreGame moreGameNew = new MoreGame();
			moreGameNew.setId(Integer.parseInt(moreGameNode.getAttributes()
					.getNamedItem(ATTR_ID).getNodeValue()));
			NodeList nodes = moreGameNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node nodeItem = nodes.item(i);
				String nodeName = nodeItem.getNodeName();
				if (TAG_ICON.equals(nodeName)) {
					moreGameNew.setIcon(nodeItem.getFirstChild().getNodeValue());
				} else if (TAG_DESCRIPTION.equals(nodeName)) {
					moreGameNew.setDescription(nodeItem.getFirstChild()
							.getNodeValue());
				} else if (TAG_LINK.equals(nodeName)) {
					moreGameNew.setLink(nodeItem.getFirstChild().getNodeValue());
				} else if (TAG_PRICE.equals(nodeName)) {
					moreGameNew.setPrice(nodeItem.getFirstChild()
							.getNodeValue());
				}
			}
			// thumbnails preload
			String urlImage = Constants.MOREGAMES_URL_HP + moreGameNew.getId();
			moreGameNew.imageLoader = new AsyncImageLoaderGET(urlImage,	moreGameNew, moreGameNew.getId());
			// impostazione nella galleria per limitare nella preview
			moreGameNew.imageLoader.setDim(118);
			moreGameNew.imageLoader.start();
			return moreGameNew;
		} catch (Exception e) {
			return null;
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public AsyncImageLoaderGET getAsyncImageLoaderGET() {
		return imageLoader;
	}

	public void setAsyncImageLoaderGET(AsyncImageLoaderGET imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public ImageView getImageView() {
		return imageView;
	}
	
	/**
	 * Shows an already downloaded bitmap at full size. It also resets dim to 0, so a bitmap that
	 * arrives later is shown unscaled too.
	 */
	public void setImageView(ImageView iv) {
		imageView = iv;
		dim = 0;
		if (bitmap != null) { 
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
		}
	}
	
	/**
	 * Stores dimOfImage so that a bitmap arriving later is scaled the same way. A bitmap already
	 * present is scaled now.
	 */
	public void setImageView(ImageView iv, int dimOfImage) {
		imageView = iv;
		dim = dimOfImage;
		//se ho gia` scaricato
		if (bitmap != null) {
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dimOfImage, dimOfImage, true));
			imageView.invalidate();
		}
	}
	
	@Override
	public void onImageReceived(int id, Bitmap img) {
		bitmap = img;
		imageLoader = null;
		// The displayer captures the current imageView. An ImageView set after this point gets the
		// picture from setImageView instead.
		BitmapDisplayer bmpDisplayer = new BitmapDisplayer(img, imageView);
		if (activity != null) {
			activity.runOnUiThread(bmpDisplayer);
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * run reads the outer dim when it executes, not when the displayer is created, so a
	 * setImageView call in between decides the scaling.
	 */
	class BitmapDisplayer implements Runnable {
		
		Bitmap bitmap;
		
		ImageView imageView;
		
		public BitmapDisplayer(Bitmap bitmapNew, ImageView iv) {
			this.bitmap = bitmapNew;
			this.imageView = iv;
		}
		
		public void run() {
			if (imageView != null && bitmap != null) {
				// A dim of 0 shows the bitmap at full size. Otherwise the bitmap is scaled to a
				// dim-by-dim square, so a dim of 100 gives a 100×100 image whatever the original
				// proportions.
				if (dim == 0) {
					imageView.setImageBitmap(bitmap);				
				} else imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dim, dim, true));
			}
		}
	}
}
