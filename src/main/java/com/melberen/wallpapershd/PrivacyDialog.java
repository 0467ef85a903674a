/*
 * Shows a privacy notice dialog in which the phrases Privacy Policy and Terms of Service become
 * links to fixed pages. Pressing OK records acceptance by storing PRIVACY as true in the private
 * pref preferences, then closes the dialog.
 */
package com.melberen.wallpapershd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyDialog extends Dialog implements android.view.View.OnClickListener {


	public Activity c;
	public Dialog d;
	public Button ok;

	public PrivacyDialog(Activity activity) {
		super(activity);
		this.c = activity;
	}

	private class LinkTransformFilter implements Linkify.TransformFilter {
		
		private String link;

		public void setLink(String link){
			this.link=link;
		}
		
		/**
		 * Ignores the matched text and returns whatever link was last set, so one instance can
		 * serve both patterns.
		 */
		@Override
		public String transformUrl(final Matcher match, String url) {
			return link;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_dialog);
		ok = (Button) findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);

		// Matching is literal and case-sensitive, so the phrase must appear exactly like this in
		// the layout text.
		Pattern privacyPattern = Pattern.compile("Privacy Policy");
		Pattern termsPattern = Pattern.compile("Terms of Service");

		TextView text = (TextView) findViewById(R.id.txt);
		text.setLinkTextColor(Color.parseColor("#838383"));
		LinkTransformFilter transform = new LinkTransformFilter();
		transform.setLink("http://www.publisher.example/privacy/");

		Linkify.addLinks(text, privacyPattern,null,null,transform);
		// Linkify computes each URL inside addLinks, so changing the link now leaves the earlier
		// privacy spans pointing at the first page.
		transform.setLink("http://www.publisher.example/terms/");
		Linkify.addLinks(text, termsPattern,null,null,transform);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_ok:
			SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PRIVACY", true);
			// commit writes the value to storage before returning.
			editor.commit();
			
			dismiss();
			break;
		}
		dismiss();

	}

}
