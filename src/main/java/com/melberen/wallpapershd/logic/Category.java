package com.melberen.wallpapershd.logic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.utils.media.AsyncImageLoaderGET;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One category built from a category node. Like MoreGame it starts loading its icon when created
 * and shows it in whichever ImageView is bound when the icon arrives.
 */
public class Category implements AsyncImageLoaderGET.ImageCallback {
	
	private static final String ATTR_ID = "id";
	
	private static final String ATTR_PARENT = "parent";
	
	private static final String ATTR_DESCRIPTION = "description";
	
	private static final String ATTR_NUMDOWNLOADS = "numdownloads";
	
	private int id;
	
	private int parent;
	
	private String description;
	
	private int numdownloads;
	
	private Bitmap bitmap;
	
	private ImageView imageView;
	
	private Activity activity;
	
	/**
	 * Reads the id, parent, description and numdownloads attributes. Any failure returns null
	 * instead of throwing: a missing attribute or a non-numeric number.
	 */
	public static Category newInstance(Node categoryNode) {
		try {
			NamedNodeMap attributes = categoryNode.getAttributes();
			Category categoryNew = new Category();
			categoryNew.id = Integer.parseInt(attributes.getNamedItem(ATTR_ID).getNodeValue());
			categoryNew.parent = Integer.parseInt(attributes.getNamedItem(ATTR_PARENT).getNodeValue());
			categoryNew.description = attributes.getNamedItem(ATTR_DESCRIPTION).getNodeValue();
			categoryNew.numdownloads = Integer.parseInt(attributes.getNamedItem(ATTR_NUMDOWNLOADS).getNodeValue());
			new AsyncImageLoaderGET(Constants.IMAGES_URL + categoryNew.id, categoryNew, categoryNew.id).start();
			return categoryNew;
		} catch (Exception e) {
			return null;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public int getParent() {
		return parent;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getNumdownloads() {
		return numdownloads;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setImageView(ImageView iv) {
		imageView = iv;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onImageReceived(int id, final Bitmap img) {
		bitmap = img;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (imageView != null && img != null) {
						imageView.setImageBitmap(img);
					}
				}
			});
		}
	}
}
