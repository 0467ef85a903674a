/*
 * Drives a wallpaper browser: a splash layout, then a view animator with thumbnail grids (popular,
 * shuffled lucky, recent, per category), category lists and a detail page that saves, shares or
 * sets the full image as wallpaper. Most results that reach the CommListener methods are posted as
 * what-coded messages to MessageHandler, which runs the matching received method on the UI thread.
 * Shared fields such as currentView, previewType, selectedCategory, offsets, numImages, imgPerPage
 * and loadingOffset decide which request is sent and what is drawn. Page and detail moves play an
 * exit animation first, and onAnimationEnd then loads the new content.
 */
package com.melberen.wallpapershd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melberen.wallpapershd.Resources.News;
import com.melberen.wallpapershd.adapters.CategoriesAdapter;
import com.melberen.wallpapershd.comparators.CategoriesAlphabeticalComparator;
import com.melberen.wallpapershd.comparators.CategoriesPopularComparator;
import com.melberen.wallpapershd.comparators.RandomComparator;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.IdBitmap;
import com.melberen.wallpapershd.logic.MoreGame;
import com.melberen.wallpapershd.logic.QuickTablePage;
import com.melberen.wallpapershd.logic.QuickTablePageEight;
import com.melberen.wallpapershd.logic.QuickTablePageNine;
import com.melberen.wallpapershd.managers.CacheManager;
import com.melberen.wallpapershd.managers.CommManager;
import com.melberen.wallpapershd.managers.CrossPromotionDataManager;
import com.melberen.wallpapershd.managers.UserDataManager;
import com.melberen.wallpapershd.utils.CrossPromotionData;
import com.melberen.wallpapershd.utils.UserData;
import com.melberen.wallpapershd.utils.Utility;
import com.melberen.wallpapershd.utils.media.AsyncImageLoader;
import com.melberen.wallpapershd.utils.media.ImageLoader;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for the main request managers, the image loader callbacks, the
 * exit animations and clicks on the category list. The two detail prefetch managers report to
 * DetailPreconListener instead, so their results fill caches without redrawing the screen.
 */
@SuppressLint("ServiceCast")
public class WallpapersHD extends Activity implements Animation.AnimationListener, CommManager.CommListener, AsyncImageLoader.ImageCallback, AdapterView.OnItemClickListener {
	
	/**
	 * Static counter changed only through moveR and read only through getR. Both are static
	 * synchronized, so they lock on the class, and updates from several threads add up without
	 * being lost.
	 */
	private static int rthread = 0;
	/*OS-Varible*/
	private SharedPreferences mPrefs;
	
	/*Managers*/
	private ViewAnimator main;
	/**
	 * Main request channel. Its results come back to this activity's listener methods and drive
	 * the grids, the detail ids and the image attribution.
	 */
	private CommManager commManager;
	/**
	 * Prefetch channel for the neighbours of the open detail image. It reports to the shared
	 * DetailPreconListener, which only fills the offset and bitmap caches.
	 */
	private CommManager commManagerDetail1;
	private CommManager commManagerDetail2;
	/**
	 * Created in initGame with the application context. It asks how many news items exist since
	 * newsLastDate, and onNewsCountReceived decides from the answer whether to notify.
	 */
	private CommManager newsCommManager;
	/**
	 * Loads the startup messages. messagesReceived either shows one of them or moves straight on
	 * to the cross promotion request that goes through crossCommManager.
	 */
	private CommManager msgCommManager;
	private CommManager crossCommManager;
	/**
	 * Holds "0000-00-00" until initGame or onRestart can read a stored date from external storage.
	 * The same value goes into the news count request and into the notification's tap intent.
	 */
	private String newsLastDate;
	/**
	 * First number of the last news count. A value of 1 picks the regular news notification, and
	 * any other positive value picks the new-version one. onRestart sets it back to 0.
	 */
	private short news;
	/*Menu*/
	private int[] buttonIds;
	/**
	 * Static, so other classes can read them. onCreate falls back to "en" and "US" when the
	 * default locale or its parts are null.
	 */
	public static String countryCode;
	public static String languageCode;
	/*View*/
	private int currentView;
	/**
	 * View code to restore when Back leaves the detail page or a category list. loadDetail and the
	 * category loaders set it, and moreGamesBack clears it to 0.
	 */
	private int oldCurrentView;

	/*Query Manager*/
	private int selectedCategory;
	/**
	 * Page count for the current listing: numImages divided by imgPerPage, rounded up.
	 */
	private int numPages;
	
	/*QuickTableAdapter*/
	private QuickTablePage quickTablePage;
	/**
	 * Neighbour page for phones. showQuickPage points it at the next page when moving forward and
	 * the previous page when moving back, and populateQuickTableView has it load its images early.
	 */
	private QuickTablePage nextQuickTablePage;
	private QuickTablePage nextQuickTablePage2;
	/**
	 * Tablet landscape pages hold eight thumbnails. The current page and one neighbour are set up
	 * by showQuickPageEight.
	 */
	private QuickTablePageEight quickTablePageEight;
	private QuickTablePageEight nextQuickTablePageEight;
	private QuickTablePageEight nextQuickTablePageEight2;
	/**
	 * Tablet portrait pages hold nine thumbnails. The current page and one neighbour are set up by
	 * showQuickPageNine.
	 */
	private QuickTablePageNine quickTablePageNine;
	private QuickTablePageNine nextQuickTablePageNine;
	private QuickTablePageNine nextQuickTablePageNine2;
	
