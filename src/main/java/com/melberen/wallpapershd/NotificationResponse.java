/*
 * Shows a list of news items fetched through CommManager. onCreate registers this activity as a
 * listener and requests news newer than the intent's since extra, or else newer than the stored
 * last news date. The news callback passes the vector through a Handler, which installs the
 * adapter and switches the visible frame child. Tapping an item opens its link in a viewer.
 */
package com.melberen.wallpapershd;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.melberen.wallpapershd.Resources.News;
import com.melberen.wallpapershd.Resources.NewsAdapter;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.MoreGame;
import com.melberen.wallpapershd.managers.CommManager;
import com.melberen.wallpapershd.utils.Utility;

import java.util.Vector;

public class NotificationResponse extends ListActivity implements CommManager.CommListener{

	/**
	 * Created on the main thread in onCreate, so its messages are handled there instead of in the
	 * listener callback.
	 */
	private MessageHandler handler;
	private CommManager newsCommManager;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is consumed: the task moves to the background and the activity
		// finishes. Key repeats and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			moveTaskToBack(true);
			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must exist before loadNews is called, because the news callback posts through it.
		handler=new MessageHandler();
		
		//get news from internet
		this.newsCommManager=new CommManager(this.getApplicationContext());
		this.newsCommManager.addListener(this);
		String since = getIntent().getStringExtra(CommManager.TAG_SINCE);
		// An explicit since extra takes priority over the date saved by Utility.
		this.newsCommManager.loadNews(since != null ? since : Utility.readNewsLastDate());
		
		// The layout is set after the request, yet newsReceived still finds its views, because the
		// handler's message runs only after onCreate returns to the main looper.
		setContentView(R.layout.news);
			
	}

	@Override
	public void onNewsReceived(Vector<News> news) {
		Message msg = handler.obtainMessage(Constants.MSG_NEWS_RECEIVED_MSG, news);
        handler.sendMessage(msg);	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		NewsAdapter adapter=(NewsAdapter)getListAdapter();
		
		// position indexes the same vector the adapter was built from in newsReceived.
		News n=(News)adapter.getNews().get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(n.getLink()));
		// If no installed app can open the link, the exception is swallowed and the tap does
		// nothing.
		try{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			
		}
		
	}
	
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case Constants.MSG_NEWS_RECEIVED_MSG:					
				newsReceived((Vector<News>) message.obj);
				break;
			}
		}
	}

	private void newsReceived(Vector<News> news) {

		this.setListAdapter(new NewsAdapter(this, R.layout.news_element, news));
		// Assumes the frame has at least two children: the first is hidden and the second is
		// shown.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.news_framelayout);
		frameLayout.getChildAt(0).setVisibility(View.INVISIBLE);
		frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
		frameLayout.setBackgroundColor(Color.WHITE);
		getListView().setDivider(new ColorDrawable(0x999999FF));
		getListView().setDividerHeight(1);	
		frameLayout.requestLayout();

	}
   	 	
	/**
	 * The remaining listener callbacks are empty, since this activity only requests news.
	 */
	@Override
	public void onCategoriesReceived(Vector<Category> categories) {
		
	}

	@Override
	public void onMoreGamesReceived(Vector<MoreGame> moreGames) {
	}

	@Override
	public void onSearchResultReceived(Vector<String> wallpapersUrl) {
	}

	@Override
	public void onNewsCountReceived(Vector<Integer> count) {
	}

	@Override
	public void onQuickIdResultReceived(int result, String quickId) {
	}

	@Override
	public void onDownloadReceived(Vector<String> download) {
	}

	@Override
	public void onInfoReceived(Vector<String> info) {
	}

	@Override
	public void onCrossPromotionReceived(Vector<String> crossPromotion) {
	}

	@Override
	public void onMessagesReceived(Vector<String> messages) {
	}

	@Override
	public void onMoreGamesHPReceived(Vector<MoreGame> moreGames) {
	}
	
	@Override
	public void onRecentPageNumResultReceived(int pageNumber) {
	}

	@Override
	public void onPopularPageNumResultReceived(int pageNumber) {
	}
	
}
