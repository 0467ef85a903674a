package com.melberen.wallpapershd.Resources;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.utils.media.AsyncImageLoaderGET;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One news item built from a news node. Like MoreGame it starts loading its image when created
 * and shows it in whichever ImageView is bound when the image arrives.
 */
public class News implements AsyncImageLoaderGET.ImageCallback {
	
	private static final String ATTR_ID = "id";
	
	private static final String ATTR_TITOLO = "titolo";
	
	private static final String ATTR_DATA = "data";
	
	private static final String ATTR_TESTO = "testo";
	
	private static final String ATTR_LINK = "link";
	
	private int id;
	
	private String titolo;
	
	private String data;
	
	private String testo;
	
	private String link;
	
	private Bitmap bitmap;
	
	private ImageView imageView;
	
	private Activity activity;
	
	/**
	 * Reads the id, titolo, data (yyyy-mm-dd), testo and link attributes. Any failure returns null
	 * instead of throwing: a missing attribute or a non-numeric id.
	 */
	public static News newInstance(Node newsNode) {
		try {
			NamedNodeMap attributes = newsNode.getAttributes();
			News newsNew = new News();
			newsNew.id = Integer.parseInt(attributes.getNamedItem(ATTR_ID).getNodeValue());
			newsNew.titolo = attributes.getNamedItem(ATTR_TITOLO).getNodeValue();
			newsNew.data = attributes.getNamedItem(ATTR_DATA).getNodeValue();
			newsNew.testo = attributes.getNamedItem(ATTR_TESTO).getNodeValue();
			newsNew.link = attributes.getNamedItem(ATTR_LINK).getNodeValue();
			AsyncImageLoaderGET imageLoader = new AsyncImageLoaderGET(Constants.NEWS_URL + newsNew.id, newsNew, newsNew.id);
			imageLoader.setDim(48);
			imageLoader.start();
			return newsNew;
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getTitolo() {
		return titolo;
	}
	
	public String getData() {
		return data;
	}
	
	public String getTesto() {
		return testo;
	}
	
	public String getLink() {
		return link;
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