	/*Detail Page*/
	private int loadingDetail;
	/**
	 * Resolution ids chosen by evaluateResIds from the screen size. saveResId goes with full-size
	 * downloads, detailedResId with previews and thumbResId with thumbnails and id lookups.
	 */
	private String saveResId;
	private String detailedResId;
	private String thumbResId;
	/**
	 * Set just before a full-size download starts and cleared by save and setBackground.
	 * imageReceived treats an arriving bitmap as a download only while this is true and one of the
	 * two progress dialogs is showing.
	 */
	private boolean saving;
	private CategoriesAlphabeticalComparator categoriesAlphabeticalComparator;
	private CategoriesPopularComparator categoriesPopularComparator;
	private RandomComparator randomComparator;
	/**
	 * One builder is shared by several dialogs. Each display method sets the message, the title
	 * and all three buttons again (null clears a button) because the builder keeps whatever the
	 * previous dialog left on it.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Both dialogs are built once and then reused. Whichever one is showing when the full image
	 * arrives decides, in downloadReceived, whether the bitmap is saved or set as wallpaper.
	 */
	private AlertDialog saveAlertDialog;
	private AlertDialog setBackgroundAlertDialog;
	/**
	 * Fills the width with zero height and weight 1, so a view added to the vertical thumbs layout
	 * takes all the space left in it.
	 */
	public static final LinearLayout.LayoutParams LP_FILL_PARENT_0_1 = 
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);
	
	/*CrossMarketing*/
	private String crossCode;
	/**
	 * The cross promotion fields are filled from the vector given to onCrossPromotionReceived:
	 * code at 0, text at 1, link at 2, title at 3 and an optional icon at 4.
	 */
	private String crossText;
	private String crossTitle;
	private String crossLink;
	private String crossIcon;
	private ImageLoader il;
	
	/*Search Type*/
	private int previewType;
	/**
	 * In lucky mode, the 1-based positions 1..numImages in shuffled order, followed by eight -1
	 * pads. Pages read it in slices of imgPerPage, and the detail reads position n at index n - 1.
	 */
	private Vector<Integer> offsets;
	/**
	 * Total image count from the last page-count result. It bounds the detail next button and is
	 * used to work out numPages.
	 */
	private int numImages;
	/**
	 * Stays 0 on the splash. initGame sets it to 4 on phones, 9 on portrait tablets and 8 on
	 * landscape tablets, and onConfigurationChanged switches it between 9 and 8.
	 */
	private int imgPerPage;
	/**
	 * 1-based position of the open detail image in the current listing. A value of 1 disables the
	 * previous button, and numImages disables the next button.
	 */
	private int loadingOffset;
	/**
	 * Passed as a title so setNavigationButtonStatus shows empty text. A null title leaves the
	 * current title alone.
	 */
	private final String EMPTY_STRING = new String();

	/*Timer*/
	private Timer timer;
	/**
	 * Posted to the UI thread by TimerMethod when the splash timer fires. It runs initGame, which
	 * then drops this reference and the timer.
	 */
	private Runnable Timer_Tick;
	
	/*Task Handler*/
	private MessageHandler handler;
	
	/*Portrait - Tablet*/
	private boolean isPortrait = true;
	/**
	 * True for large or xlarge screen layouts. Only tablets follow the device orientation, because
	 * onCreate locks phones to portrait.
	 */
	private boolean isTablet = false;
	
	/*Toolbar*/
	private int currentPage = 0;
	
	/*Gestures*/
	private ExtremeGestureDetector gestureDetector;
	/**
	 * Attached to the detail content by showDetailProgress, so swipes on the image reach
	 * gestureDetector.
	 */
	private View.OnTouchListener gestureListener;
	
	/*Detail Animation*/
	public Animation fadeEnter;
	/**
	 * Exit animations for page and detail moves. This activity listens for their end and then
	 * fills the new page or loads the neighbouring detail in the matching direction.
	 */
	private Animation nextExit;
	private Animation prevExit;
	
	/**
	 * Durations in milliseconds: 600 for the fade-in of a detail image and 300 for each exit
	 * slide.
	 */
	public final int ENTER_ANIMATION_SPEED = 600;
	private final int EXIT_ANIMATION_SPEED = 300;
	
	/**
	 * View codes for which onPrepareOptionsMenu clears the options menu.
	 */
	private final int MOREGAMES = 6;
	
	private final int HOME = 7;
	
	/**
	 * Created once on the first displayDetail and then reused, so every detail image goes into the
	 * same ImageView.
	 */
	private ImageView img;
	
	/**
	 * When set, screenHomeMoreGame opens its link; while null, the button does nothing.
	 */
	private MoreGame mghp;
	
	private AuthorTransformFilter authorTransformFilter;
	private AuthorTransformFilter privacyTransformFilter;
	
	/**
	 * Link of the message currently shown. It is read when the info button is tapped, not when the
	 * dialog is built.
	 */
	private String messageInfoLink;
	
	/**
	 * Chooses whether save opens the share chooser after writing the file. It also keeps
	 * downloadReceived from running the rate check for shares.
	 */
	private boolean doShare;
	
	/**
	 * True from onPause until onResume and after onDestroy. The cross promotion alert is only
	 * shown while it is false.
	 */
	private boolean isPause;
	
	
	
	/**
	 * Runs on a background thread. It gets an instance id token for the sender id from the
	 * resources and subscribes it to the global topic. Only after both succeed does it store
	 * GCM_REG = true in the "pref" preferences, which onCreate checks. Any exception returns early
	 * without storing the flag, so registration is tried again on the next launch.
	 */
	private class GcmRegisterTask extends AsyncTask<Object, Integer, Long> {
		
		@Override
	    protected Long doInBackground(final Object... obj) {
			try {
				InstanceID instanceID = InstanceID.getInstance(WallpapersHD.this);
				String senderId = getString(R.string.gcm_defaultSenderId);
				String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
				GcmPubSub pubSub = GcmPubSub.getInstance(WallpapersHD.this);
				pubSub.subscribe(token, "/topics/global", null);
			} catch (Exception e) {
				return 0L;
			}
			Context mContext = getApplicationContext();
			SharedPreferences mPrefs = mContext.getSharedPreferences("pref", MODE_PRIVATE);
			if (mPrefs != null) {
				SharedPreferences.Editor editor = mPrefs.edit();
				if (editor != null) {
					editor.putBoolean("GCM_REG", true);
					editor.commit();
				}
			}
			return 0L;
		}
	}
	
	/**
	 * Linkify transform that ignores the matched text and url and always returns the link given to
	 * setLink, so every match points to that one link.
	 */
	private class AuthorTransformFilter implements Linkify.TransformFilter {
		
		private String link;
		
		public void setLink(String link) {
			this.link = link;
		}
		
		@Override
		public String transformUrl(Matcher match, String url) {
			return link;
		}
	}
	
	/**
	 * Sets up the window, locale codes, request managers, animations, comparators and gesture
	 * handling, then shows the splash layout and starts the splash timer. The main layout is set
	 * later by initGame. GCM registration and the privacy dialog only run when their flags in
	 * "pref" are not yet set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OneSignal.startInit(this).init();
		
		// Window flags and the no-title feature are requested here, before setContentView further
		// down, because window features have to be requested before content is added.
		Window window = getWindow();
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 saving = false;
		 justLoaded = true;
		 // -1 means no view, no category and no detail yet. A selectedCategory of -1 also tells
		 // loadDetailWithoutId to send no category id.
		 currentView = -1;
		 selectedCategory = -1;
		 loadingDetail = -1;
		 if (Locale.getDefault() != null) {
			 languageCode = Locale.getDefault().getLanguage();
			 countryCode = Locale.getDefault().getCountry();
			 if (languageCode == null) {
				 languageCode = "en";
			 }
			 if (countryCode == null) {
				 countryCode = "US";
			 }
		 } else {
			 languageCode = "en";
			 countryCode = "US";
		 }
		 // Category lists are dropped on each launch, so the first visit to a category list
		 // requests them again.
		 CacheManager.getInstance().clearCategories();
		 offsets = new Vector<Integer>();
		 handler = new MessageHandler();
		 handler.setFreeWallpapers(this);
		 commManager = new CommManager();
		 commManager.addListener(this);
		 // One DetailPreconListener serves both prefetch managers. It only checks currentView, so
		 // it needs no state of its own.
		 DetailPreconListener detailPreconListener = new DetailPreconListener();
		 commManagerDetail1 = new CommManager();
		 commManagerDetail1.addListener(detailPreconListener);
		 commManagerDetail2 = new CommManager();
		 commManagerDetail2.addListener(detailPreconListener);
		 msgCommManager = new CommManager();
		 msgCommManager.addListener(this);
		 crossCommManager = new CommManager();
		 crossCommManager.addListener(this);
		 authorTransformFilter = new AuthorTransformFilter();
		 privacyTransformFilter = new AuthorTransformFilter();
		 // This timer is used once, for the splash delay. initGame sets it and Timer_Tick to null
		 // afterwards.
		 timer = new Timer();
		 Timer_Tick = new TimerTaskM();
		 nextExit = AnimationUtils.loadAnimation(this, R.anim.page_next_exit);
		 nextExit.setAnimationListener(this);
		 nextExit.setDuration(EXIT_ANIMATION_SPEED);
		 fadeEnter = AnimationUtils.loadAnimation(this, R.anim.page_next_enter);
		 fadeEnter.setDuration(ENTER_ANIMATION_SPEED);
		 prevExit = AnimationUtils.loadAnimation(this, R.anim.page_prev_exit);
		 prevExit.setAnimationListener(this);
		 prevExit.setDuration(EXIT_ANIMATION_SPEED);
		 categoriesAlphabeticalComparator = new CategoriesAlphabeticalComparator();
		 categoriesPopularComparator 	  = new CategoriesPopularComparator();
		 randomComparator				  = new RandomComparator();
		 gestureDetector = new ExtremeGestureDetector(getApplicationContext(), new FlingGestureDetector(this));
		 // Touch events reach the gesture detector only when the view, the event and the detector
		 // are all present; otherwise they are not consumed.
		 gestureListener = new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
				 if ((VelocityTracker.obtain() != null) && (v != null) && (event != null) && (gestureDetector != null)) {
					 return gestureDetector.onTouchEvent(event);
				 } else {
					 return false;
				 }
			 }
		 };
		 isPause = false;
		 isTablet = false;
		 // Masks the screen size bits out of screenLayout and compares them with the large and
		 // xlarge values.
		 if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			 == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
			 Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			 isTablet = true;
		 }
		 if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			 isPortrait = true;
		 } else {
			 isPortrait = false;
		 }
		 // On phones the orientation is locked to portrait and isPortrait is forced to true,
		 // whatever the current configuration reports.
		 if (!isTablet) {
			 isPortrait = true;
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		 // Stays 0 while the splash shows; initGame chooses the real per-page count.
		 imgPerPage = 0;
		 if (isPortrait) {
			 setContentView(R.layout.splash);
		 } else {
			 setContentView(R.layout.splash_landscape);
		 }
		 // After Constants.TIMER_SPLASH milliseconds the timer thread posts Timer_Tick, which runs
		 // initGame on the UI thread and replaces the splash with the main layout.
		 startTimerSplash();
		 SharedPreferences mPrefs1;
		 boolean gcm_reg;
		 Context mContext = getApplicationContext();
		 mPrefs1 = mContext.getSharedPreferences("pref", MODE_PRIVATE);
		 // GCM registration is attempted only when GCM_REG has not been stored yet.
		 // GcmRegisterTask stores it only after a successful subscribe.
		 if (mPrefs1 != null) {
			 gcm_reg = mPrefs1.getBoolean("GCM_REG", false);
			 if (gcm_reg == false) {
				 new GcmRegisterTask().execute();
			 }
		 }
		 // The privacy dialog is shown on each launch until the PRIVACY flag in the same
		 // preferences is true. It cannot be dismissed by tapping outside it.
		 if (mPrefs1 != null) {
			 boolean priv = mPrefs1.getBoolean("PRIVACY", false);
			 if (priv == false) {
				PrivacyDialog privacyDialog = new PrivacyDialog(WallpapersHD.this);
				privacyDialog.setCanceledOnTouchOutside(false);
				privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				privacyDialog.show();
			 }
		 }
	}
	
	/**
	 * Runs once, on the UI thread, when the splash timer fires. It picks the thumbnails per page,
	 * swaps in the main layout, picks the resolution ids, starts the message and news requests and
	 * opens the popular grid.
	 */
	private void initGame() {
		timer = null;
		Timer_Tick = null;
		// Example: a landscape tablet gets 8 per page, a portrait tablet 9 and any phone 4.
		this.imgPerPage = 4;
		if (isTablet) {
			if (isPortrait) {
				this.imgPerPage = 9;
			} else {
				this.imgPerPage = 8;	
			}
		}
		// The main layout has to be set before the findViewById calls below; otherwise the view
		// animator and the list would be missing.
		setContentView(R.layout.main);		
		main = (ViewAnimator) findViewById(R.id.view_animation);
		// The startup message result reaches messagesReceived, which either shows the message or
		// moves straight on to the cross promotion.
		msgCommManager.loadMessages();
		buttonIds = new int[3];
		buttonIds[0] = R.id.btnPopular;
		buttonIds[1] = R.id.btnLucky;
		buttonIds[2] = R.id.btnRecent;
		// Resolution ids are picked before startFromHomePage, because the popular page-count
		// request already sends thumbResId.
		evaluateResIds();
		justLoaded = false;
		newsCommManager = new CommManager(getApplicationContext());
		newsCommManager.addListener(this);
		// The default date is used when external storage is not available for reading the stored
		// one.
		newsLastDate = "0000-00-00";
		if (Utility.getExternalStorageAvailability(true) == true) {
			newsLastDate = Utility.readNewsLastDate();
		}
		newsCommManager.loadNewsCount(newsLastDate);
		AdapterView<?> lv = (AdapterView<?>) findViewById(R.id.list);
		lv.setOnItemClickListener(this);
		// Shows the thumbs child, selects the popular button, requests popular pages and schedules
		// the banner ad.
		startFromHomePage(null);
		System.gc();
	}
	
	/**
	 * Loads the banner ad 100 ms later; the load itself runs on the UI thread because it touches a
	 * view.
	 */
	private void loadAd() {
		Timer timerHP = new Timer();
		timerHP.schedule(new TimerTask() {
		      @Override
		      public void run() {
		    	  runOnUiThread(new Runnable() {
		    		  @Override
		    		  public void run() {
		    			  AdView addview = (AdView) findViewById(R.id.adView);
		    			  Log.e("DD",""+addview.getAdSize());
		    			  Log.e("DD",""+addview.getAdUnitId());
		    			  AdRequest ar = new AdRequest.Builder().
			    			  		  addTestDevice("2392B583F5DE635D75ABEA380DB6B5A1").build();
		    			  if (addview != null) {
			    			  addview.loadAd(ar);
		    			  }
		    		  }
		    	  });
		      }
		    }, 100);
	}
	
	/**
	 * Loads the detail banner 100 ms after a detail is opened, on the UI thread. The timer is
	 * cancelled from inside its task once the load has been posted.
	 */
	private void loadAdDetail() {
		Timer timeDetail = new Timer();
		timeDetail.schedule(new TimerTask() {
		      @Override
		      public void run() {
		    	  runOnUiThread(new Runnable() {
		    		  @Override
		    		  public void run() {
		    			  AdView addview = (AdView) findViewById(R.id.adViewDetail);
		    			  AdRequest ar = new AdRequest.Builder()
		    			  		  .addTestDevice("2392B583F5DE635D75ABEA380DB6B5A1")
		    			  		  .build();
		    			  if (addview != null) {
		    				  addview.loadAd(ar);
		    			  }
		    		  }
		    	  });
		    	  // The task runs once; its timer thread ends with it.
		    	  timeDetail.cancel();
		      }
		    }, 100);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		news = 0;
		if (Utility.getExternalStorageAvailability(true) == true) {
			newsLastDate = Utility.readNewsLastDate();
		}
		if (newsCommManager != null) {
			newsCommManager.loadNewsCount(newsLastDate);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Schedules the single splash task, which hands over to TimerMethod after
	 * Constants.TIMER_SPLASH milliseconds.
	 */
	private void startTimerSplash() {
		timer.schedule(new TimerTask() {
		      @Override
		      public void run() {
		             TimerMethod();
		      }
		    }, Constants.TIMER_SPLASH);
	}
	
	/**
	 * The timer thread must not touch views, so Timer_Tick is posted to the UI thread.
	 */
	private void TimerMethod() {
	       this.runOnUiThread(Timer_Tick);
	}


	/**
	 * Stores the current date as the last news date before notifying. A count of exactly 1 gives
	 * the news texts. Any other count also writes the news lock file and uses the new-version
	 * texts.
	 */
	private void statusNotify() {
		Utility.writeNewsLastDate();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence from;
		CharSequence title;
		CharSequence text;
		if (this.news == 1) {
			from  = getString(R.string.tickerText);
			title = getString(R.string.title);
			text  = getString(R.string.text);
		} else {
			Utility.writeNewsLockFile();
			from  = getString(R.string.tickerText_newVersion);
			title = getString(R.string.title_newVersion);
			text  = getString(R.string.text_newVersion);
		} 
		long when = System.currentTimeMillis();
		// Tapping the notification opens the news list since the date read at start, which the
		// count announced; a later notification replaces that date.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NotificationResponse.class)
				.putExtra(CommManager.TAG_SINCE, newsLastDate), PendingIntent.FLAG_UPDATE_CURRENT);
		// Fixed notification id 2, so a later news notification replaces the earlier one instead
		// of stacking.
		notificationManager.notify(2, new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setTicker(from)
				.setContentTitle(title).setContentText(text).setWhen(when).setAutoCancel(true).setContentIntent(contentIntent).build());
	}
	
	@Override
	public void onNewsCountReceived(Vector<Integer> newsCount) {
		if (newsCount != null) {
			if (newsCount.size() > 0) {
				this.news = newsCount.get(0).shortValue();
			}
		}
		if (this.news > 0) {
			statusNotify();
		}
	}
	
	public void screenHomeMoreGame(View v) {
		if (mghp != null) {
			Intent myIntent1 = new Intent( Intent.ACTION_VIEW , Uri.parse(mghp.getLink()));
			try {
				startActivity(myIntent1);
			} catch (ActivityNotFoundException aex) {
				
			}
		}
	}
	
	/**
	 * Opens a fixed web page in any activity that handles it; if none is installed, nothing
	 * happens.
	 */
	public void screenHomeFb(View v) {
		Intent myIntent1 = new Intent( Intent.ACTION_VIEW , Uri.parse("http://social.example/pages/SampleStudio?ref=tn_tnmn"));
		try {
			startActivity(myIntent1);
		} catch (ActivityNotFoundException aex) {
				
		}
	}
	
	public void blockUnderview(View v) {
	}
	
	/**
	 * Offers a plain-text share of the app through a chooser and shows a toast when no activity
	 * can take it.
	 */
	public void shareAppClick(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
		sendIntent.setType("text/plain");
		boolean error = false;
		try {
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_title)));
		} catch (ActivityNotFoundException anf) {
			error = true;
		}	
		if (error) {
			Toast.makeText(getApplicationContext(), R.string.share_no_prog_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * doShare is set before the download so save opens the share chooser. The dialog is shown
	 * before saving is set and the loader is started, so imageReceived sees both conditions when
	 * the bitmap arrives. The loader reports under loadingDetail, which onImageReceived compares
	 * before forwarding.
	 */
	public void shareImgClick(View v) {
		doShare = true;
		displaySaveAlert();
		saving = true;
		new AsyncImageLoader(CommManager.getRequestWithId(CommManager.ACT_DOWNLOAD, String.valueOf(loadingDetail), saveResId), this, loadingDetail).start();
	}
	
	/**
	 * Entry point from the home screen and from initGame: shows the thumbs child, selects the
	 * popular button and loads the popular grid and banner ad.
	 */
	public void startFromHomePage(View v) {
			this.main.setDisplayedChild(Constants.THUMBS_CHILD);
			selectButton((ImageButton) findViewById(R.id.btnPopular));
			loadPopular();
			loadAd();
	}
	
	public void moreGamesFromHomePage(View v) {
		this.loadMoreGames();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Category category = (Category) ((CategoriesAdapter) ((AdapterView<?>) findViewById(R.id.list)).getAdapter()).getCategories().get(position);
			selectButton(null);
			loadCategoryImages(category.getDescription(), category.getId());
		} catch (ClassCastException e) {
			
		}
	}
	
	/**
	 * Makes a saved file known to the media store. Construction connects, the connected callback
	 * scans the single path and the completion callback disconnects. The caller keeps no reference
	 * to the object.
	 */
	private class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	    private MediaScannerConnection mConnection;
	    private String mPath;
	    private String mMimeType;

	    public MediaScannerNotifier(Context context, String filePath, String mimeType) {
	        mPath = filePath;
	        mMimeType = mimeType; 
	        mConnection = new MediaScannerConnection(context, this);
	        mConnection.connect();
	    }

	    @Override
	    public void onMediaScannerConnected() {
	        mConnection.scanFile(mPath, mMimeType);
	    }

	    @Override
	    public void onScanCompleted(String path, Uri uri) {
	        mConnection.disconnect();
	    }
	}
	
	/** Returns false, and shares nothing, when the file could not be written. */
	private boolean save(Bitmap bmap) {
		// Writes the bitmap as a JPEG at quality 100 into the save folder on external storage,
		// named after the image id. Example: id 1234 becomes 1234.jpg, so saving the same image
		// again overwrites it. Any exception closes the stream, clears saving and returns false.
		File myDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.save_dir));
        // The result of mkdir is not checked; if the folder is missing, opening the stream fails
        // and the catch returns false.
        myDir.mkdir(); 
		String fname = "" + loadingDetail + ".jpg";
		File file = new File (myDir, fname);
		FileOutputStream out = null;
		try {
		    out = new FileOutputStream(file);
		    bmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    out.flush();
		    out.close();
		    // The media scan starts only after the stream is closed, so it reads the whole file.
		    new MediaScannerNotifier(getApplicationContext(), file.toString(), null);
		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ce) {
				}
			}
			saving = false;
			return false;
		}
		// For shares, the written file is sent as the stream extra of an image/jpeg chooser, and a
		// toast is shown when no activity can take it.
		if (doShare == true) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_img_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_img_text));
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			sendIntent.setType("image/jpeg");
			boolean error = false;
			try {
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_img_title)));
			} catch (ActivityNotFoundException anf) {
				error = true;
			}	
			if (error) {
				Toast.makeText(getApplicationContext(), R.string.share_no_prog_found, Toast.LENGTH_SHORT).show();
			}
		}
		saving = false;
		return true;
	}
	
	
	/**
	 * First inserts the bitmap into the media store and offers it through an ACTION_ATTACH_DATA
	 * chooser. If any step throws, it falls back to WallpaperManager.setBitmap. Failures of that
	 * fallback clear saving and come out as SecurityException, which downloadReceived catches to
	 * show the error alert.
	 */
	private void setBackground(Bitmap bmap) throws SecurityException {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		boolean error = false;
		try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmap, "bitmap", null);
            intent.setDataAndType(Uri.parse(path), "image/jpeg");
            intent.putExtra("mimeType", "image/jpeg");
            startActivity(Intent.createChooser(intent, getString(R.string.chooser_title)));
        } catch (Exception e) {
        	error = true;
        }
		
        if (error) {
        	// Fall back to setting the wallpaper directly
        	WallpaperManager wm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
        	try {
        	     wm.setBitmap(bmap);
        	} catch (IOException e) {
        		// A failed write is reported like a refused one: the caller shows the error alert.
        		saving = false;
        		throw new SecurityException(e);
        	} catch (SecurityException e) {
        		saving = false;
        		throw e;
        	} 
        	// The toast is shown only on the fallback path; on the chooser path the chosen app
        	// takes over.
        	Toast.makeText(getApplicationContext(), getString(R.string.background_set), Toast.LENGTH_SHORT).show();
    	}
        // Reached on both successful paths, so saving is always cleared once the bitmap has been
        // handed over.
        saving = false;
	}

	/**
	 * Marks the toolbar button whose id matches as selected and not clickable, so a second tap
	 * does not reload the same grid; the other two are reset. A null view gives id -1, which
	 * matches none and clears all three, as used when a category is opened.
	 */
	private void selectButton(View v) {
		int selectedId;
		if (v == null) {
			selectedId = -1;
		} else {
			selectedId = v.getId();
		}
		for (int i = 0; i < buttonIds.length; i++) {
			View b = findViewById(buttonIds[i]);
			if (selectedId == buttonIds[i]) {
				b.setClickable(false);
				b.setSelected(true);
			} else {
				b.setClickable(true);
				b.setSelected(false);
			}
		}
	}
	
	/**
	 * Only the three grid buttons change the selection. The two category buttons open a list and
	 * leave the grid selection as it was.
	 */
	public void toolbarButtonClick(View v) {
		if (v.getId() == R.id.btnPopular || v.getId() == R.id.btnLucky || v.getId() == R.id.btnRecent) {
			selectButton(v);
		}
		switch (v.getId()) {
			case R.id.btnPopular:
				this.loadPopular();
			break;
			case R.id.btnLucky:
				this.loadLucky();
			break;
			case R.id.btnRecent:
				this.loadRecent();
			break;
			case R.id.btnCategories:
				this.loadCategories();
			break;
			case R.id.btnStrangeCategories:
				this.loadStrangeCategories();
		}
	}
	
	/**
	 * Sorts the list first and then marks the chosen order's button as selected and not clickable.
	 */
	public void categoriesToolbarButtonClick(View v) {
		switch (v.getId()) {
			case R.id.btnCategoriesAlphabetical:
				this.sortCategoriesAlphabetical();
				this.setCategoriesOrder(ALPHABETICAL_CATEGORY_ORDER);
			break;
			case R.id.btnCategoriesPopular:
				this.sortCategoriesPopular();
				this.setCategoriesOrder(POPULAR_CATEGORY_ORDER);
			break;
		}
	}
	/**
	 * Search type kept in previewType. It picks the request, the cache type and whether lucky
	 * offsets are used for pages and the detail.
	 */
	private final int POPULAR_SEARCH_TYPE  = 0;
	private final int LUCKY_SEARCH_TYPE    = 1;
	private final int CATEGORY_SEARCH_TYPE = 2;
	private final int RECENT_SEARCH_TYPE   = 3;
	
	/**
	 * Message codes used as Message.what. They must match the branches in
	 * MessageHandler.handleMessage; a code without a branch is dropped.
	 */
	private final int ON_SEARCH_RESULT_RECEIVED_MSG 	       	    	  = 0;
	private final int ON_POPULAR_PAGE_NUM_RESULT_RECEIVED_MSG   	  = 1;
	private final int ON_CATEGORIES_RECEIVED_MSG			   	   		  = 2;
	private final int ON_DETAIL_RECEIVED_MSG			   			  	  = 3;
	private final int ON_INFO_RECEIVED_MSG			   				  = 4;
	private final int ON_MESSAGES_RECEIVED_MSG		   				  = 5;
	private final int ON_QUICK_ID_RESULT_RECEIVED_MSG 				  = 6;
	private final int ON_MOREGAMES_RECEIVED_MSG	                      = 8;
	private final int ON_MOREGAMESHP_RECEIVED_MSG					  = 9;
	private final int ON_CROSS_PROMOTION_RECEIVED_MSG				  = 10;
	private final int ON_RECENT_PAGE_NUM_RESULT_RECEIVED_MSG           = 11;
    
	/**
	 * View codes kept in currentView and oldCurrentView. Flings, Back, the options menu and the
	 * end of an exit animation all branch on them.
	 */
	private final int UNDEFINED 		  		= -1;
	private final int POPULAR 		  		= 0;
	private final int LUCKY 			  		= 1;
	private final int CATEGORIES       		= 2;
	private final int CATEGORY_IMGS	  		= 3;
	private final int DETAIL					= 4;
	private final int STRANGE_CATEGORIES		= 5;
	private final int RECENT					= 8;
	
	private final int ALPHABETICAL_CATEGORY_ORDER = 0;
	private final int POPULAR_CATEGORY_ORDER		 = 1; 
		
	/**
	 * Minimum horizontal distance in pixels between the start and end of a fling for it to count
	 * as a swipe. Example: a 25 px move is ignored, and 31 px turns the page.
	 */
	private final int SPACE_X_THRESHOLD = 30;  
	
	private final Pattern pattern = Pattern.compile(".*");
	
	/**
	 * True from onCreate until initGame clears it. While true, loadPopular does not replace the
	 * thumbs with the progress view.
	 */
	private boolean justLoaded;
	
	/**
	 * Save clears doShare, and Set background leaves it as it was. Both show their progress dialog
	 * first, then set saving and start the full-size download at saveResId under loadingDetail.
	 * Which dialog is showing when the bitmap arrives decides how it is used.
	 */
	public void detailToolbarButtonClick(View v) {
		switch (v.getId()) {
			case R.id.btnDetailBack:
				this.onBackPressed();
			break;
			case R.id.btnDetailSave:
				doShare = false;
				displaySaveAlert();
				saving = true;
				
				System.gc();
				new AsyncImageLoader(CommManager.getRequestWithId(CommManager.ACT_DOWNLOAD, String.valueOf(loadingDetail), saveResId), this, loadingDetail).start();
			break;
			case R.id.btnDetailSetBackground:
				displaySetBackgroundAlert();
				saving = true;
				
				System.gc();
				new AsyncImageLoader(CommManager.getRequestWithId(CommManager.ACT_DOWNLOAD, String.valueOf(loadingDetail), saveResId), this, loadingDetail).start();
			break;
		}
	}
	/**
	 * Restores the view saved in oldCurrentView, clears it to 0 and shows the home child.
	 */
	public void moreGamesBack(View v) {
		this.currentView = this.oldCurrentView;
		this.oldCurrentView = 0;
		this.main.setDisplayedChild(Constants.HOME_CHILD);
		testMoreGamesHP();
	}
	/**
	 * Sorts the adapter's category list in place and tells the adapter, so the visible order
	 * changes and onItemClick positions keep matching.
	 */
	private void sortCategoriesAlphabetical() {
		AdapterView<?> gv = (AdapterView<?>) findViewById(R.id.list);
		Collections.sort(((CategoriesAdapter) gv.getAdapter()).getCategories(), this.categoriesAlphabeticalComparator);
		((CategoriesAdapter) gv.getAdapter()).notifyDataSetChanged();
	}
	
	private void sortCategoriesPopular() {
		AdapterView<?> gv = (AdapterView<?>) findViewById(R.id.list);
		Collections.sort(((CategoriesAdapter) gv.getAdapter()).getCategories(), this.categoriesPopularComparator);
		((CategoriesAdapter) gv.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Toolbar arrows change the page without an animation, so the page is filled at once. The
	 * bounds checks keep the page within 0..numPages - 1.
	 */
	public void navbarButtonClick(View v) {
		switch (v.getId()) {
			case R.id.buttonLeft:
				if (this.currentPage > 0) {
					this.showQuickPage(this.currentPage - 1, false, false);
				}
			break;
			case R.id.buttonRight:
				if (this.currentPage < this.numPages - 1) {
					this.showQuickPage(this.currentPage + 1, false, false);
				}
			break;
		}
	}
	
	public void navbarDetailButtonClick(View v) {
		switch (v.getId()) {
			case R.id.detailButtonLeft:
				// Detail offsets start at 1. The previous button needs an offset above 1, and the
				// next button an offset below numImages.
				if (this.loadingOffset > 1) {
					animateLoadDetailWithoutId(this.loadingOffset - 1, false, false);
				}
			break;
			case R.id.detailButtonRight:
				if (this.loadingOffset < this.numImages) {
					animateLoadDetailWithoutId(this.loadingOffset + 1, false, false);
				}
			break;
		}
	}
	
	/**
	 * Swipe paging plays the exit animation; the new page is filled when the animation ends.
	 */
	private void pagePrev() {
		if (this.currentPage > 0) {
			this.showQuickPage(this.currentPage - 1, false, true);
		}
	}
	
	private void pageNext() {
		if (this.currentPage < this.numPages - 1) {
			this.showQuickPage(this.currentPage + 1, true, false);
		}
	}
	
	/**
	 * Shows the no-connection alert and returns false when isConnected fails; every loader calls
	 * this first and does nothing on false.
	 */
	private boolean checkConnection() {
		if (!isConnected()) {
			displayNoconnectionAlert();
			return false;
		}
		return true;
	}
	/**
	 * Swipe moves to neighbouring details use the same bounds as the arrows, 1..numImages, but
	 * play an exit animation first.
	 */
	private void detailPrev() {
		if (loadingOffset > 1) {
			animateLoadDetailWithoutId(loadingOffset -1 , false, true);
		}
	}
	
	private void detailNext() {
		if (loadingOffset < numImages) {
			animateLoadDetailWithoutId(loadingOffset + 1, true, false);
		}
	}
	
	/**
	 * Any Throwable thrown while the base detector handles a touch is caught and reported as a
	 * consumed event, so it never reaches the view.
	 */
	private class ExtremeGestureDetector extends GestureDetector {

	    public ExtremeGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
	        super(context, listener);
	    }        

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        try {
	            return super.onTouchEvent(event);
	        } catch (Throwable e) {
	        	return true;
	        }
	    }
	}


	/**
	 * A fling counts only when the horizontal distance passes SPACE_X_THRESHOLD. A positive
	 * horizontal velocity, a rightward swipe, goes back, and any other goes forward. Grid views
	 * turn pages, the detail view changes image, and other views return false. Example: from x 200
	 * to x 120 is 80 px with negative velocity, so the next page or image is shown.
	 */
	private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private WallpapersHD fw;
		
		public FlingGestureDetector(WallpapersHD fw) {
			this.fw = fw;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			if (Math.abs(e1.getRawX() - e2.getRawX()) > SPACE_X_THRESHOLD) {
				if ((this.fw.currentView == POPULAR) || 
					(this.fw.currentView == RECENT) || 
					(this.fw.currentView == LUCKY) || 
					(this.fw.currentView == CATEGORY_IMGS)) {
					if (vX > 0) {
						this.fw.pagePrev();
					} else {
						this.fw.pageNext();
					}
					return true;
				} else if (this.fw.currentView == DETAIL) {
					if (vX > 0) {
						this.fw.detailPrev();
					} else {
						this.fw.detailNext();
					}
					return true;
				}
			} else {
				return false;
			}
			return false;
		}
	}

	/**
	 * Entry from a grid thumbnail: records the grid to return to, switches to the detail child and
	 * schedules the detail banner.
	 */
	public void loadDetail(int id, int offset) {
		// Back from the detail returns to the grid that opened it; moves to a neighbour don't pass here.
		oldCurrentView = currentView;
		this.loadDetail(id, offset, true);
		loadAdDetail();
	}
	
	/**
	 * Disables save and set-background while the next image loads. If an earlier exit animation is
	 * still running, the load its end would have started is run now, in that animation's
	 * direction, before the animation is replaced. Without an animation the new offset loads at
	 * once, with the next image prefetched.
	 */
	private void animateLoadDetailWithoutId(int offset, boolean nextAnimation, boolean prevAnimation) {
		setDetailButtonStatus(false, false);
		LinearLayout ll = (LinearLayout) findViewById(R.id.detailContent);
		if ((ll.getAnimation() == nextExit) || (ll.getAnimation() == prevExit)) {
			if (!ll.getAnimation().hasEnded()) {
				loadDetailWithoutId(ll.getAnimation() == nextExit, ll.getAnimation() == prevExit);
			}
		}
		ll.setAnimation(null);
		loadingOffset = offset;
		if (nextAnimation) {
			ll.setAnimation(nextExit);
			ll.startAnimation(nextExit);
		} else if (prevAnimation) {
			ll.setAnimation(prevExit);
			ll.startAnimation(prevExit);
		} else {
			loadDetailWithoutId(true, false);
		}
	}
	
	/**
	 * Turns loadingOffset into an image id. A cache hit goes straight to loadDetail, and a miss
	 * asks commManager, whose answer returns through quickIdReceived. preload asks
	 * commManagerDetail1 for the next position's id and postload for the previous one, so those
	 * previews are cached ahead of time.
	 */
	private void loadDetailWithoutId(boolean preload, boolean postload) {
		if (checkConnection()) {
			showDetailProgress();
			IdBitmap idbmap;
			CacheManager cacheManager = CacheManager.getInstance();
			if (selectedCategory == -1) {
				// Detail offsets are 1-based positions in the current listing. In lucky mode the
				// position picks an entry from the shuffled offsets, so position 5 reads
				// offsets[4]. Otherwise the position is sent as it is. The same value is the cache
				// key under DETAIL_OFFSET_CACHE_TYPE.
				idbmap = cacheManager.getEntry(CacheManager.DETAIL_OFFSET_CACHE_TYPE, String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 1) : loadingOffset));
				if (idbmap == null) {
					if (previewType == RECENT_SEARCH_TYPE) {
						commManager.loadRecentDetailId(String.valueOf(loadingOffset), null, thumbResId);
					} else {
						commManager.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 1) : loadingOffset), 
								   null, thumbResId);
					}
				} else {
					loadDetail(idbmap.id, loadingOffset, false);
				}
				if (preload) {
					//Pre-Load
					if (previewType == RECENT_SEARCH_TYPE) {
						// In lucky mode the next position reads offsets at index loadingOffset,
						// the 0-based index of position loadingOffset + 1. Example: at position 5
						// the next id comes from offsets[5].
						commManagerDetail1.loadRecentDetailId(String.valueOf(loadingOffset + 1), null, thumbResId);
					} else {
						commManagerDetail1.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset) : loadingOffset + 1), 
								   null, thumbResId);
					}
				}
				// The first position has no previous image, and lucky mode would read offsets[-1].
				if (postload && loadingOffset > 1) {
					//Post-Load
					if (previewType == RECENT_SEARCH_TYPE) {
						commManagerDetail1.loadRecentDetailId(String.valueOf(loadingOffset - 1), null, thumbResId);
					} else {
						commManagerDetail1.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 2) : loadingOffset - 1), 
								   null, thumbResId);
					}
				}
			} else {
				// Inside a category the same offset rules apply, but every request also sends the
				// category id.
				idbmap = cacheManager.getEntry(CacheManager.DETAIL_OFFSET_CACHE_TYPE, String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 1) : loadingOffset));
				if (idbmap == null) {
					commManager.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 1) : loadingOffset), String.valueOf(selectedCategory), thumbResId);
				} else {
					loadDetail(idbmap.id, loadingOffset, false);
				}
				if (preload) {
					//Pre-Load
					commManagerDetail1.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset) : loadingOffset + 1), String.valueOf(selectedCategory), thumbResId);
				}
				if (postload) {
					//Post-Load
					commManagerDetail1.loadDetailId(String.valueOf((previewType == LUCKY_SEARCH_TYPE) ? offsets.get(loadingOffset - 2) : loadingOffset - 1), String.valueOf(selectedCategory), thumbResId);	
				}
			} 
		}
	}
	/**
	 * Shows the image with the given id at the given position. changeMain is true only when the
	 * detail is opened from a grid; moves between neighbours keep the current child and progress
	 * view. The preview comes from the cache or a download, the arrow buttons follow the position,
	 * and the attribution is requested again.
	 */
	public void loadDetail(int id, int offset, boolean changeMain) {
		if (checkConnection()) {
			if (!isTablet) {
				// Phones give the image area the height of a 500 by 375 frame scaled to the screen
				// width. Example: width 480 gives a scale of 500/480 ≈ 1.0417 and a height of
				// 375/1.0417 = 360 px; width 720 gives 540 px.
				float heightRect = 375.0f;
				float fscale = (500.0f/getWindowManager().getDefaultDisplay().getWidth());
				float diff = heightRect / fscale;
				diff = (float) Math.ceil(diff);
				LinearLayout ll = (LinearLayout)findViewById(R.id.detailContent);
				LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)diff, 0.0f);
				ll.setLayoutParams(ll1);
				if (isTablet) {
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f);
					ll.setLayoutParams(lp2);
				}
			}
			
			currentView = DETAIL;
			if (changeMain) {
				this.main.setDisplayedChild(Constants.DETAIL_CHILD);
				setDetailButtonStatus(false, false);
				showDetailProgress();
			}
			loadingDetail = id;
			loadingOffset = offset;
			// Preview bitmaps are cached by image id, and a hit skips the download.
			IdBitmap idbmap = CacheManager.getInstance().getEntry(CacheManager.DETAIL_CACHE_TYPE, String.valueOf(id));
			if (idbmap == null) {
				new AsyncImageLoader(CommManager.getRequestWithId(CommManager.ACT_PREVIEW, String.valueOf(id), detailedResId), this, id).start();
			} else {
				displayDetail(idbmap.bitmap);
			}
			ImageButton prevButton = (ImageButton)findViewById(R.id.detailButtonLeft);
			// Example: with 10 images, position 1 disables previous and position 10 disables next;
			// any position between enables both.
			if (this.loadingOffset > 1) {
				prevButton.setEnabled(true);
			} else {
				prevButton.setEnabled(false);
			}
			ImageButton nextButton = (ImageButton)findViewById(R.id.detailButtonRight);
			if (this.loadingOffset < this.numImages) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
			// The attribution shows the loading text until infoReceived fills in the author, the
			// link and the id.
			TextView t1 = (TextView)findViewById(R.id.shortAttribution);
			t1.setText(getString(R.string.loading));
			t1 = (TextView)findViewById(R.id.shortAttributionAuthor);
			t1.setText(EMPTY_STRING);
			t1 = (TextView)findViewById(R.id.shortAttributionID);
			t1.setText(EMPTY_STRING);
			// The answer arrives at onInfoReceived, which passes it on only while the detail view
			// is open and the vector has exactly two elements.
			commManager.imageInfo(String.valueOf(id));
		}
	}
	
	/**
	 * Switches to a category grid. The title is set here, and searchPopularPageNumReceived later
	 * passes a null title for the category type, so this title stays. selectedCategory is kept for
	 * every later page and detail request.
	 */
	private void loadCategoryImages(String title, int selectedCategory) {
		if (checkConnection()) {
			previewType = CATEGORY_SEARCH_TYPE;
			this.main.setDisplayedChild(Constants.THUMBS_CHILD);
			showProgress();
			setNavigationButtonStatus(false, false, title);
			currentView = CATEGORY_IMGS;
			this.selectedCategory = selectedCategory;
			commManager.loadCategoryPageNum(String.valueOf(selectedCategory), thumbResId);
		}
	}
	
	/**
	 * Clears the offset-to-id cache because detail positions now refer to a different listing. The
	 * progress view is shown only once justLoaded has been cleared.
	 */
	private void loadPopular() {
		if (checkConnection()) {
			CacheManager.getInstance().clearDetailOffset();
			selectedCategory = -1;
			previewType = POPULAR_SEARCH_TYPE;
			if (justLoaded == false) {
				showProgress();
			}
			setNavigationButtonStatus(false, false, null);
			currentView = POPULAR;
			commManager.loadPopularPageNum(thumbResId);
		}
	}
	
	/**
	 * Lucky uses the popular page count. offsets is cleared here and rebuilt and shuffled when the
	 * count arrives.
	 */
	private void loadLucky() {
		if (checkConnection()) {
			CacheManager.getInstance().clearDetailOffset();
			selectedCategory = -1;
			previewType = LUCKY_SEARCH_TYPE;
			showProgress();
			setNavigationButtonStatus(false, false, null);
			offsets.clear();
			currentView = LUCKY;
			commManager.loadPopularPageNum(thumbResId);
		}
	}
	
	/**
	 * Recent uses its own page-count request, and searchRecentPageNumReceived handles the answer.
	 */
	private void loadRecent() {
		if (checkConnection()) {
			CacheManager.getInstance().clearDetailOffset();
			selectedCategory = -1;
			previewType = RECENT_SEARCH_TYPE;
			showProgress();
			setNavigationButtonStatus(false, false, null);
			offsets.clear();
			currentView = RECENT;
			commManager.loadRecentPageNum(thumbResId);
		}
	}
	
	/**
	 * Shows the categories child with its first frame child visible and the second hidden, until
	 * categoriesReceived swaps them. Cached categories are drawn at once. A miss clears every
	 * cache before requesting the list.
	 */
	private void loadCategories() {
		if (checkConnection()) {
			CacheManager.getInstance().clearDetailOffset();
			// Only a grid is recorded, so Back from either list returns to the grid shown before.
			if ((currentView == POPULAR) || (currentView == LUCKY) || (currentView == RECENT) || (currentView == CATEGORY_IMGS)) {
				oldCurrentView = currentView;
			}
			currentView = CATEGORIES;
			main.setDisplayedChild(Constants.CATEGORIES_CHILD);
			setCategoriesButtonStatus(false, false);
			if (isTablet) {
				GridView hiddingGridView = (GridView) findViewById(R.id.list);
				hiddingGridView.setHorizontalSpacing(1);
				hiddingGridView.setVerticalSpacing(1);
			} else {
				ListView hiddingListView  = (ListView) findViewById(R.id.list);
				hiddingListView.setDivider(new ColorDrawable(0x000000FF));
				hiddingListView.setDividerHeight(1);
			}
			FrameLayout fl = (FrameLayout) findViewById(R.id.categories_framelayout);
			fl.getChildAt(0).setVisibility(View.VISIBLE);
			fl.getChildAt(1).setVisibility(View.INVISIBLE);
			fl.setBackgroundColor(0xFF);
			CacheManager cacheManager = CacheManager.getInstance();
			if (cacheManager.getCategories() != null) {
				this.categoriesReceived(cacheManager.getCategories());
			} else {
				cacheManager.clearAll();
				commManager.loadCategories();
			}
		}
	}
	
	/**
	 * Same flow as loadCategories for the second category list. A cache miss requests that list
	 * without clearing the other caches.
	 */
	private void loadStrangeCategories() {
		if (checkConnection()) {
			CacheManager.getInstance().clearDetailOffset();
			// Only a grid is recorded, so Back from either list returns to the grid shown before.
			if ((currentView == POPULAR) || (currentView == LUCKY) || (currentView == RECENT) || (currentView == CATEGORY_IMGS)) {
				oldCurrentView = currentView;
			}
			currentView = STRANGE_CATEGORIES;
			main.setDisplayedChild(Constants.CATEGORIES_CHILD);
			setCategoriesButtonStatus(false, false);
			if (isTablet) {
				GridView hiddingGridView = (GridView) findViewById(R.id.list);
				hiddingGridView.setVerticalSpacing(1);
				hiddingGridView.setHorizontalSpacing(1);
			} else {
				ListView hiddingListView = (ListView) findViewById(R.id.list);
				hiddingListView.setDivider(new ColorDrawable(0x000000FF));
				hiddingListView.setDividerHeight(1);
			}
			FrameLayout fl = (FrameLayout) findViewById(R.id.categories_framelayout);
			fl.getChildAt(0).setVisibility(View.VISIBLE);
			fl.getChildAt(1).setVisibility(View.INVISIBLE);
			fl.setBackgroundColor(0xFF);
			CacheManager cacheManager = CacheManager.getInstance();
			if (cacheManager.getStrangeCategories() != null) {
				this.strangeCategoriesReceived(cacheManager.getStrangeCategories());
			} else {
				commManager.loadStrangeCategories();
			}
		}
	}
	
	private void setNavigationButtonStatus(boolean prevEnabled, boolean nextEnabled) {
		ImageButton prevButton = (ImageButton)findViewById(R.id.buttonLeft);
		ImageButton nextButton = (ImageButton)findViewById(R.id.buttonRight);
		prevButton.setEnabled(prevEnabled);
		nextButton.setEnabled(nextEnabled);
	}
	
	private void setDetailButtonStatus(boolean saveEnabled, boolean setBackgroundEnabled) {
		Button b = (Button) findViewById(R.id.btnDetailSave);
		Button t = (Button) findViewById(R.id.btnDetailSetBackground);
		b.setEnabled(saveEnabled);
		t.setEnabled(setBackgroundEnabled);
	}
	
	/**
	 * Makes the category toolbar visible and resets both sort buttons to clickable and unselected,
	 * with any colour filter removed from their backgrounds. Each part is skipped when its view is
	 * missing.
	 */
	private void setCategoriesButtonStatus(boolean alphabeticalEnabled, boolean popularEnabled) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.categoriesToolbar);
		if (ll != null) {
			ll.setVisibility(View.VISIBLE);
		}
		Button alphabetical = (Button) findViewById(R.id.btnCategoriesAlphabetical);
		Button popular      = (Button) findViewById(R.id.btnCategoriesPopular);
		if (alphabetical != null) {
			alphabetical.setEnabled(alphabeticalEnabled);
			alphabetical.setClickable(true);
			alphabetical.setSelected(false);
			alphabetical.getBackground().clearColorFilter();
		}
		if (popular != null) {
			popular.setEnabled(popularEnabled);
			popular.setClickable(true);
			popular.setSelected(false);
			popular.getBackground().clearColorFilter();
		}
	}
	
	/**
	 * The arrow buttons are always updated, but the title changes only for a non-null value. A
	 * null title leaves the current title in place.
	 */
	private void setNavigationButtonStatus(boolean prevEnabled, boolean nextEnabled, String categoryTitle) {
		TextView toolbarTitle = (TextView) findViewById(R.id.titletext);
		setNavigationButtonStatus(prevEnabled, nextEnabled);
		if (categoryTitle != null) {
			toolbarTitle.setVisibility(View.VISIBLE);
			toolbarTitle.setText(categoryTitle);
		}
	}

    @Override
    public void onBackPressed() {
    	if ((currentView == STRANGE_CATEGORIES) || (currentView == CATEGORIES) || (currentView == DETAIL)) {
    		main.setDisplayedChild(Constants.THUMBS_CHILD);
    		if (currentView == DETAIL) {
    			showQuickPage((int) ((loadingOffset - 1)/imgPerPage), false, false);
    		}
    		currentView = oldCurrentView;
    	} else if ((currentView == POPULAR) || (currentView == LUCKY) || 
    			(currentView == RECENT) || (currentView == CATEGORY_IMGS)) {
    		
    		LayoutInflater lif = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		// The overlay is inflated only once, and it is removed before being added, so it is
    		// never added to the container twice.
    		if (quitGame == null) {
    			quitGame = (RelativeLayout)lif.inflate(R.layout.quit_game, null);
    		}
    		RelativeLayout container = (RelativeLayout) findViewById(R.id.TableContainer);
			container.removeView(quitGame);
			container.addView(quitGame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			AdView addview = (AdView)findViewById(R.id.adViewMRect);
			AdRequest ar = new AdRequest.Builder().build();
			addview.loadAd(ar);

    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Removes the quit overlay by its root id and stays in the app.
     */
    public void quitGameNo(View v) {
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.TableContainer);
    	rl.removeView(findViewById(R.id.RLQuitGame));
    	
    }
    
    /**
     * Removes the overlay and finishes the activity; onDestroy then ends the process.
     */
    public void quitGameYes(View v) {
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.TableContainer);
    	rl.removeView(findViewById(R.id.RLQuitGame));
    	exitApplication();
    }
    
    public void quitGameMoreGames(View v) {
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.TableContainer);
    	rl.removeView(findViewById(R.id.RLQuitGame));
    	loadMoreGames();
    }
    
    private RelativeLayout quitGame;
    
    public void screenHomeShare(View v) {
    	shareAppClick(v);
    }
    
    /**
     * Picks the resolution ids from the screen size in portrait terms, so landscape swaps width
     * and height. The three exact sizes are matched first, then ranges by height alone. Example:
     * 720x1280 has height 1280 ≥ 854, giving save "16" and thumb "21"; 400x600 gives "9" and "22".
     * Tablets get their own detailed id.
     */
    private void evaluateResIds() {
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int width;
    	if (isPortrait) {
    		width = display.getWidth();
    	} else {
    		width = display.getHeight();
    	}
    	int height;
    	if (isPortrait) {
    		height = display.getHeight();
    	} else {
    		height = display.getWidth();
    	}
    	if (isTablet == true) {
    		detailedResId = "29";
    	} else {
    		detailedResId = "28";
    	}
    	if ((width == 320) && (height == 480)) {
    		saveResId = "10";
    		thumbResId = "14";
    	} else if ((width == 480) && (height == 800)) {
    		saveResId = "8";
    		thumbResId = "22";
    	} else if ((width == 480) && (height == 854)) {
    		saveResId = "9";
    		thumbResId = "22";
    	} else if  (height < 480) {
        	saveResId = "10";
        	thumbResId = "14";
        } else if  (height < 854) {
        	saveResId = "9";
        	thumbResId = "22";
        } else {
        	saveResId = "16";
        	thumbResId = "21";
        }
    }
    
    /**
     * Built once as a cancelable dialog with no buttons, because downloadReceived dismisses it
     * when the bitmap has been handled. The null buttons clear any buttons left on the shared
     * builder.
     */
    private void displaySetBackgroundAlert() {
    	if (setBackgroundAlertDialog == null) {
    		if (this.builder == null) {
    			this.builder = new AlertDialog.Builder(this);
    		}
    		this.builder.setMessage(getString(R.string.setting_background_msg))
       	    		.setCancelable(true)
       	    		.setTitle(getString(R.string.setting_background_title))
       	    		.setPositiveButton(null, null)
       	    		.setNegativeButton(null, null)
       	    		.setNeutralButton(null, null);
    		this.setBackgroundAlertDialog = builder.create();
    	}
   		this.setBackgroundAlertDialog.show();
    }
    
    /**
     * Built once the same way as the set-background dialog, without buttons; downloadReceived
     * dismisses it after saving.
     */
    private void displaySaveAlert() {
    	if (saveAlertDialog == null) {
    		if (builder == null) {
    			builder = new AlertDialog.Builder(this);
    		}
       	    builder.setMessage(getString(R.string.saving_msg))
       	    		.setCancelable(true)
       	    		.setTitle(getString(R.string.saving_title))
       	    		.setNeutralButton(null, null)
       	    		.setPositiveButton(null, null)
       	    		.setNegativeButton(null, null);
       	    this.saveAlertDialog = builder.create();
    	}
   		this.saveAlertDialog.show();
    }
    
    /**
     * Builds a new dialog on each call. It cannot be cancelled, so only its OK button closes it.
     */
    private void displayNoconnectionAlert() {
    	if (builder == null) {
			builder = new AlertDialog.Builder(this);
		}
    	builder.setMessage(getString(R.string.no_connection_msg))
   	    		.setCancelable(false)
   	    		.setTitle(getString(R.string.no_connection_title))
   	    		.setPositiveButton(null, null)
   	    		.setNegativeButton(null, null)
   	    		.setNeutralButton(getString(R.string.no_connection_ok), new DialogInterface.OnClickListener() {
   	    			public void onClick(DialogInterface dialog, int id) {
   	    				dialog.dismiss();
   	    			}
   	    	    });
    	AlertDialog alert = builder.create();
   	    alert.show();
    }
    
    /**
     * Shown when setBackground fails in both of its ways; only its OK button closes it.
     */
    private void displayUnableToSetBackgroundAlert() {
    	if (builder == null) {
			builder = new AlertDialog.Builder(this);
		}
    	builder.setMessage(getString(R.string.no_set_background_msg))
   	    		.setCancelable(false)
   	    		.setTitle(getString(R.string.no_set_background_title))
   	    		.setPositiveButton(null, null)
   	    		.setNegativeButton(null, null)
   	    		.setNeutralButton(getString(R.string.no_set_background_ok), new DialogInterface.OnClickListener() {
   	    			public void onClick(DialogInterface dialog, int id) {
   	    				dialog.dismiss();
   	    			}
   	    	    });
    	AlertDialog alert = builder.create();
   	    alert.show();
    }
    
	/**
	 * A missing ConnectivityManager counts as connected, a missing active network counts as not
	 * connected, and otherwise a network that is connecting is also accepted.
	 */
	private boolean isConnected() {
		ConnectivityManager mgr = (ConnectivityManager)
	      this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (mgr == null) {
	    	return true;
	    }
	    NetworkInfo mobile = mgr.getActiveNetworkInfo();
	    if (mobile != null) {
	    	return mobile.isConnectedOrConnecting();
	    }
	    return false;
	}
    
    /**
     * finish leads to onDestroy, which ends the whole process.
     */
    private void exitApplication() {
    	this.finish();
    }
    
    /**
     * Replaces everything in the thumbs layout with a newly inflated progress view that fills the
     * remaining space.
     */
    private void showProgress() {
        LinearLayout progress = (LinearLayout) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
                                                           inflate(R.layout.progress, null);
        progress.setLayoutParams(LP_FILL_PARENT_0_1);
        LinearLayout table = (LinearLayout) findViewById(R.id.thumbs);
        table.removeAllViews();
        table.addView(progress);
        table.requestLayout();
    }
    

    private void showDetailProgress() {
    	this.showDetailProgress(false, false);
    }
    /**
     * If an exit animation is still running, the content is replaced with the progress view now
     * and the animation is then cleared. With both flags false, as in the one-argument form, the
     * content is replaced at once. The gesture listener is attached again on every call, so swipes
     * keep working on the progress view.
     */
    private void showDetailProgress(boolean nextAnimation, boolean prevAnimation) {
        LinearLayout progress = (LinearLayout) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
                                                           inflate(R.layout.detail_progress, null);
        LinearLayout detailContent = (LinearLayout) findViewById(R.id.detailContent);
        if ((detailContent.getAnimation() == nextExit) || (detailContent.getAnimation() == prevExit)) {
			if (!detailContent.getAnimation().hasEnded()) {  
				detailContent.removeAllViews();
		        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		        detailContent.addView(progress, ll);
		        detailContent.requestLayout();
			}
		}
        detailContent.setAnimation(null);
    	if (nextAnimation) {
    		detailContent.setAnimation(nextExit);
    		detailContent.startAnimation(nextExit);
    	} else if (prevAnimation) {
    		detailContent.setAnimation(prevExit);
    		detailContent.startAnimation(prevExit);
    	} else {
    		detailContent.removeAllViews();
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            detailContent.addView(progress, ll);
            detailContent.requestLayout();	
    	}
    	
    	detailContent.setClickable(true);
		detailContent.setOnTouchListener(getGestureListener());
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	isPause = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	isPause = false;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	isPause = true;
    	System.runFinalization();
        System.exit(0);
    }
    
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (isTablet) {
			CacheManager.getInstance().clearAll();
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				isPortrait = true;
				this.imgPerPage = 9;
				showQuickPageNine((int) Math.floor(currentPage * 8 / 9), true);
				this.currentPage = (int)this.currentPage * 8 / 9;     
			} else {
				isPortrait = false;
				this.imgPerPage = 8;
				showQuickPageEight((int) this.currentPage * 9 / 8, true);
				this.currentPage = (int)this.currentPage * 9 / 8;
			}
			
			// Example: 100 images at 9 per page gives 11 full pages plus a remainder of 1, so 12
			// pages.
			this.numPages = this.numImages / this.imgPerPage;
			if ((this.numImages % this.imgPerPage) != 0) {
				this.numPages++;
			}
			setNavigationButtonStatus(this.currentPage > 0, this.currentPage < this.numPages - 1);
			final Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
			     @Override 
			     public void run() { 
			    	 populateQuickTableView();
			     } 
			}, 5);
		}
	}
    
    /**
     * Shows a page at once, without an exit animation; used for the first page of a new listing.
     */
    private void showQuickPage(int pageNum) {
    	this.showQuickPage(pageNum, false, false);
    }
    /**
     * Sets up the nine-thumbnail current page and one neighbour: page + 1 when moving forward or
     * staying, page - 1 when moving back, each only within range. Both pages are reset to category
     * -1 and get selectedCategory only for category searches. In lucky mode page n reads offsets
     * n*9 to n*9+8; example: page 2 reads indexes 18 to 26.
     */
    private void showQuickPageNine(int pageNum, boolean loadNextPage) {
    	if (this.quickTablePageNine == null) {
			this.quickTablePageNine = new QuickTablePageNine((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
		}
		if (this.nextQuickTablePageNine == null) {
			this.nextQuickTablePageNine = new QuickTablePageNine((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
		}
		this.quickTablePageNine.setCategory(-1);
		this.nextQuickTablePageNine.setCategory(-1);
		if (previewType == POPULAR_SEARCH_TYPE) {
			this.quickTablePageNine.setPageNumber(pageNum);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageNine.setPageNumber(pageNum + 1);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageNine.setPageNumber(pageNum - 1);
				}
			}
		} else if (previewType == CATEGORY_SEARCH_TYPE) {
			this.quickTablePageNine.setPageNumber(pageNum);
			this.quickTablePageNine.setCategory(selectedCategory);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageNine.setPageNumber(pageNum + 1);
					nextQuickTablePageNine.setCategory(selectedCategory);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageNine.setPageNumber(pageNum - 1);
					nextQuickTablePageNine.setCategory(selectedCategory);
				}
			}
		} else if (previewType == LUCKY_SEARCH_TYPE) {
			this.quickTablePageNine.setPageNumber(pageNum);
			
			this.quickTablePageNine.setOffsets(this.offsets.get(pageNum * 9), this.offsets.get(pageNum * 9 + 1),
										 this.offsets.get(pageNum * 9 + 2), this.offsets.get(pageNum * 9 + 3),
									     this.offsets.get(pageNum * 9 + 4), this.offsets.get(pageNum * 9 + 5),
								 		 this.offsets.get(pageNum * 9 + 6), this.offsets.get(pageNum * 9 + 7),
								 		 this.offsets.get(pageNum * 9 + 8));
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageNine.setPageNumber(pageNum + 1);
					
					this.nextQuickTablePageNine.setOffsets(this.offsets.get((pageNum + 1) * 9), this.offsets.get((pageNum + 1) * 9 + 1),
													 this.offsets.get((pageNum + 1) * 9 + 2), this.offsets.get((pageNum + 1) * 9 + 3),
												     this.offsets.get((pageNum + 1) * 9 + 4), this.offsets.get((pageNum + 1)  * 9 + 5), 
												     this.offsets.get((pageNum + 1) * 9 + 6), this.offsets.get((pageNum + 1) * 9 + 7),
												     this.offsets.get((pageNum + 1) * 9 + 8));
				}
			} else {
				if (pageNum - 1 > 0) {
					nextQuickTablePageNine.setPageNumber(pageNum - 1);
					
					this.nextQuickTablePageNine.setOffsets(this.offsets.get((pageNum - 1) * 9), this.offsets.get((pageNum - 1) * 9 + 1),
														   this.offsets.get((pageNum - 1) * 9 + 2), this.offsets.get((pageNum - 1) * 9 + 3),
					 									   this.offsets.get((pageNum - 1) * 9 + 4), this.offsets.get((pageNum - 1) * 9 + 5), 
					 									   this.offsets.get((pageNum - 1) * 9 + 6), this.offsets.get((pageNum - 1) * 9 + 7),
					 									   this.offsets.get((pageNum - 1) * 9 + 8));
				}
			}
			
		} else if (previewType == RECENT_SEARCH_TYPE) {
			this.quickTablePageNine.setPageNumber(pageNum);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageNine.setPageNumber(pageNum + 1);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageNine.setPageNumber(pageNum - 1);
				}
			}
			
		}
    }
    
    /**
     * Same setup for eight thumbnails. In lucky mode page n reads offsets n*8 to n*8+7; example:
     * page 3 reads indexes 24 to 31.
     */
    private void showQuickPageEight(int pageNum, boolean loadNextPage) {
    	if (this.quickTablePageEight == null) {
			this.quickTablePageEight = new QuickTablePageEight((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
		}
		if (this.nextQuickTablePageEight == null) {
			this.nextQuickTablePageEight = new QuickTablePageEight((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
		}
		this.quickTablePageEight.setCategory(-1);
		this.nextQuickTablePageEight.setCategory(-1);
		if (previewType == POPULAR_SEARCH_TYPE) {
			this.quickTablePageEight.setPageNumber(pageNum);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageEight.setPageNumber(pageNum + 1);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageEight.setPageNumber(pageNum - 1);
				}
			}
		} else if (previewType == CATEGORY_SEARCH_TYPE) {
			this.quickTablePageEight.setPageNumber(pageNum);
			this.quickTablePageEight.setCategory(selectedCategory);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageEight.setPageNumber(pageNum + 1);
					nextQuickTablePageEight.setCategory(selectedCategory);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageEight.setPageNumber(pageNum - 1);
					nextQuickTablePageEight.setCategory(selectedCategory);
				}
			}
		} else if (previewType == LUCKY_SEARCH_TYPE) {
			this.quickTablePageEight.setPageNumber(pageNum);
			
			this.quickTablePageEight.setOffsets(this.offsets.get(pageNum * 8), this.offsets.get(pageNum * 8 + 1),
										 this.offsets.get(pageNum * 8 + 2), this.offsets.get(pageNum * 8 + 3),
									     this.offsets.get(pageNum * 8 + 4), this.offsets.get(pageNum * 8 + 5),
								 		 this.offsets.get(pageNum * 8 + 6), this.offsets.get(pageNum * 8 + 7 ));
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageEight.setPageNumber(pageNum + 1);
					
					this.nextQuickTablePageEight.setOffsets(this.offsets.get((pageNum + 1) * 8), this.offsets.get((pageNum + 1) * 8 + 1),
													 this.offsets.get((pageNum + 1) * 8 + 2), this.offsets.get((pageNum + 1) * 8 + 3),
												     this.offsets.get((pageNum + 1) * 8 + 4), this.offsets.get((pageNum + 1)  * 8 + 5), 
												     this.offsets.get((pageNum + 1) * 8 + 6), this.offsets.get((pageNum + 1) * 8 + 7));
				}
			} else {
				if (pageNum - 1 > 0) {
					nextQuickTablePageEight.setPageNumber(pageNum - 1);
					
					this.nextQuickTablePageEight.setOffsets(this.offsets.get((pageNum - 1) * 8), this.offsets.get((pageNum - 1) * 8 + 1),
														   this.offsets.get((pageNum - 1) * 8 + 2), this.offsets.get((pageNum - 1) * 8 + 3),
					 									   this.offsets.get((pageNum - 1) * 8 + 4), this.offsets.get((pageNum - 1) * 8 + 5), 
					 									   this.offsets.get((pageNum - 1) * 8 + 6), this.offsets.get((pageNum - 1) * 8 + 7));
				}
			}
			
		} else if (previewType == RECENT_SEARCH_TYPE) {
			this.quickTablePageEight.setPageNumber(pageNum);
			if (loadNextPage) {
				if ((pageNum + 1) < this.numPages) {
					nextQuickTablePageEight.setPageNumber(pageNum + 1);
				}
			} else {
				if (pageNum - 1 >= 0) {
					nextQuickTablePageEight.setPageNumber(pageNum - 1);
				}
			}	
		}
    }
    
    /**
     * If an exit animation is still running, the page fill its end would have started runs now.
     * loadNextPage is true when moving forward or staying on the same page, and currentPage takes
     * the new value. Phones set up the current page and two neighbours in that direction, and
     * tablets hand off by orientation. Example, lucky on a phone: page 3 reads offsets 12 to 15.
     */
    private void showQuickPage(int pageNum, boolean nextAnimation, boolean prevAnimation) {
    	LinearLayout ll = (LinearLayout) findViewById(R.id.thumbs);
    	if ((ll.getAnimation() == nextExit) || (ll.getAnimation() == prevExit)) {
			if (!ll.getAnimation().hasEnded()) {  
				populateQuickTableView();
			}
		}
    	ll.setAnimation(null);
    	boolean loadNextPage = (currentPage <= pageNum);
		currentPage = pageNum;
		if (!isTablet) {
			if (quickTablePage == null) {
				quickTablePage = new QuickTablePage((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
			}
			if (nextQuickTablePage == null) {
				nextQuickTablePage = new QuickTablePage((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
			}
			
			if (nextQuickTablePage2 == null) {
				nextQuickTablePage2 = new QuickTablePage((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE), this);
			}
			quickTablePage.setCategory(-1);
			nextQuickTablePage.setCategory(-1);
			nextQuickTablePage2.setCategory(-1);
			
			if (previewType == POPULAR_SEARCH_TYPE) {
				quickTablePage.setPageNumber(pageNum);
				if (loadNextPage) {
					if ((pageNum + 1) < numPages) {
						nextQuickTablePage.setPageNumber(pageNum + 1);
					}
					if ((pageNum + 2) < numPages) {
						nextQuickTablePage2.setPageNumber(pageNum + 2);
					}
				} else {
					if (pageNum - 1 >= 0) {
						nextQuickTablePage.setPageNumber(pageNum - 1);
					}
					if (pageNum - 2 >= 0) {
						nextQuickTablePage2.setPageNumber(pageNum - 2);
					}
				}
			} else if (previewType == CATEGORY_SEARCH_TYPE) {
				quickTablePage.setPageNumber(pageNum);
				quickTablePage.setCategory(selectedCategory);
				if (loadNextPage) {
					if ((pageNum + 1) < numPages) {
						nextQuickTablePage.setPageNumber(pageNum + 1);
						nextQuickTablePage.setCategory(selectedCategory);
					}
					if ((pageNum + 2) < numPages) {
						nextQuickTablePage2.setPageNumber(pageNum + 2);
						nextQuickTablePage2.setCategory(selectedCategory);
					}
				} else {
					if (pageNum - 1 >= 0) {
						nextQuickTablePage.setPageNumber(pageNum - 1);
						nextQuickTablePage.setCategory(selectedCategory);
					}
					if (pageNum - 2 >= 0) {
						nextQuickTablePage2.setPageNumber(pageNum - 2);
						nextQuickTablePage2.setCategory(selectedCategory);
					}	
				}
			} else if (previewType == LUCKY_SEARCH_TYPE) {
				quickTablePage.setPageNumber(pageNum);
				
				quickTablePage.setOffsets(this.offsets.get(pageNum * 4), this.offsets.get(pageNum * 4 + 1),
						 				  this.offsets.get(pageNum * 4 + 2), this.offsets.get(pageNum * 4 + 3));
				if (loadNextPage) {
					if ((pageNum + 1) < numPages) {
						nextQuickTablePage.setPageNumber(pageNum + 1);
						
						this.nextQuickTablePage.setOffsets(this.offsets.get((pageNum + 1) * 4), this.offsets.get((pageNum + 1) * 4 + 1),
														 this.offsets.get((pageNum + 1) * 4 + 2), this.offsets.get((pageNum + 1)  * 4 + 3));
					}
					if ((pageNum + 2) < numPages) {
						nextQuickTablePage2.setPageNumber(pageNum + 2);
						
						this.nextQuickTablePage2.setOffsets(this.offsets.get((pageNum + 2) * 4), this.offsets.get((pageNum + 2) * 4 + 1),
														 this.offsets.get((pageNum + 2) * 4 + 2), this.offsets.get((pageNum + 2)  * 4 + 3));
					}
				} else {
					if (pageNum - 1 > 0) {
						nextQuickTablePage.setPageNumber(pageNum - 1);
						
						this.nextQuickTablePage.setOffsets(this.offsets.get((pageNum - 1) * 4), this.offsets.get((pageNum - 1) * 4 + 1),
														   this.offsets.get((pageNum - 1) * 4 + 2), this.offsets.get((pageNum - 1) * 4 + 3));
					}
					if (pageNum - 2 > 0) {
						nextQuickTablePage2.setPageNumber(pageNum - 2);
						
						this.nextQuickTablePage2.setOffsets(this.offsets.get((pageNum - 2) * 4), this.offsets.get((pageNum - 2) * 4 + 1),
								   						  	this.offsets.get((pageNum - 2) * 4 + 2), this.offsets.get((pageNum - 2) * 4 + 3));
					}
				}
			} else if (previewType == RECENT_SEARCH_TYPE) {
				quickTablePage.setPageNumber(pageNum);
				if (loadNextPage) {
					if ((pageNum + 1) < numPages) {
						nextQuickTablePage.setPageNumber(pageNum + 1);
					}
					if ((pageNum + 2) < numPages) {
						nextQuickTablePage2.setPageNumber(pageNum + 2);
					}
				} else {
					if (pageNum - 1 >= 0) {
						nextQuickTablePage.setPageNumber(pageNum - 1);
					}
					if (pageNum - 2 >= 0) {
						nextQuickTablePage2.setPageNumber(pageNum - 2);
					}
				}
			}
		} else {
			if (isPortrait) {
				this.showQuickPageNine(pageNum, loadNextPage);
			} else {
				this.showQuickPageEight(pageNum, loadNextPage);
			}
		}
		// With an animation the page is filled later by onAnimationEnd, and without one it is
		// filled now. Either way the arrows are enabled from the new page's bounds.
		if (nextAnimation) {
			ll.setAnimation(nextExit);
			ll.startAnimation(nextExit);
		} else if (prevAnimation) {
			ll.setAnimation(prevExit);
			ll.startAnimation(prevExit);
		} else {
			populateQuickTableView();	
		}
		setNavigationButtonStatus(pageNum > 0, pageNum < numPages - 1);
    }
    
    /**
     * Empties the thumbs layout and attaches the current page again, chosen by device type and
     * orientation. The cache type follows previewType: popular and lucky share one cache, recent
     * has its own, and everything else uses the category cache.
     */
    private void populateQuickTableView() {
    	LinearLayout table = (LinearLayout) findViewById(R.id.thumbs);
		table.removeAllViews();
		if (!isTablet) {
			// The current page is attached to the table, and the neighbour pages only load their
			// images ahead of time. The last argument is the cache type of the listing.
			quickTablePage.addViewToParentView(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
							   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
							   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
			nextQuickTablePage.loadImages(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
							   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
							   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
			nextQuickTablePage2.loadImages(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
							   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
							   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
    	} else {
    		if (isPortrait) {
    			quickTablePageNine.addViewToParentView(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
 							   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
 							   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
    			nextQuickTablePageNine.loadImages(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
 							   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
 							   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
    		} else {
    			quickTablePageEight.addViewToParentView(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
						   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
						   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
    			nextQuickTablePageEight.loadImages(table, this.thumbResId, (previewType == POPULAR_SEARCH_TYPE || 
						   previewType == LUCKY_SEARCH_TYPE) ? CacheManager.POPULAR_LUCKY_CACHE_TYPE : ((previewType == RECENT_SEARCH_TYPE) ? 
						   CacheManager.RECENT_CACHE_TYPE : CacheManager.CATEGORY_CACHE_TYPE));
    		}
    	}
    }
	
	private void loadMoreGames() {
	}
	
	
	/**
	 * mPrefs is assigned only in firstRunPreferences, so that has to run before this or setRunned.
	 * A name never stored reads as true.
	 */
	public boolean getFirstRun(String name) {
        return mPrefs.getBoolean(name, true);
    }
	
	/**
	 * Stores false under the name, so later getFirstRun calls for it return false.
	 */
	public void setRunned(String name) {
		SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(name, false);
        edit.commit();
	}
	
	public void firstRunPreferences() {
		Context mContext = getApplicationContext();
        mPrefs = mContext.getSharedPreferences("WPPrefs", MODE_PRIVATE);
	}
	
	public View.OnTouchListener getGestureListener(){
		return gestureListener;
	}
	
	/**
	 * Works in MiB: (allocated - free) / heap size, with the allocated size held in the variable
	 * named max. Example: 40 allocated, 5 free and 50 total gives 35 / 50 = 0.7, which is compared
	 * with Constants.MEM_LIMIT.
	 */
	public static boolean lowMemory()
    {
        final Double max = Double.valueOf(android.os.Debug.getNativeHeapAllocatedSize()) / Double.valueOf(1048576);
        final Double total = Double.valueOf(android.os.Debug.getNativeHeapSize()) / 1048576.0;
        final Double free = Double.valueOf(android.os.Debug.getNativeHeapFreeSize()) / 1048576.0;
        double gct = (((double) max - (double) free) / (double) total);
        return (gct > Constants.MEM_LIMIT);
    }
	
	/**
	 * Adds how to the shared counter; a negative value lowers it.
	 */
	public static synchronized void moveR(int how) {
        rthread += how;
    }

    public static synchronized int getR() {
        return rthread;
    }
    
    public int getNumImages() {
		return numImages;
	}
    
    @Override
    public void onLowMemory() {
    	CacheManager.getInstance().clearAll();
    	System.gc();
    	super.onLowMemory();
    }
    
    /**
     * Runnable posted by TimerMethod on the UI thread; it runs initGame.
     */
    private class TimerTaskM implements Runnable {
		@Override
		public void run() {
			initGame();
		   }
	}

	@Override
	public void onCategoriesReceived(Vector<Category> categories) {
		CacheManager cacheManager = CacheManager.getInstance();
		if (categories.size() > 0) {
			if (categories.get(0).getParent() == Integer.parseInt(Constants.APPL_TAG)) {
				cacheManager.putCategories(categories);
			} else if (categories.get(0).getParent() == Integer.parseInt(Constants.STRANGE_APPL_TAG)) {
				cacheManager.putStrangeCategories(categories);
			}
		}
		Message fmsg = this.handler.obtainMessage(ON_CATEGORIES_RECEIVED_MSG, categories);
		this.handler.sendMessage(fmsg);
	}

	@Override
	public void onPopularPageNumResultReceived(int numOfPages) {
		Message fmsg = this.handler.obtainMessage(ON_POPULAR_PAGE_NUM_RESULT_RECEIVED_MSG, Integer.valueOf(numOfPages));
		this.handler.sendMessage(fmsg);
	}
	
	@Override
	public void onRecentPageNumResultReceived(int numOfPages) {
		Message fmsg = this.handler.obtainMessage(ON_RECENT_PAGE_NUM_RESULT_RECEIVED_MSG, Integer.valueOf(numOfPages));
		this.handler.sendMessage(fmsg);
	}

	@Override
	public void onQuickIdResultReceived(int id, String detailOffsetString) {
		Message fmsg = this.handler.obtainMessage(ON_QUICK_ID_RESULT_RECEIVED_MSG, Integer.valueOf(id));
		this.handler.sendMessage(fmsg);
	}

	@Override
	public void onMessagesReceived(Vector<String> messages) {
		Message fmsg = this.handler.obtainMessage(ON_MESSAGES_RECEIVED_MSG, messages);
		this.handler.sendMessage(fmsg);	
	}

	@Override
	public void onCrossPromotionReceived(Vector<String> crossPromotion) {
		if (crossPromotion.size() > 0) {
			this.crossCode  = crossPromotion.get(0);
			this.crossTitle = crossPromotion.get(3);
			this.crossText  = crossPromotion.get(1);
			this.crossLink  = crossPromotion.get(2);
			if (crossPromotion.size() == 5) {
				this.crossIcon = crossPromotion.get(4);
				il = new ImageLoader(this.crossIcon, 0);
				il.setScale(false);
				il.load();
			}
		}
		Message fmsg = this.handler.obtainMessage(ON_CROSS_PROMOTION_RECEIVED_MSG, crossPromotion);
		this.handler.sendMessage(fmsg);
	}
	
	@Override
	public void onDownloadReceived(Vector<String> link) {
		
	}
	
	@Override
	public void onSearchResultReceived(Vector<String> offsets) {
		Message fmsg = this.handler.obtainMessage(ON_SEARCH_RESULT_RECEIVED_MSG, offsets);
		this.handler.sendMessage(fmsg);
	}
	
	private void testMoreGamesHP() {
	}
	@Override
	public void onMoreGamesHPReceived(Vector<MoreGame> moreGames) {
		Message fmsg = this.handler.obtainMessage(ON_MOREGAMESHP_RECEIVED_MSG, moreGames);
		this.handler.sendMessage(fmsg);
	}
	
	@Override
	public void onMoreGamesReceived(Vector<MoreGame> moreGames) {
	}
	
	/**
	 * Shown only while the activity is neither paused nor finishing. Yes opens the link, records
	 * the promotion code and sets nExec to -1, and No only records the code; each saves the data
	 * to storage. An icon already loaded replaces the title.
	 */
	private void displayCrossPromotionAlert() {
		if ((isPause == false) && (isFinishing() == false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(crossText)
	       	    		.setCancelable(false)
	       	    		.setTitle(crossTitle)
	       	    		.setPositiveButton(getString(R.string.cross_marketing_yes), new DialogInterface.OnClickListener() {
	       	    			public void onClick(DialogInterface dialog, int id) {
	       	    				Intent myIntent = new Intent( Intent.ACTION_VIEW,  
			       					Uri.parse(crossLink));
	       	    				try {
	       	    					startActivity(myIntent);
	       	    				} catch (ActivityNotFoundException aex) {
	       	    				
	       	    				}
	       	    				if (CrossPromotionDataManager.getInstance().getCrossPromotionData() != null) {
	       	    					CrossPromotionDataManager.getInstance().getCrossPromotionData().addCpCode(crossCode);
	       	    					CrossPromotionDataManager.getInstance().getCrossPromotionData().setnExec(-1);
	           	    				try {
	           	    					CrossPromotionDataManager.getInstance().saveToStorage();	
	           	    				} catch (Exception e) {
	           	    					
	           	    				}
	       	    				}
	       	    			}
	       	    		})
	       	    		.setNegativeButton(getString(R.string.cross_marketing_no), new DialogInterface.OnClickListener() {
	       	    			public void onClick(DialogInterface dialog, int id) {
		       	    			if (CrossPromotionDataManager.getInstance().getCrossPromotionData() != null) {
		    	    				CrossPromotionDataManager.getInstance().getCrossPromotionData().addCpCode(crossCode);
		    	    				try {
		       	    					CrossPromotionDataManager.getInstance().saveToStorage();	
		       	    				} catch (Exception e) {
		       	    					
		       	    				}
		       	    			}
	       	    			}
	       	    		});
			if (crossIcon != null) {
				if (il.getBitmap() != null) {
					ImageView crossIconView = new ImageView(getApplicationContext());
					crossIconView.setImageBitmap(il.getBitmap());
					crossIconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					crossIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					crossIconView.setAdjustViewBounds(true);
					builder.setCustomTitle(crossIconView);	
				}	
			}
			builder.show();
		}
	}
	
	/**
	 * With a link, the info button opens it and a cancel button closes the dialog. Without one,
	 * only OK is shown. Every button then calls loadCrossPromotion, so a message always comes
	 * before the promotion. The negative button is cleared because the shared builder may still
	 * carry one.
	 */
	private void displayMessageAlert(String title, String message, String link) {
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(message)
   	    		.setCancelable(false)
   	    		.setTitle(title)
   	    		.setNegativeButton(null, null);
		if (link != null) {
			this.messageInfoLink = link;
			builder.setPositiveButton(getString(R.string.info_message_link), new DialogInterface.OnClickListener() {
       	    			public void onClick(DialogInterface dialog, int id) {
       	    				Intent myIntent = new Intent( Intent.ACTION_VIEW,  
		       					Uri.parse(messageInfoLink));
       	    				try {
       	    					startActivity(myIntent);
       	    				} catch (ActivityNotFoundException aex) {
       	    				
       	    				}
       	    				loadCrossPromotion();
       	    			}
	    		}).setNeutralButton(getString(R.string.info_message_cancel), new DialogInterface.OnClickListener() {
 	    			public void onClick(DialogInterface dialog, int id) {
 	    				dialog.dismiss();
 	    				loadCrossPromotion();
 	    			}
 	    	     });
		} else {
			builder.setPositiveButton(null, null)
					.setNeutralButton(getString(R.string.info_message_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							loadCrossPromotion();
						}
					});
		}
   	    builder.show();
	}
	
	/**
	 * Loads the stored promotion data. On the first run it creates empty data and saves it without
	 * sending a request. On later runs it raises nExec and sends the codes already answered
	 * together with that count. The data is saved once more at the end, so the raised count is
	 * kept.
	 */
	private void loadCrossPromotion() {
		try {
			CrossPromotionDataManager.getInstance(getApplicationContext()).loadFromStorage();
		} catch (Exception e) {
			
		}
		if (CrossPromotionDataManager.getInstance().getCrossPromotionData() == null) {
			CrossPromotionData cpData = new CrossPromotionData();
			CrossPromotionDataManager.getInstance().setCrossPromotionData(cpData);
			try {
				CrossPromotionDataManager.getInstance().saveToStorage();
			} catch (Exception e) {
			
			}
		} else {
			CrossPromotionDataManager.getInstance().getCrossPromotionData().incnExec();
			crossCommManager.loadCrossPromotion(CrossPromotionDataManager.getInstance().getCrossPromotionData().getCpCodesAsString(), 
												CrossPromotionDataManager.getInstance().getCrossPromotionData().getnExec());
		}
		try {
			CrossPromotionDataManager.getInstance().saveToStorage();
		} catch (Exception e) {
			
		}
	}
	
	private void moreGamesReceived(Vector<MoreGame> moreGameVector) {
	}
	
	private void moreGamesHPReceived(Vector<MoreGame> moreGameVector) {
	}
	
	/**
	 * The vector holds the message code at 0 and the text at 1. With three elements the title is
	 * at 2 and there is no link; with four the link is at 2 and the title at 3. A code equal to
	 * the last one stored skips the alert and goes on to the promotion. A new code is shown once
	 * and stored, and an empty vector goes straight to the promotion.
	 */
	private void messagesReceived(Vector<String> msgVector) {
		if (msgVector.size() > 0) {
			String lastMessageCode = null;
			try {
				UserDataManager.getInstance(getApplicationContext()).loadFromStorage();
			} catch (Exception e) {
				
			}
			if (UserDataManager.getInstance().getUserData() != null) {
				lastMessageCode = UserDataManager.getInstance().getUserData().getLastMessageCode();
			}
			if ((lastMessageCode != null) && (lastMessageCode.equals(msgVector.get(0)))) {
				loadCrossPromotion();
			} else {
				if (msgVector.size() == 3) {
					displayMessageAlert(msgVector.get(2), msgVector.get(1), null);
				} else if (msgVector.size() == 4) {
					displayMessageAlert(msgVector.get(3), msgVector.get(1), msgVector.get(2));
				}
				if (UserDataManager.getInstance().getUserData() == null) {
					UserDataManager.getInstance().setUserData(new UserData());
				}
				UserDataManager.getInstance().getUserData().setLastMessageCode(msgVector.get(0));
				try {
					UserDataManager.getInstance().saveToStorage();
				} catch (Exception e) {
					
				}
			}
		} else {
			loadCrossPromotion();
		}
	}
	
	/**
	 * The promotion is offered only when it has non-empty text and the activity is not finishing.
	 */
	private void checkCrossPromotionAlert() {
		if ((crossText != null) && (crossText.length() > 0)) {
			if (isFinishing() == false) {
				displayCrossPromotionAlert();
			}
		}
	}
	
	private void crossPromotionReceived(Vector<String> crossPromotion) {
		if (crossPromotion.size() > 0) {
			checkCrossPromotionAlert();
		}
	}
	
	/**
	 * Marks the chosen order's button as selected and not clickable, and resets the other one. Any
	 * value other than the alphabetical code selects popular.
	 */
	private void setCategoriesOrder(int order) {
		Button alphabetical = (Button) findViewById(R.id.btnCategoriesAlphabetical);
		Button popular      = (Button) findViewById(R.id.btnCategoriesPopular);
		
		Button selectedButton;
		Button unselectedButton;
		if (order == ALPHABETICAL_CATEGORY_ORDER) {
			selectedButton   = alphabetical;
			unselectedButton = popular;
		} else {
			selectedButton   = popular;
			unselectedButton = alphabetical;
		}
		selectedButton.setClickable(false);
		selectedButton.setSelected(true);
		unselectedButton.setClickable(true);
		unselectedButton.setSelected(false);
	}
	 
	/**
	 * Puts a new adapter on the list, sorts it alphabetically and marks that order. It then hides
	 * the first frame child and shows the second, swapping the loading view for the list.
	 */
	private void categoriesReceived(Vector<Category> categories) {
		setCategoriesButtonStatus(true, true);
		setCategoriesOrder(ALPHABETICAL_CATEGORY_ORDER);
		AdapterView categoriesList = (AdapterView) findViewById(R.id.list);
		categoriesList.setAdapter(new CategoriesAdapter(this, R.layout.category, categories));
		this.sortCategoriesAlphabetical();
		
		if (isTablet) {
			GridView hiddingGridView = (GridView) findViewById(R.id.list);
			hiddingGridView.setHorizontalSpacing(1);
			hiddingGridView.setVerticalSpacing(1);
		} else {
			ListView hiddingListView  = (ListView) findViewById(R.id.list);
			hiddingListView.setDivider(new ColorDrawable(0x000000FF));
			hiddingListView.setDividerHeight(1);
		}
		FrameLayout fl = (FrameLayout) findViewById(R.id.categories_framelayout);
		fl.getChildAt(0).setVisibility(View.INVISIBLE);
		fl.getChildAt(1).setVisibility(View.VISIBLE);
		fl.setBackgroundColor(0xFF);
		fl.requestLayout();
	}
	
	private void strangeCategoriesReceived(Vector<Category> categories) {
		AdapterView categoriesList = (AdapterView) findViewById(R.id.list);
		categoriesList.setAdapter(new CategoriesAdapter(this, R.layout.category, categories));
		setCategoriesButtonStatus(true, true);
		setCategoriesOrder(ALPHABETICAL_CATEGORY_ORDER);
		this.sortCategoriesAlphabetical();
		if (isTablet) {
			GridView hiddingGridView = (GridView) findViewById(R.id.list);
			hiddingGridView.setHorizontalSpacing(1);
			hiddingGridView.setVerticalSpacing(1);
		} else {
			ListView hiddingListView  = (ListView) findViewById(R.id.list);
			hiddingListView.setDivider(new ColorDrawable(0x000000FF));
			hiddingListView.setDividerHeight(1);
		}
		FrameLayout fl = (FrameLayout) findViewById(R.id.categories_framelayout);
		fl.getChildAt(0).setVisibility(View.INVISIBLE);
		fl.getChildAt(1).setVisibility(View.VISIBLE);
		fl.setBackgroundColor(0xFF);
		fl.requestLayout();
	}
	
	/**
	 * numPages is numImages / imgPerPage rounded up; example: 10 images at 4 per page gives 2 full
	 * pages plus a remainder of 2, so 3 pages. Category searches pass a null title so the category
	 * name stays, and other searches clear it. Lucky mode fills offsets with 1..numImages and
	 * shuffles them. If sorting throws, it is tried once more with the same comparator.
	 */
	private void searchPopularPageNumReceived(int numImages) {
		this.numImages = numImages;
		this.numPages = (int)(numImages / imgPerPage);
		if ((numImages % imgPerPage) != 0) {
			this.numPages++;
		}
		setNavigationButtonStatus(false, true, (previewType == CATEGORY_SEARCH_TYPE)?null:EMPTY_STRING);
		if (previewType == LUCKY_SEARCH_TYPE) {
			synchronized(offsets) {
				offsets.clear();
				for (int i = 1; i <= numImages; i++) {
					offsets.add(i);
				}
				boolean collectionSorted = true;
				// A new comparator draws new keys, so each result gets its own order.
				randomComparator = new RandomComparator();
				try {
					Collections.sort(offsets, randomComparator);
				} catch (Exception e) {
					collectionSorted = false;
				}
				if (!collectionSorted) {
					try {
						Collections.sort(offsets, randomComparator);
					} catch (Exception e) {
						//Collection not sorted
					}
				}
				// A last page that is not full still reads all its slots, up to 8 past the last
				// image: they are padded with -1, which setOffsets turns into empty cells.
				offsets.addAll(Collections.nCopies(8, -1));
			}
		}
		showQuickPage(0);
	}
	
	/**
	 * Same page arithmetic as the popular count, without offsets; the title is cleared and the
	 * first page is shown.
	 */
	private void searchRecentPageNumReceived(int numImages) {
		this.numImages = numImages;
		this.numPages = (int)(numImages / imgPerPage);
		if ((numImages % imgPerPage) != 0) {
			this.numPages++;
		}
		setNavigationButtonStatus(false, true, EMPTY_STRING);
		showQuickPage(0);
	}
	
	/**
	 * The id is used only while the detail view is still open, and it is shown at the current
	 * loadingOffset without switching child.
	 */
	private void quickIdReceived(int id) {
		if (currentView == DETAIL) {
			loadDetail(id, loadingOffset, false);
		}
	}
	
	/**
	 * Enables save and set-background, puts the reused ImageView in place of the progress view and
	 * fades it in. Tablets fit the whole image inside the area, and phones crop it to fill.
	 */
	private void displayDetail(Bitmap bitmap) {
		setDetailButtonStatus(true, true);
		LinearLayout detailContent = (LinearLayout) findViewById(R.id.detailContent);
		detailContent.removeAllViews();
		if (img == null) {
			img = new ImageView(this);
		}
		img.startAnimation(fadeEnter);
		img.setImageBitmap(bitmap);
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		if (isTablet) {
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		detailContent.addView(img);
		detailContent.requestLayout();
	}
	
	/**
	 * The set-background dialog is checked before the save dialog. A SecurityException from
	 * setBackground dismisses the dialog, shows the error alert and returns without a rate check.
	 * The rate check runs only after a successful save or wallpaper set that was not a share.
	 */
	private void downloadReceived(Bitmap bitmap) {
		String resText = null;
		if ((this.setBackgroundAlertDialog != null) && (this.setBackgroundAlertDialog.isShowing() == true)) {
			try {
				setBackground(bitmap);
			} catch (SecurityException e) {
				try {
					this.setBackgroundAlertDialog.dismiss();
				} catch (Exception fe) {
				
				}
				displayUnableToSetBackgroundAlert();
				return;
			}
			resText = getString(R.string.background_set);
			try {
				this.setBackgroundAlertDialog.dismiss();	
			} catch (Exception ee) {
				
			}
		} else if ((saveAlertDialog != null) && (saveAlertDialog.isShowing() == true)) {
			// resText stays null when the file could not be written, so the rate check is skipped.
			resText = save(bitmap) ? getString(R.string.saved) : null;
			Toast.makeText(getApplicationContext(), (resText != null) ? resText : getString(R.string.save_failed), Toast.LENGTH_SHORT).show();  
			try {
				this.saveAlertDialog.dismiss();
			} catch (Exception ee) {
				
			}
		}
		if ((resText != null) && (doShare == false)) {
			checkRate();
		}
	}
    
    private void imageReceived(Message msg) {
		// A bitmap counts as a download only while saving is set and one of the two progress
		// dialogs is showing. Anything else is a preview: it is cached by id and
		// displayed.
		if ((saving == true) && (((setBackgroundAlertDialog != null) && (setBackgroundAlertDialog.isShowing() == true)) || ((saveAlertDialog != null) && (saveAlertDialog.isShowing() == true)))) {
			downloadReceived((Bitmap)msg.obj);
		} else {
			CacheManager.getInstance().putEntry(CacheManager.DETAIL_CACHE_TYPE, String.valueOf(msg.arg1), new IdBitmap(msg.arg1, (Bitmap)msg.obj));
			displayDetail((Bitmap)msg.obj);
		}
	}
    
    @Override
    public void onImageReceived(int id, Bitmap bitmap) {
    	if (currentView == DETAIL) {
    		if (loadingDetail == id) {
    			if (bitmap != null) {
	    			Message fmsg = this.handler.obtainMessage(ON_DETAIL_RECEIVED_MSG, id, 0, bitmap);
					this.handler.sendMessage(fmsg);	
    			}
    		}
    	}
    }
    
    /**
     * Listener for the two prefetch managers. It reacts only to id lookups and image results and
     * fills the offset-to-id and preview caches that loadDetailWithoutId and loadDetail read
     * first. Every other callback is ignored.
     */
    private class DetailPreconListener implements CommManager.CommListener, AsyncImageLoader.ImageCallback {

		@Override
		public void onCategoriesReceived(Vector<Category> categories) {
			
		}

		@Override
		public void onPopularPageNumResultReceived(int pageNum) {
			
		}
		
		@Override
		public void onRecentPageNumResultReceived(int pageNum) {
			
		}

		@Override
		public void onQuickIdResultReceived(int id, String detailOffsetString) {
			// Prefetch results are kept only while the detail view is open. The offset-to-id
			// mapping is stored under DETAIL_OFFSET_CACHE_TYPE with no bitmap. The preview bitmap
			// is then fetched and cached under DETAIL_CACHE_TYPE by id, unless it is already there.
			if (currentView == DETAIL) {
				CacheManager cacheManager = CacheManager.getInstance(); 
				cacheManager.putEntry(CacheManager.DETAIL_OFFSET_CACHE_TYPE, detailOffsetString, new IdBitmap(id, null));
				IdBitmap idbmap = cacheManager.getEntry(CacheManager.DETAIL_CACHE_TYPE, String.valueOf(id));
				if (idbmap == null) {
					new AsyncImageLoader(CommManager.getRequestWithId(CommManager.ACT_PREVIEW, String.valueOf(id), detailedResId), this, id).start();
				}
			}
		}

		@Override
		public void onMessagesReceived(Vector<String> messages) {
			
		}

		@Override
		public void onImageReceived(int id, Bitmap bitmap) {
			// A failed prefetch (null) is not cached, so opening that image loads it again.
			if ((currentView == DETAIL) && (bitmap != null)) {
				CacheManager.getInstance().putEntry(CacheManager.DETAIL_CACHE_TYPE, String.valueOf(id), new IdBitmap(id, bitmap));
			}
		}

		@Override
		public void onInfoReceived(Vector<String> info) {
			
		}

		@Override
		public void onCrossPromotionReceived(Vector<String> crossPromotion) {
			
		}

		@Override
		public void onSearchResultReceived(Vector<String> offsets) {
		}

		@Override
		public void onMoreGamesReceived(Vector<MoreGame> moreGames) {
			
		}

		@Override
		public void onMoreGamesHPReceived(Vector<MoreGame> moreGames) {
			
		}

		@Override
		public void onNewsCountReceived(Vector<Integer> newsCount) {
			
		}

		@Override
		public void onDownloadReceived(Vector<String> link) {
			
		}

		@Override
		public void onNewsReceived(Vector<News> news) {
		}
    }

	/**
	 * The menu is inflated only when empty, so later calls keep the same items. The two codes that
	 * clear it get the default result after clearing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ((currentView == MOREGAMES) || (currentView == HOME)) {
			menu.clear();
			return super.onPrepareOptionsMenu(menu);
		}
		if (menu.size() == 0) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
		}
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuPopular:
                if ((currentView == LUCKY) || (currentView == RECENT) || (currentView == CATEGORY_IMGS)) {
                	selectButton((ImageButton) findViewById(R.id.btnPopular));
                	this.loadPopular();
                } else if ((currentView == STRANGE_CATEGORIES) || (currentView == CATEGORIES) || (currentView == DETAIL)) {
                	this.main.setDisplayedChild(Constants.THUMBS_CHILD);
                	selectButton((ImageButton) findViewById(R.id.btnPopular));
                	loadPopular();
                }
            break;
            case R.id.menuLucky:
                if ((currentView == POPULAR) || (currentView == CATEGORY_IMGS)) {
                	selectButton((Button) findViewById(R.id.btnLucky));
                	loadLucky();
                } else if ((currentView == CATEGORIES) || (currentView == DETAIL) || (currentView == HOME)) {
                	this.main.setDisplayedChild(Constants.THUMBS_CHILD);
                	selectButton((Button) findViewById(R.id.btnLucky));
                	loadLucky();
                }
            break;
            case R.id.menuRecent:
                if ((currentView == POPULAR) || (currentView == CATEGORY_IMGS)) {
                	selectButton((Button) findViewById(R.id.btnRecent));
                	loadRecent();
                } else if ((currentView == CATEGORIES) || (currentView == DETAIL) || (currentView == HOME)) {
                	this.main.setDisplayedChild(Constants.THUMBS_CHILD);
                	selectButton((Button) findViewById(R.id.btnRecent));
                	loadRecent();
                }
            break;
            case R.id.menuCategories:
                if ((currentView != CATEGORIES)) {
                	this.loadCategories();
                }
            break;
            case R.id.menuStrangeCategories:
                if ((currentView != STRANGE_CATEGORIES)) {
                	this.loadStrangeCategories();
                }
            break;
        }
        return true;
    }
	
	/**
	 * Created in onCreate on the UI thread, so its messages run there. It sends each what code to
	 * the matching received method of the activity given to setFreeWallpapers, and codes without a
	 * branch are ignored.
	 */
	private class MessageHandler extends Handler {
		
		private WallpapersHD freeWallpapers;
		
		public void setFreeWallpapers(WallpapersHD freeWallpapers) {
			this.freeWallpapers = freeWallpapers;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ON_POPULAR_PAGE_NUM_RESULT_RECEIVED_MSG) {
				this.freeWallpapers.searchPopularPageNumReceived((Integer) msg.obj);
			} else if (msg.what == ON_RECENT_PAGE_NUM_RESULT_RECEIVED_MSG) {
				this.freeWallpapers.searchRecentPageNumReceived((Integer) msg.obj);
			} else if (msg.what == ON_CATEGORIES_RECEIVED_MSG) {
				this.freeWallpapers.categoriesReceived((Vector<Category>) msg.obj);
			} else if (msg.what == ON_DETAIL_RECEIVED_MSG) {
				this.freeWallpapers.imageReceived(msg);
			} else if (msg.what == ON_INFO_RECEIVED_MSG) {
				this.freeWallpapers.infoReceived((Vector<String>) msg.obj);
			} else if (msg.what == ON_QUICK_ID_RESULT_RECEIVED_MSG) {
				this.freeWallpapers.quickIdReceived((Integer) msg.obj);
			} else if (msg.what == ON_MESSAGES_RECEIVED_MSG) {
				this.freeWallpapers.messagesReceived((Vector<String>) msg.obj);
			} else if (msg.what == ON_CROSS_PROMOTION_RECEIVED_MSG) {
				this.freeWallpapers.crossPromotionReceived((Vector<String>) msg.obj);
			} else if (msg.what == ON_MOREGAMES_RECEIVED_MSG) {
				this.freeWallpapers.moreGamesReceived((Vector<MoreGame>) msg.obj);
			}	else if (msg.what == ON_MOREGAMESHP_RECEIVED_MSG) {
				this.freeWallpapers.moreGamesHPReceived((Vector<MoreGame>) msg.obj);
			}
		}
	}
	
	/**
	 * The vector holds the author at 0 and the author's url at 1. The author text becomes a
	 * clickable link, the privacy view's text is linked to a fixed page, and the id of the open
	 * image is shown.
	 */
	private void infoReceived(Vector<String> info) {
		String author    = info.elementAt(0);
		String authorUrl = info.elementAt(1);
		TextView tv = (TextView)findViewById(R.id.shortAttribution);
		TextView tv1 = (TextView)findViewById(R.id.shortAttributionAuthor);
		TextView tv2 = (TextView)findViewById(R.id.shortAttributionID);
		TextView tv3 = (TextView)findViewById(R.id.privacy);
		tv.setText(getString(R.string.author) + " ");
		SpannableString linkTextSS = new SpannableString(author);
		linkTextSS.setSpan(new URLSpan(authorUrl), 0, author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv1.setText(linkTextSS);
		tv1.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableString linkTextSS1 = new SpannableString(tv3.getText());
		linkTextSS1.setSpan(new URLSpan("http://www.samplestudio.example/privacy/"), 0, linkTextSS1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv3.setText(linkTextSS1);
		tv3.setMovementMethod(LinkMovementMethod.getInstance());
		tv2.setText("  (ID: " + loadingDetail + ")");
	}
	
	@Override
	public void onInfoReceived(Vector<String> info) {
		if ((currentView == DETAIL) && (info.size() == 2)) {
			Message fmsg = this.handler.obtainMessage(ON_INFO_RECEIVED_MSG, info);
			this.handler.sendMessage(fmsg);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (this.currentView == DETAIL) {
			loadDetailWithoutId((animation == nextExit), (animation == prevExit));
		} else if ((this.currentView == POPULAR) || (this.currentView == LUCKY) || (this.currentView == CATEGORY_IMGS) || (this.currentView == RECENT)) {
			populateQuickTableView();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	/**
	 * Counts downloads only while the rate dialog is still enabled. The dialog appears when the
	 * new count equals FIRST_RATE_DOWNLOADS, NEXT_RATE_DOWNLOADS or 22. At 22 the stored count
	 * goes back to 12, so 22 is reached again after ten more downloads. The count is saved after
	 * every call.
	 */
	private void checkRate() {
		try {
			UserDataManager.getInstance(getApplicationContext()).loadFromStorage();	
		} catch (Exception e) {}
		if (UserDataManager.getInstance().getUserData() == null) {
			UserDataManager.getInstance().setUserData(new UserData());
		}
		boolean viewDialog = UserDataManager.getInstance().getUserData().getViewDialog();
		if (viewDialog) {
			int numberDown = UserDataManager.getInstance().getUserData().getNumDown();
			numberDown++;
			if ((numberDown == Constants.FIRST_RATE_DOWNLOADS) || (numberDown == Constants.NEXT_RATE_DOWNLOADS) || (numberDown == 22)) {
				if (numberDown == 22) {
					numberDown = 12;
				}
				createRateDialog();
			}
			UserDataManager.getInstance().getUserData().setNumDown(numberDown);
			try {
				UserDataManager.getInstance().saveToStorage();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Rate opens Constants.RATE_URI and Never turn off future prompts, and both save that choice.
	 * Later only closes the dialog, so the counter keeps running.
	 */
	private void createRateDialog() {
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(R.string.rate_message)
   	    		.setCancelable(false)
   	    		.setTitle(R.string.rate_title)
   	    		.setNeutralButton(getString(R.string.rate_yes), new DialogInterface.OnClickListener() {
   	    			public void onClick(DialogInterface dialog, int id) {
   	    				UserDataManager.getInstance().getUserData().setViewDialog(false);
   	    				try {
   	    					UserDataManager.getInstance().saveToStorage();
   	    				} catch (Exception e) {}
   	    				Intent myIntent1 = new Intent( Intent.ACTION_VIEW , Uri.parse(Constants.RATE_URI));
						try {
							startActivity(myIntent1);
						} catch (ActivityNotFoundException aex) {
		
						}
						dialog.dismiss();
					}
	   	    	})
	   	    	.setNegativeButton(getString(R.string.rate_later), new DialogInterface.OnClickListener() {
   	    			public void onClick(DialogInterface dialog, int id) {
   	    				dialog.dismiss();
   	    			}
	    		})
	    		.setPositiveButton(getString(R.string.rate_never), new DialogInterface.OnClickListener() {
   	    			public void onClick(DialogInterface dialog, int id) {
   	    				UserDataManager.getInstance().getUserData().setViewDialog(false);
   	    				try {
   	    					UserDataManager.getInstance().saveToStorage();
   	    				} catch (Exception e) {}
   	    				dialog.dismiss();
   	    			}
   	    	    });
    	builder.show();
	}
	
	@Override
	public void onNewsReceived(Vector<News> news) {
	}
}
