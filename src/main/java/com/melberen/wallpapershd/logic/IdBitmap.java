/*
 * Pairs an integer id with a Bitmap. recycle only drops the reference and does not call
 * Bitmap.recycle.
 */
package com.melberen.wallpapershd.logic;

import android.graphics.Bitmap;

public class IdBitmap {

	public int id;
	
	public Bitmap bitmap;
	
	public IdBitmap(int id, Bitmap bitmap) {
		this.id = id;
		this.bitmap = bitmap;
	}
	
	public void recycle() {
		bitmap = null;
	}
}
