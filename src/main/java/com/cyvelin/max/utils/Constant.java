package com.cyvelin.max.utils;

public class Constant {

	// set by PreScreenActivity
	public static String MacAddress = "";
	public static String DeviceID = "";

	// screen size, set by DashboardActivity
	public static int mWidth;
	public static int mHeight;

	public static final boolean IS_REQUIRED_INTRO_VIDEO = true;
	public static final boolean IS_REQUIRED_EMAIL_VERIFY = true;
	public static final boolean IS_REQUIRED_ACCESS_FEE = true;
	// the one-off charge goes through PayPal, which has no client id here
	public static final boolean IS_ONE_OFF_CHARGE = false;

	public static final String MEDIA_PLAYER_PACKAGE = "org.xbmc.kodi";
	// the media player APK's file name in Downloads
	public static final String MEDIA_PLAYER_FILE_NAME = "mediaplayer.apk";
	// text files holding the published player's version code and its APK's address
	public static final String MEDIA_PLAYER_VERSION_URL = "http://updates.example/freestreammax/MediaPlayerVersionCode.txt";
	public static final String MEDIA_PLAYER_LOCATION_URL = "http://updates.example/freestreammax/MediaPlayerLocation.txt";
}
