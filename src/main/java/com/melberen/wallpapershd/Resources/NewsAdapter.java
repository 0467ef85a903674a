/*
 * Feeds a Vector of News items into an Android list and builds one row per item showing its title,
 * reformatted date, text and image. The adapter keeps the caller's vector and reads it directly
 * for the count, the items and the rows. Each row hands its ImageView to the News item, so the
 * item can set the picture itself.
 */
package com.melberen.wallpapershd.Resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberen.wallpapershd.NotificationResponse;
import com.melberen.wallpapershd.R;

import java.util.Vector;

public class NewsAdapter extends ArrayAdapter<News> {
	
	/**
	 * This is the same Vector passed to the superclass, and getNews returns it, so changes to it
	 * change what getCount and getView see.
	 */
	private Vector<News> news;
	private Context ctx;

	public NewsAdapter(Context context, int textViewResourceId,
			Vector<News> objects) {
		super(context, textViewResourceId, objects);
		news = objects;
		this.ctx = context;
	}

	public int getCount() {
		return news.size();
	}

	public Vector<News> getNews() {
		return news;
	}

	public News getItem(int position) {
		return news.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call without reusing convertView, and links the item to ctx as a
	 * NotificationResponse, so ctx must be that activity or the cast throws ClassCastException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		News newsItem = news.get(position);
		newsItem.setActivity((NotificationResponse) ctx);
		LinearLayout categoryView = (LinearLayout) ((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.news_element, null);
		TextView txtTitolo = (TextView) categoryView.findViewById(R.id.txtTitolo);
		// The null checks let a layout without one of these views still fill in the rest.
		if (txtTitolo != null) {
			txtTitolo.setText(newsItem.getTitolo());
		}
		TextView txtData = (TextView) categoryView.findViewById(R.id.txtData);
		if (txtData != null) {
			txtData.setText(this.date_db2human(newsItem.getData()));
		}
		TextView txtTesto = (TextView) categoryView.findViewById(R.id.txtTesto);
		if (txtTesto != null) {
			txtTesto.setText(newsItem.getTesto());
		}
		ImageView imgNews = (ImageView) categoryView.findViewById(R.id.imgNews);
		if (imgNews != null) {
			newsItem.setImageView(imgNews);
		}
		return categoryView;
	}
	
	// converts a "yyyy-mm-dd" date into "dd/mm/yyyy"
	public String date_db2human(String data) {
		String dataIt = new String();
		if (data != null && !data.equals("")) {
			// Takes characters 8–9, 5–6 and 0–3 by position. Null or empty input gives an empty
			// string, and input shorter than ten characters throws
			// StringIndexOutOfBoundsException.
			dataIt = data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4);
		}
		return dataIt;
	}
	
}
