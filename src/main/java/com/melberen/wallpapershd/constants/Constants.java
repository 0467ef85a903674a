/*
 * Holds the app-wide fixed settings: server name and port, service and image URL prefixes,
 * credentials and keys, timeouts and retry limits, local file names, child view indices and tuning
 * thresholds. Everything is static final except appServerVersion, which is a mutable static shared
 * by any code that reads or assigns it.
 */
package com.melberen.wallpapershd.constants;

public class Constants {
	
	public static final String APPL_TAG = "1";
	
	public static final String STRANGE_APPL_TAG = "2";
	
	public static final int FIRST_CROSS_MARKETING = 1;
	
	public static final int NEXT_CROSS_MARKETING = 40;
	
	public static final int NEXT_RATE_DOWNLOADS = 11;
	                
	public static final int FIRST_RATE_DOWNLOADS = 4;
	
	
	public static final int THREAD_LIMIT = 18;
	
	public static final boolean HP_CO = false;
	
	public static final int N_PRELOAD = 1;
	
	public static final int TIMER_SPLASH = 1000; //millisecondi
 
	public static final double MEM_LIMIT = 0.66;
	
	public static final String APP_VERSION_NAME = "wallpapers2";

	public static final String SERVER_NAME = "android.appserver.example";
	
	public static final int SERVER_PORT = 80;
	
	public static final String SERVICE_URL = "http://android.appserver.example/wallpapers2/xs.android.cp.php";
	
	public static final String SERVICE_URL_NEWS = "http://www.appserver.example/notifications/xs.android.notif.php";

	public static final String EMERGENCY_URL = "http://www.emergency.example/wallpapersemergency_android/index.htm";

	public static final String RATE_URI ="market://details?id=com.melberen.wallpapershd";
	
	/**
	 * IMAGES_URL, NEWS_URL and both MOREGAMES URLs end in a query parameter with no value, so
	 * callers append an id. MoreGame appends its game id to the MOREGAMES pair.
	 */
	public static final String IMAGES_URL = "http://android.appserver.example/wallpapers2/viewImage.php?idCategoria=";
	
	public static final String NEWS_URL = "http://www.appserver.example/notifications/viewImage.notif.php?idNews=";
	
	public static final String MOREGAMES_URL = "http://android.appserver.example/wallpapers2/viewImage.php?idMoreGame=";
	
	public static final String MOREGAMES_URL_HP = "http://android.appserver.example/wallpapers2/viewImage.php?imagehp=1&idMoreGame=";
	
	public static final String DIGEST_USER = "DIGEST_USER_PLACEHOLDER";
	
	public static final String DIGEST_PWD = "DIGEST_PASSWORD_PLACEHOLDER";
	
	public static final String DIGEST_DOMAIN = "wp";	

	/**
	 * This is the only non-final field. It starts as an empty string, and any code may overwrite
	 * it at run time.
	 */
	public static String appServerVersion = new String();

	public static final String PLATFORM = "android";
	
	public static final int CONN_TIMEOUT = 15000;
	
	public static final int MAX_HTTP_RETRY = 10;
	
	public static final String MOBILE_KEY = "MOBILE_KEY_PLACEHOLDER"; 

	public static final String ID_APPLICAZIONE = "com.melberen.wallpapershd";

	public static final String FILENAME = "userdata123";
	
	public static final String FILENAMECP = "cpdata";
	
	/**
	 * These four child positions use the distinct values 0 to 3. Keep them distinct so that each
	 * constant names a different child.
	 */
	public static final int THUMBS_CHILD = 0;
	
	public static final int CATEGORIES_CHILD = 1;
	
	public static final int DETAIL_CHILD = 2;
	
	public static final int HOME_CHILD = 3;
	
	public static final String NOTIFICATIONS_FILE_NAME = "n.dat";
	
	public static final String NOTIFICATIONS_FILE_DIR = "ian";
	
	public static final boolean NOTIFICATIONS_ON_STOP = false;
	
	public static final String UPDATE_LOCK_FILE_NAME = "wp";
	
	public static final String URL_FB = "http://social.example/pages/app";
	
	// TODO Mettere il giusto id
	public static final String ANALYTICS_ID = "UA-00000000-0";
	
	public static final int MSG_NEWS_RECEIVED_MSG = 11;
}
