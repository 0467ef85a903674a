/*
 * Feeds a Vector of Category items into an Android list, with one row per category showing its
 * description and image. The vector passed in is read directly for the count, the items and the
 * rows. Each row gives its ImageView to the Category, so the item can set its picture.
 */
package com.melberen.wallpapershd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.wallpapershd.R;
import com.melberen.wallpapershd.WallpapersHD;
import com.melberen.wallpapershd.logic.Category;

import java.util.Vector;

public class CategoriesAdapter extends ArrayAdapter<Category> {

	private Vector<Category> categories;
	private Context ctx;

	public CategoriesAdapter(Context context, int textViewResourceId,
			Vector<Category> objects) {
		super(context, textViewResourceId, objects);
		categories = objects;
		this.ctx = context;
	}

	public int getCount() {
		return categories.size();
	}

	public Vector<Category> getCategories() {
		return categories;
	}

	public Category getItem(int position) {
		return categories.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = categories.get(position);
		// ctx must be a WallpapersHD activity or this cast throws ClassCastException. A fresh row
		// is inflated on each call, and convertView is never reused.
		category.setActivity((WallpapersHD) ctx);
		LinearLayout categoryView = (LinearLayout) ((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.category, null);
		TextView txtCategory = (TextView) categoryView
				.findViewById(R.id.txtCategory);
		if (txtCategory != null) {
			txtCategory.setText(category.getDescription());
		}
		ImageView imgCategory = (ImageView) categoryView
				.findViewById(R.id.imgCategory);
		if (imgCategory != null) {
			category.setImageView(imgCategory);
		}
		return categoryView;
	}
}
