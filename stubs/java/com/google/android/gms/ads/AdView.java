/*
 * Stand-in for the ad network's banner view; no ad service is reached. It is a plain view for
 * layouts that shows a placeholder text once an ad has been asked for.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public String getAdSize() {
		return getWidth() + "x" + getHeight();
	}

	public String getAdUnitId() {
		return getContext().getPackageName();
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
