/*
 * A full-screen dashboard with eight image tiles, a clock and a horizontal row of app icons. On
 * start, background tasks read line-per-entry text files into parallel lists: titles, action
 * codes, package names, download addresses, web addresses, and the bottom row's packages and
 * addresses. A tile click stores its number (1 to 8) in mSelectedGridId, and runAction uses that
 * tile's action code to open a dialog fragment, the system settings or a web page, or to launch or
 * download an app. An app that is not installed is downloaded into the public Downloads folder and
 * handed to the system installer; the media player path first compares a remote version code. Key
 * handling moves between the tiles and the bottom row using isBottomImageButton, isLisviewFocused
 * and mSelectedBottomAppId, which the adapter reads to highlight the selected icon.
 */
package com.cyvelin.max;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cyvelin.max.fragment.AppsDialogFragment;
import com.cyvelin.max.fragment.BuildsFragment;
import com.cyvelin.max.fragment.FreeRequestFragment;
import com.cyvelin.max.fragment.GamesFragment;
import com.cyvelin.max.fragment.PlayerOptionDialogFragment;
import com.cyvelin.max.fragment.PremiumIptvFragment;
import com.cyvelin.max.interfaces.IPTV_Login;
import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.HorizontalListView;
import com.cyvelin.max.utils.Log;
import com.cyvelin.max.utils.Util;
import com.cyvelin.max.utils.WaitDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * login() repeats action1's install-or-launch step for the tile in mSelectedGridId.
 */
public class DashboardActivity extends FragmentActivity implements IPTV_Login {
	@Bind(R.id.dashboard_container_layout) RelativeLayout mLayoutContainer;
	@Bind(R.id.time_textview) TextView mTxtTime;
	@Bind(R.id.date_textview) TextView mTxtDate;
	
	@Bind(R.id.title_textview1) TextView mTxtTitle1;
	@Bind(R.id.title_textview12) TextView mTxtTitle12;
	@Bind(R.id.title_textview11) TextView mTxtTitle11;
	@Bind(R.id.title_textview13) TextView mTxtTitle13;
	@Bind(R.id.title_textview21) TextView mTxtTitle21;
	@Bind(R.id.title_textview22) TextView mTxtTitle22;
	@Bind(R.id.title_textview23) TextView mTxtTitle23;
	@Bind(R.id.title_textview24) TextView mTxtTitle24;

	@Bind(R.id.imageview1) ImageView mImage1;
	@Bind(R.id.imageview11) ImageView mImage11;
	@Bind(R.id.imageview12) ImageView mImage12;
	@Bind(R.id.imageview13) ImageView mImage13;
	@Bind(R.id.imageview21) ImageView mImage21;
	@Bind(R.id.imageview22) ImageView mImage22;
	@Bind(R.id.imageview23) ImageView mImage23;
	@Bind(R.id.imageview24) ImageView mImage24;
	@Bind(R.id.bg_imageview) ImageView mBgImage;

	@Bind(R.id.horizontal_listview) HorizontalListView mListview;
	
	@Bind(R.id.title1_bg) LinearLayout mLayoutTitleBg1;
	@Bind(R.id.title11_bg) LinearLayout mLayoutTitleBg11;
	@Bind(R.id.title12_bg) LinearLayout mLayoutTitleBg12;
	@Bind(R.id.title13_bg) LinearLayout mLayoutTitleBg13;
	@Bind(R.id.title21_bg) LinearLayout mLayoutTitleBg21;
	@Bind(R.id.title22_bg) LinearLayout mLayoutTitleBg22;
	@Bind(R.id.title23_bg) LinearLayout mLayoutTitleBg23;
	@Bind(R.id.title24_bg) LinearLayout mLayoutTitleBg24;

	/**
	 * Name of the preferences file whose "Player" key decides in onCreate whether the player
	 * choice dialog is shown.
	 */
	public static final String PREFS_NAME18 = "MyPrefsFile18";
	
	/**
	 * The eight tile images, in tile-number order. initLayout fills it, and the DPAD_DOWN and
	 * DPAD_UP handlers switch focusability over the whole list.
	 */
	ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();
	
	/**
	 * Images are cached in memory only. options is used for the tiles and background, options1 for
	 * the bottom-row icons.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(true).build();
	DisplayImageOptions options1 = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(true).build();
	
	/**
	 * getInstance returns the library's one shared loader, so all ten fields are the same object.
	 * Their init and clearMemoryCache calls therefore act on one loader and one cache.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader1 = ImageLoader.getInstance();
	ImageLoader imageLoader11 = ImageLoader.getInstance();
	ImageLoader imageLoader12 = ImageLoader.getInstance();
	ImageLoader imageLoader13 = ImageLoader.getInstance();
	ImageLoader imageLoader21 = ImageLoader.getInstance();
	ImageLoader imageLoader22 = ImageLoader.getInstance();
	ImageLoader imageLoader23 = ImageLoader.getInstance();
	ImageLoader imageLoader24 = ImageLoader.getInstance();
	ImageLoader imageLoader3 = ImageLoader.getInstance();
	
	/**
	 * spinner is shown only before the title fetch, but every fetch task dismisses it, so the
	 * first task to finish closes it. pg is shared by both download tasks and the version check.
	 */
	private WaitDialog spinner;
	private ProgressDialog pg;
	
	/**
	 * These four lists are indexed by tile number minus one, so line n of each fetched file
	 * belongs to tile n. They are filled on background threads and read on click.
	 */
	private ArrayList<String> mTitleList = new ArrayList<String>();
	private ArrayList<Integer> mActionList = new ArrayList<Integer>();
	private ArrayList<String> mPackageList = new ArrayList<String>();
	private ArrayList<String> mUrlList = new ArrayList<String>();

	/**
	 * Indexed by position in the bottom row. mBottomPackageList is the same list object the
	 * adapter holds, so additions show up after notifyDataSetChanged.
	 */
	private ArrayList<String> mBottomPackageList = new ArrayList<String>();
	private ArrayList<String> mBottomUrlList = new ArrayList<String>();

	private ArrayList<String> mWebUrlList = new ArrayList<String>();

	private AppListAdapter adapter;
	/**
	 * The selected bottom icon counted from 1, with 0 meaning none. It is static, so its value
	 * outlives an instance of the activity.
	 */
	private static int mSelectedBottomAppId = 0;
	/**
	 * Set just before each DownloadApp is created; the task writes to downloadedAppFile and later
	 * hands that file to the installer.
	 */
	private String downloadFilename = "app.apk";
	private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private File downloadedAppFile;
	
	/**
	 * Fixed target path for the media player download, in the same Downloads folder.
	 */
	private String DownloadFileName = Constant.MEDIA_PLAYER_FILE_NAME;
	private File downloadedFile = new File(DownloadFolder,DownloadFileName);
	
	/**
	 * The last clicked tile, 1 to 8. It is static and is read by runAction, the action methods and
	 * login.
	 */
	private static int mSelectedGridId = 0;
	/**
	 * True while focus is on a tile from which DPAD_DOWN may enter the bottom row.
	 * dispatchKeyEvent does its own handling only while this is set.
	 */
	private boolean isBottomImageButton = false;
	/**
	 * True while key input drives the bottom row instead of the tiles.
	 */
	private boolean isLisviewFocused = false;
	// the clock, stopped at onDestroy
	private Thread myThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //set content view AFTER ABOVE sequence (to avoid crash)
	    setContentView(R.layout.activity_dashboard);
		// Binding must come before anything below that touches the view fields, including the
		// adapter setup and initLayout.
		ButterKnife.bind(this);
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader1.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader11.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader12.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader13.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader21.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader22.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader23.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader24.init(ImageLoaderConfiguration.createDefault(getApplication()));
		imageLoader3.init(ImageLoaderConfiguration.createDefault(getApplication()));

		spinner = new WaitDialog(DashboardActivity.this);
		pg = new ProgressDialog(DashboardActivity.this);
		// The adapter gets the live bottom package list, not a copy, so GetBottomPackages can fill
		// it later.
		adapter = new AppListAdapter(DashboardActivity.this,mBottomPackageList);
		mListview.setAdapter(adapter);
		
		// The plain layout params give each title background a 1 px margin on every side. The _on
		// params below use 5 px on the left, top and right and none at the bottom; the focus
		// listeners swap between the two sets.
		params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.setMargins(1,1,1,1);
		params11 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params11.setMargins(1,1,1,1);
		params12 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params12.setMargins(1,1,1,1);
		params13 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params13.setMargins(1,1,1,1);
		params21 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params21.setMargins(1,1,1,1);
		params22 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params22.setMargins(1,1,1,1);
		params23 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params23.setMargins(1,1,1,1);
		params24 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params24.setMargins(1,1,1,1);
		
		params1_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1_on.setMargins(5,5,5,0);
		params11_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params11_on.setMargins(5,5,5,0);
		params12_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params12_on.setMargins(5,5,5,0);
		params13_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params13_on.setMargins(5,5,5,0);
		params21_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params21_on.setMargins(5,5,5,0);
		params22_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params22_on.setMargins(5,5,5,0);
		params23_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params23_on.setMargins(5,5,5,0);
		params24_on = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params24_on.setMargins(5,5,5,0);

		// Runs after the params exist, because the focus listeners it installs use them.
		initLayout();

		// the media player is chosen once
		if (!getSharedPreferences(PREFS_NAME18, MODE_PRIVATE).contains("Player")) {
			new PlayerOptionDialogFragment().show(getSupportFragmentManager(), "option");
		}
	}

	/**
	 * Tiles are numbered 1 to 8 in the order imageview1, 11, 12, 13, 21, 22, 23, 24. This matches
	 * the order in which GetTitle assigns the titles.
	 */
	@OnClick(R.id.imageview1)
	public void onAction1() {
		mSelectedGridId = 1;
		runAction();
	}

	@OnClick(R.id.imageview11)
	public void onAction11() {
		mSelectedGridId = 2;
		runAction();
	}

	@OnClick(R.id.imageview12)
	public void onAction12() {
		mSelectedGridId = 3;
		runAction();
	}

	@OnClick(R.id.imageview13)
	public void onAction13() {
		mSelectedGridId = 4;
		runAction();
	}

	@OnClick(R.id.imageview21)
	public void onAction21() {
		mSelectedGridId = 5;
		runAction();
	}

	@OnClick(R.id.imageview22)
	public void onAction22() {
		mSelectedGridId = 6;
		runAction();
	}

	@OnClick(R.id.imageview23)
	public void onAction23() {
		mSelectedGridId = 7;
		runAction();
	}

	@OnClick(R.id.imageview24)
	public void onAction24() {
		mSelectedGridId = 8;
		runAction();
	}

	/**
	 * Installs or opens the app for the current tile. For tile 3 it needs at least three package
	 * entries and uses index 2. If that package is absent, the tile's title gives the file name (a
	 * title "Player" gives "Player.apk") and the tile's address gives the download source.
	 */
	public void action1() {
		if(mPackageList.size() >= mSelectedGridId) {
			if (!isPackageInstalled(mPackageList.get(mSelectedGridId - 1))) {
				// the download needs the tile's title and address, which may not be read yet
				if (mTitleList.size() < mSelectedGridId || mUrlList.size() < mSelectedGridId) return;
				downloadFilename = mTitleList.get(mSelectedGridId - 1) + ".apk";
				downloadedAppFile = new File(DownloadFolder,downloadFilename);
				// Creating DownloadApp already shows the progress dialog, in its constructor.
				new DownloadApp().execute(mUrlList.get(mSelectedGridId-1));
			} else {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mPackageList.get(mSelectedGridId-1));
				// apps without a launcher entry have no launch intent
				if (launchIntent != null)
					startActivityForResult(launchIntent, 1);
			}
		}

	}

	/**
	 * Any dialog already tagged "dialog" is removed in the same transaction, so only one of these
	 * dialogs is shown at a time. addToBackStack lets Back pop the new one.
	 */
	public void action2() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = new PremiumIptvFragment();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Same single-dialog pattern as action2, showing the apps dialog.
	 */
	public void action3() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = new AppsDialogFragment();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Leads either to a version check or to a download prompt, depending on whether the media
	 * player package is installed.
	 */
	public void action4() {
		installMediaPlayer();
	}

	/**
	 * Reached once the media player is installed and current. It uses the same "dialog" tag rule
	 * as the actions.
	 */
	private void showBuildFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = new BuildsFragment();
		newFragment.show(ft, "dialog");
	}
	/**
	 * Opens the system settings screen.
	 */
	public void action5() {
		Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Same single-dialog pattern, showing the games dialog.
	 */
	public void action6() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = new GamesFragment();
		newFragment.show(ft, "dialog");
	}

	public void action7() {
		if(mWebUrlList.size() >= mSelectedGridId) {
			String url = mWebUrlList.get(mSelectedGridId-1);
			if ((!url.contains("http://") && !url.contains("https://"))) {
				url = "http://" + url;
			}
			// The address reaches WebActivity through its static field, not through the intent.
			WebActivity.loadUrl = url;
			Intent intent = new Intent(DashboardActivity.this, WebActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Identical to action7.
	 */
	public void action8() {
		if(mWebUrlList.size() >= mSelectedGridId) {
			String url = mWebUrlList.get(mSelectedGridId-1);
			if ((!url.contains("http://") && !url.contains("https://"))) {
				url = "http://" + url;
			}
			WebActivity.loadUrl = url;
			Intent intent = new Intent(DashboardActivity.this, WebActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Same single-dialog pattern, showing the free request dialog.
	 */
	public void action9() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = new FreeRequestFragment();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Uses the tile's action code. Tile 5 uses mActionList.get(4), and a code 6 there opens the
	 * games dialog. A code outside 1 to 9, including the 0 that GetAction stores for unusable
	 * lines, does nothing. A click before the action list has loaded is also ignored by the size
	 * check.
	 */
	public void runAction() {
		if(mActionList.size() >= mSelectedGridId) {
			switch (mActionList.get(mSelectedGridId - 1)) {
				case 1:
					action1();
					break;
				case 2:
					action2();
					break;
				case 3:
					action3();
					break;
				case 4:
					action4();
					break;
				case 5:
					action5();
					break;
				case 6:
					action6();
					break;
				case 7:
					action7();
					break;
				case 8:
					action8();
					break;
				case 9:
					action9();
					break;
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed. That
	 * exception is the only "not installed" signal used here.
	 */
	private boolean isPackageInstalled(String packagename) {

		boolean installed =false;

	try {
		getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		installed =true;
	} catch (PackageManager.NameNotFoundException e) {
		installed =false;
	}

	return installed;

	}

	/**
	 * Only key-down events while isBottomImageButton is set get extra handling. Every event is
	 * still passed to super, so the normal focus movement happens as well.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(!isBottomImageButton) {
			return super.dispatchKeyEvent(event);
		}else{
			if(event.getAction()== KeyEvent.ACTION_DOWN){
				// D-pad navigation between the tile grid and the bottom app row
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// an empty bottom row has no app to open
						if(isLisviewFocused && mBottomPackageList.size() >= mSelectedBottomAppId) {
							if (!isPackageInstalled(mBottomPackageList.get(mSelectedBottomAppId - 1))) {
								// Bottom-row downloads always use "app.apk", replacing the
								// previous one.
								downloadFilename = "app.apk";
								downloadedAppFile = new File(DownloadFolder,downloadFilename);
								new DownloadApp().execute(mBottomUrlList.get(mSelectedBottomAppId - 1));
							}else{
								Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mBottomPackageList.get(mSelectedBottomAppId-1));
								if (launchIntent != null)
									startActivityForResult(launchIntent, 1);
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if(isBottomImageButton){
							isLisviewFocused = true;
							for(ImageView imageView : mImageViewList){
								imageView.setFocusable(false);
							}
							// DPAD_UP resets the selection to 0, so entering the row always starts
							// at the first icon.
							if(mSelectedBottomAppId == 0) {
								mSelectedBottomAppId++;
								adapter.notifyDataSetChanged();
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						if(isLisviewFocused){
							isLisviewFocused = false;
							// Tiles regain focusability, so the normal focus search can land on
							// them again.
							for(ImageView imageView : mImageViewList){
								imageView.setFocusable(true);
							}
							mSelectedBottomAppId = 0;
							adapter.notifyDataSetChanged();
						}
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						// LEFT stops at 1 and RIGHT stops at the list size; with four icons the
						// selection stays in 1 to 4. Each move redraws the row so the highlight
						// follows.
						if(isLisviewFocused && (mSelectedBottomAppId > 1)) {
							mSelectedBottomAppId--;
							adapter.notifyDataSetChanged();
						}
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if(isLisviewFocused && (mSelectedBottomAppId < mBottomPackageList.size())) {
							mSelectedBottomAppId++;

							adapter.notifyDataSetChanged();
						}

						break;
				}
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onBackPressed() {
		// back is ignored on the dashboard
	}
	
	/**
	 * Loads the images, wires the tile focus effects, starts the clock and launches a fetch task
	 * for each empty list. Called once, from onCreate.
	 */
	private void initLayout(){

		// The loader is shared, so clearing the memory cache once empties it for every field. The
		// images below are then fetched again instead of coming from memory.
		imageLoader.clearMemoryCache();

		imageLoader1.clearMemoryCache();

		imageLoader11.clearMemoryCache();

		imageLoader12.clearMemoryCache();

		imageLoader13.clearMemoryCache();

		imageLoader21.clearMemoryCache();

		imageLoader22.clearMemoryCache();

		imageLoader23.clearMemoryCache();

		imageLoader24.clearMemoryCache();

		imageLoader3.clearMemoryCache();

		imageLoader.displayImage("http://content.example/dashboard/bg.png", mBgImage, options);
		imageLoader1.displayImage("http://content.example/dashboard/image1.png", mImage1, options);
		imageLoader11.displayImage("http://content.example/dashboard/image2.png", mImage11, options);
		imageLoader12.displayImage("http://content.example/dashboard/image3.png", mImage12, options);
		imageLoader13.displayImage("http://content.example/dashboard/image4.png", mImage13, options);
		imageLoader21.displayImage("http://content.example/dashboard/image5.png", mImage21, options);
		imageLoader22.displayImage("http://content.example/dashboard/image6.png", mImage22, options);
		imageLoader23.displayImage("http://content.example/dashboard/image7.png", mImage23, options);
		imageLoader24.displayImage("http://content.example/dashboard/image8.png", mImage24, options);

		// Append order must follow the tile numbering; each call adds eight more entries.
		mImageViewList.add(mImage1);
		mImageViewList.add(mImage11);
		mImageViewList.add(mImage12);
		mImageViewList.add(mImage13);
		mImageViewList.add(mImage21);
		mImageViewList.add(mImage22);
		mImageViewList.add(mImage23);
		mImageViewList.add(mImage24);

		for(final ImageView view : mImageViewList){
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						// Tiles 1, 21, 22, 23 and 24 allow moving down into the bottom row; tiles
						// 11, 12 and 13 turn that off.
						if((view == mImage21) || (view == mImage1) || (view == mImage22) || (view== mImage23) || (view == mImage24)){
							isBottomImageButton = true;
						}else{
							isBottomImageButton = false;
						}
						// A focused tile gets 5 px padding and its title background gets the _on
						// margins. Losing focus restores zero padding and the 1 px margins.
						view.setPadding(5,5,5,5);
						if(view == mImage1){
							mLayoutTitleBg1.setLayoutParams(params1_on);
						}else if(view == mImage11){
							mLayoutTitleBg11.setLayoutParams(params11_on);
						}else if(view == mImage12){
							mLayoutTitleBg12.setLayoutParams(params12_on);
						}else if(view == mImage13){
							mLayoutTitleBg13.setLayoutParams(params13_on);
						}else if(view == mImage21){
							mLayoutTitleBg21.setLayoutParams(params21_on);
						}else if(view == mImage22){
							mLayoutTitleBg22.setLayoutParams(params22_on);
						}else if(view == mImage23){
							mLayoutTitleBg23.setLayoutParams(params23_on);
						}else if(view == mImage24){
							mLayoutTitleBg24.setLayoutParams(params24_on);
						}

					}
					else{
						view.setPadding(0, 0, 0, 0);
						if(view == mImage1){
							mLayoutTitleBg1.setLayoutParams(params1);
						}else if(view == mImage11){
							mLayoutTitleBg11.setLayoutParams(params11);
						}else if(view == mImage12){
							mLayoutTitleBg12.setLayoutParams(params12);
						}else if(view == mImage13){
							mLayoutTitleBg13.setLayoutParams(params13);
						}else if(view == mImage21){
							mLayoutTitleBg21.setLayoutParams(params21);
						}else if(view == mImage22){
							mLayoutTitleBg22.setLayoutParams(params22);
						}else if(view == mImage23){
							mLayoutTitleBg23.setLayoutParams(params23);
						}else if(view == mImage24){
							mLayoutTitleBg24.setLayoutParams(params24);
						}
					}
				}
			});
		}

		// Started here and interrupted in onDestroy; the thread ends only through that interrupt.
		Runnable runnable = new CountDownRunner();
		myThread = new Thread(runnable);
		myThread.start();

		// Each fetch runs only if its list is empty. The tasks fill different lists, and every
		// reader checks list sizes before indexing.
		if(mActionList.isEmpty()) {
		  	GetAction mAction = new GetAction();
			mAction.execute();
		}
		if(mPackageList.isEmpty()) {
			GetPackage mPackage = new GetPackage();
			mPackage.execute();
		}
		if(mUrlList.isEmpty()) {
			GetUrl mUrl = new GetUrl();
			mUrl.execute();
		}
		if(mWebUrlList.isEmpty()){
			GetWebUrls mUrl = new GetWebUrls();
			mUrl.execute();
		}
		if(mTitleList.isEmpty()) {
			spinner.show();
			GetTitle mTitle = new GetTitle();
			mTitle.execute();
		}
		if(mBottomPackageList.isEmpty()) {
			GetBottomPackages mPackage1 = new GetBottomPackages();
			mPackage1.execute();
		}
		if(mBottomUrlList.isEmpty()) {
			GetBottomUrls mUrl1 = new GetBottomUrls();
			mUrl1.execute();
		}
		// A touch uses the 0-based position directly, while the key path converts from the 1-based
		// mSelectedBottomAppId.
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if(isPackageInstalled(mBottomPackageList.get(position))){
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mBottomPackageList.get(position));
					if (launchIntent != null)
						startActivityForResult(launchIntent, 1);
				}else{
					downloadFilename = "app.apk";
					downloadedAppFile = new File(DownloadFolder,downloadFilename);
					if(!mBottomUrlList.isEmpty()){
					new DownloadApp().execute(mBottomUrlList.get(position));
					}
				}

			}
		});

		// The screen size is stored in Constant's static fields for use elsewhere.
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		Constant.mWidth = metrics.widthPixels;
		Constant.mHeight = metrics.heightPixels;

		// On screens at least 1920 px wide, text is enlarged; setTextSize with no unit takes
		// scaled pixels.
		if(Constant.mWidth >= 1920){
			mTxtDate.setTextSize(16);
			mTxtTime.setTextSize(18);
			mTxtTitle1.setTextSize(18);
			mTxtTitle11.setTextSize(18);
			mTxtTitle12.setTextSize(18);
			mTxtTitle13.setTextSize(18);
			mTxtTitle21.setTextSize(18);
			mTxtTitle22.setTextSize(18);
			mTxtTitle23.setTextSize(18);
			mTxtTitle24.setTextSize(18);
		}
	}

	/**
	 * Created in onCreate, and swapped onto the title backgrounds by the focus listeners.
	 */
	RelativeLayout.LayoutParams params1;
	RelativeLayout.LayoutParams params11;
	RelativeLayout.LayoutParams params12;
	RelativeLayout.LayoutParams params13;
	RelativeLayout.LayoutParams params21;
	RelativeLayout.LayoutParams params22;
	RelativeLayout.LayoutParams params23;
	RelativeLayout.LayoutParams params24;

	RelativeLayout.LayoutParams params1_on;
	  RelativeLayout.LayoutParams params11_on;
	  RelativeLayout.LayoutParams params12_on;
	  RelativeLayout.LayoutParams params13_on;
	  RelativeLayout.LayoutParams params21_on;
	  RelativeLayout.LayoutParams params22_on;
	  RelativeLayout.LayoutParams params23_on;
	  RelativeLayout.LayoutParams params24_on;

	/**
	 * Calls doWork about once a second. sleep clears the interrupt flag when it throws, so the
	 * catch sets it again, letting the loop condition end the thread. Any other exception is
	 * dropped and the loop continues.
	 */
	class CountDownRunner implements Runnable{
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					doWork();
					Thread.sleep(1000);
				}catch(InterruptedException e){
					Thread.currentThread().interrupt();
				}catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * The text views may only be changed on the UI thread, so the update is posted there. A result
	 * looks like "03:07 PM" and "Monday, Mar 7": the weekday uses the US locale, the month the
	 * default locale, and getDate gives the day of the month.
	 */
	public void doWork() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Date dt = new Date();
					int date = dt.getDate();
					DateFormat dateFormat0 = new SimpleDateFormat("hh:mm a");
					String curTime = dateFormat0.format(dt);
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE",Locale.US); 
					String asWeek=dateFormat.format(dt);
					SimpleDateFormat dateFormat1 = new SimpleDateFormat("MMM",Locale.getDefault()); 
					String asMonth=dateFormat1.format(dt);
					String curDate = asWeek + ", " + asMonth + " " + date;
					mTxtTime.setText(curTime);
					mTxtDate.setText(curDate);
						
				} catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Same install-or-launch step as action1, including the early return when the title or address
	 * for the tile is missing.
	 */
	@Override
	public void login() {
		if(mPackageList.size() >= mSelectedGridId) {
			if (!isPackageInstalled(mPackageList.get(mSelectedGridId - 1))) {
				if (mTitleList.size() < mSelectedGridId || mUrlList.size() < mSelectedGridId) return;
				downloadFilename = mTitleList.get(mSelectedGridId - 1) + ".apk";
				downloadedAppFile = new File(DownloadFolder,downloadFilename);
				new DownloadApp().execute(mUrlList.get(mSelectedGridId-1));
			} else {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mPackageList.get(mSelectedGridId-1));
				if (launchIntent != null)
					startActivityForResult(launchIntent, 1);
			}
		}

	}

	/**
	 * The sizes are read inside post, after layout, when getWidth and getHeight are known. Each
	 * icon is a square as tall as the list plus 2 dp. With a 1000 px container, a 100 px list, 2
	 * dp at density 2 (4 px) and five icons, each side margin is (1000 - 104 * 5) / 2 = 240.
	 */
	public void initListview(){
		final LinearLayout mLayout = (LinearLayout) findViewById(R.id.layout_listview_container);
		final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
		mLayout.post(new Runnable() {
			@Override
			public void run() {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						params.leftMargin = ((mLayout.getWidth() - ((mListview.getHeight() + (int) padding)* mBottomPackageList.size()))/ 2);
						params.rightMargin = ((mLayout.getWidth() - ((mListview.getHeight() + (int) padding)* mBottomPackageList.size()))/ 2);

				mListview.setLayoutParams(params);
				// The container becomes visible only once the margins are set.
				mLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Stops the clock thread before teardown and stops the PayPalService.
	 */
	@Override
	public void onDestroy() {
		myThread.interrupt();
		this.stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	/**
	 * Renders the bottom row from the package list. Only the list's size is used; each icon image
	 * is loaded by position.
	 */
	public class AppListAdapter extends BaseAdapter {
		public ArrayList<String> mList;
		private Activity activity;
 		    
	    public AppListAdapter(Activity context, ArrayList<String> list) {
	    	mList = list;
	    	activity = context;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their holder as a tag, so findViewById runs only when a row view
			// is first inflated.
			View v = convertView;
			ContentViewHolder holder;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_list_element, null);
				holder = new ContentViewHolder();
				holder.mBgLayout = (LinearLayout) v.findViewById(R.id.container_linearlayout);
				holder.mImg = (ImageView) v.findViewById(R.id.imageView);
				holder.mImg.setBackgroundResource(R.drawable.button_bg3);
				holder.mImg.setScaleType(ImageView.ScaleType.FIT_XY);
				v.setTag(holder);
			} else {
				holder = (ContentViewHolder) v.getTag();
			}
			// each element is a square as tall as the list
			float elementHeight = mListview.getHeight();
			
			holder.mBgLayout.getLayoutParams().height = (int) elementHeight;
			holder.mBgLayout.getLayoutParams().width = (int) elementHeight;
			holder.mBgLayout.requestLayout();
			// p counts from 1, matching mSelectedBottomAppId and the numbered icon image names.
			final int p = position + 1;
			imageLoader3.displayImage("http://content.example/dashboard/apps/image"+p+".png", holder.mImg,options1);
			
			// The selected icon gets a light background; all others are cleared, because recycled
			// views keep the colour they last had.
			if (p == mSelectedBottomAppId) {
				holder.mBgLayout.setBackgroundColor(Color.parseColor("#F1E8FF"));
			} else {
				holder.mBgLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			return (v);
		}

		public class ContentViewHolder {
			public LinearLayout mBgLayout;
			public ImageView mImg;
		}

		 
		@Override
		public int getCount() {
			// A null list gives an empty row.
			return mList == null ? 0 : mList.size();
		}
		 
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		 
		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	 
	/**
	 * Reads the tile titles, one per line, straight into mTitleList on the background thread. The
	 * titles are shown only when exactly eight lines arrive, so seven or nine lines leave every
	 * title unchanged.
	 */
	private class GetTitle extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
	    protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/title.txt");
				// Lines are added as they are read. A read that fails midway leaves the earlier
				// lines in the list, and the empty check in initLayout then no longer sees the
				// list as empty.
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));
				
				String inputLine;
				while ((inputLine = in.readLine()) != null) { mTitleList.add(inputLine); }
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			spinner.dismiss();
			if(success){
				if(mTitleList.size() == 8){
					mTxtTitle1.setText(mTitleList.get(0));
					mTxtTitle11.setText(mTitleList.get(1));
					mTxtTitle12.setText(mTitleList.get(2));
					mTxtTitle13.setText(mTitleList.get(3));
					mTxtTitle21.setText(mTitleList.get(4));
					mTxtTitle22.setText(mTitleList.get(5));
					mTxtTitle23.setText(mTitleList.get(6));
					mTxtTitle24.setText(mTitleList.get(7));
				}
			}
			else{
				Util.Toast(DashboardActivity.this, "title failed");
			}
	    }
	}
	
	/**
	 * Reads one action code per line. "7" becomes 7, while an empty line or one longer than a
	 * character, such as "10", becomes 0, which runAction ignores. Keeping a 0 holds the line's
	 * place, so tile n still uses line n.
	 */
	private class GetAction extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
	    protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/action.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));
				
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					if(inputLine.isEmpty())
						mActionList.add(0);
					else if(inputLine.length() > 1)
						mActionList.add(0);
					else
						mActionList.add(Integer.parseInt(inputLine));
				}
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			spinner.dismiss();
			if(!success){
				Util.Toast(DashboardActivity.this, "failed");
			}
	    }
	}
	/**
	 * Reads the tiles' package names, one per line, into mPackageList on the background thread.
	 */
	private class GetPackage extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
	    protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/package.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));
				
				String inputLine;
				while ((inputLine = in.readLine()) != null) { mPackageList.add(inputLine); }
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			spinner.dismiss();
			if(!success){
				Util.Toast(DashboardActivity.this, "failed");
			}
	    }
	}
	 
	/**
	 * Reads each tile's download address, one per line, into mUrlList.
	 */
	private class GetUrl extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
	    protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/URL.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));
				
				String inputLine;
				while ((inputLine = in.readLine()) != null) { mUrlList.add(inputLine); }
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			spinner.dismiss();
			if(!success){
				Util.Toast(DashboardActivity.this, "failed");
			}
	    }
	}

	/**
	 * Reads the bottom row's package names. Unlike the other fetch tasks, it touches the shared
	 * adapter list only on the UI thread.
	 */
	private class GetBottomPackages extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		// read here, handed to the bottom row's adapter on the UI thread
		ArrayList<String> lines = new ArrayList<String>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/apps/package.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));

				String inputLine;
				while ((inputLine = in.readLine()) != null) { lines.add(inputLine); }
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			spinner.dismiss();
			// Lines read before a failure are added as well. The margins are computed and the row
			// is shown only when the whole read succeeded.
			mBottomPackageList.addAll(lines);
			if(success){
				initListview();
				adapter.notifyDataSetChanged();
			}else{

				Util.Toast(DashboardActivity.this, "failed");
			}
		}
	}

	/**
	 * Reads the bottom row's download addresses, by position, into mBottomUrlList.
	 */
	private class GetBottomUrls extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/apps/URL.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));

				String inputLine;
				while ((inputLine = in.readLine()) != null) { mBottomUrlList.add(inputLine); }
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			spinner.dismiss();
			if(success){
				adapter.notifyDataSetChanged();
			}else{

				Util.Toast(DashboardActivity.this, "failed");
			}
		}
	}

	/**
	 * Reads the tiles' web addresses into mWebUrlList. Every line is kept, empty ones too, so tile
	 * n still uses line n.
	 */
	private class GetWebUrls extends AsyncTask<String, String, String> {
		boolean isNotFindLocalFile = false;
		boolean success = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				URL oracle = new URL("http://content.example/dashboard/web.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));

				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					mWebUrlList.add(inputLine);
					// Each non-empty line overwrites WebActivity.loadUrl, so after the read it
					// holds the last non-empty line.
					if(!inputLine.isEmpty()){
						WebActivity.loadUrl = inputLine;
					}
				}
				in.close();
				success = true;
				return "ok";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("Dashboard", "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("Dashboard", "IO Exception");
				isNotFindLocalFile = true;
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			spinner.dismiss();
			if(!success){
				Util.Toast(DashboardActivity.this, "failed");
			}
		}
	}

	/**
	 * An installed player goes to the version check. Otherwise a dialog that cannot be cancelled
	 * offers the download.
	 */
	private void installMediaPlayer() {
		if(isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
			CheckPlayerVersion mPlayer = new CheckPlayerVersion();
			mPlayer.execute();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
			builder.setCancelable(false);
			builder.setMessage(Html.fromHtml("We need to download our media player.<br>"
					+ "Press <b>DONE</b> once the media player has installed."));
			builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new DownloadMediaPlayer().execute(Constant.MEDIA_PLAYER_LOCATION_URL);
				}
			});
			builder.show();
		}
	}

	/**
	 * Downloads the media player to downloadedFile, then opens the installer and waits for the
	 * user to confirm.
	 */
	private class DownloadMediaPlayer extends AsyncTask<String, String, String> {
		boolean success = false;
		@Override
		protected String doInBackground(String... file_urls) {
			HttpURLConnection con = null;
			InputStream is = null;
			OutputStream os = null;
			String myresult = "";
			try {
				// The given address is passed through Util.GetValueFromURL, and the string it
				// returns is the address actually downloaded.
				String str = Util.GetValueFromURL(file_urls[0]);
				// create url object to point to the file to be downloaded
				URL url = new URL(str);

				// create a new http url connection
				con = (HttpURLConnection) url.openConnection();
				con.connect();
				// a non-OK response ends the download with the server's status
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					myresult= "Server returned HTTP " + con.getResponseCode() + " " + con.getResponseMessage();
					if(con != null)
						con.disconnect();
				}else {
					// obtain the length of the file
					int filelength = con.getContentLength();

					// obtain stream containing data to be downloaded
					is = con.getInputStream();
					// write data to the file
					os = new FileOutputStream(downloadedFile);
					byte data[] = new byte[4096];
					long total = 0;
					int count;

					// Progress is a percentage of the reported length. After 500,000 of 2,000,000
					// bytes it is 25. An unknown length (-1) gives no updates.
					while ((count = is.read(data)) != -1) {
						total += count;
						if (filelength > 0) {
							// This calls the task's own int overload, which posts to the UI thread
							// itself, instead of publishProgress.
							onProgressUpdate((int) (total * 100 / filelength));
						}
						os.write(data, 0, count);
					}
					myresult = "ok";
					success = true;
					os.close();
					is.close();
					con.disconnect();
				}
				return myresult;
			} catch (Exception e) {
				// Streams are closed on failure. A failure while closing returns that message, and
				// in that case the connection is not disconnected.
				try {
					if (os != null)
						os.close();
					if (is != null)
						is.close();
				} catch (Exception ee) {
					return ee.getMessage();
				}

				if (con != null)
					con.disconnect();
				return e.getMessage();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			pg.dismiss();
			// After the installer opens, Next shows the builds dialog once the player is
			// installed; otherwise Next reopens the installer.
			if(success){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri
						.fromFile(downloadedFile), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
				builder.setMessage("Please press Next to continue");
				builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)){
							dialog.dismiss();
							showBuildFragment();
						}else{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri
									.fromFile(downloadedFile), "application/vnd.android.package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}).show();

			}else{
				// Retry starts a new task, since an AsyncTask can run only once.
				AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
				builder.setMessage("Failed to download. Press try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DownloadMediaPlayer().execute(Constant.MEDIA_PLAYER_LOCATION_URL);
					}
				}).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pg.setMessage("Downloading...");
			pg.setCancelable(false);
			pg.show();

			// The exists-then-delete check clears whatever is at the path before the download
			// writes it.
			downloadedFile.mkdirs();

			if(downloadedFile.exists())
				downloadedFile.delete();
		}

		/**
		 * Not the AsyncTask callback (that takes String values); it can be called from the worker
		 * because it posts to the UI thread. A value of 0 shows no percentage.
		 */
		protected void onProgressUpdate(final int progress) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(progress == 0) {
						pg.setMessage("Downloading... ");
					}else{
						pg.setMessage("Downloading... " + progress + "%");
					}
				}
			});
		}
	}

	/**
	 * Asks the user to uninstall the player. Next repeats the uninstall request while the package
	 * is still present, and downloads the new player once it is gone.
	 */
	public void updateMediaPlayer() {
		Uri packageURI = Uri.parse("package:" + Constant.MEDIA_PLAYER_PACKAGE);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);

		AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
		builder.setCancelable(false);
		builder.setMessage("Please click Next to continue to update");
		builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
					updateMediaPlayer();
					return;
				}
				new DownloadMediaPlayer().execute(Constant.MEDIA_PLAYER_LOCATION_URL);

			}
		});
		builder.show();
	}

	/**
	 * Compares the remote version code with the installed player's code.
	 */
	private class CheckPlayerVersion extends AsyncTask<String, String, String> {
		boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pg.setMessage("Checking for updates...");
			pg.setCancelable(false);
			pg.show();
		}

		@Override
		protected String doInBackground(String... arg) {
			String url = Constant.MEDIA_PLAYER_VERSION_URL;
			String vc = Util.GetValueFromURL(url);
			success = true;

			// A reply that is not all digits becomes "0", so parseInt below gets a digit string.
			if(!vc.matches("[0-9]+")) vc = "0";

			return vc;
		}

		@Override
		protected void onPostExecute(String vc) {
			if(success){
				int versionCode = Integer.parseInt(vc);
				// An update is offered only when the remote code is higher; remote 12 against
				// installed 10 prompts, and 10 against 10 opens the builds dialog.
				if(versionCode > Util.getMediaPlayerVersionCode(DashboardActivity.this)){
					pg.dismiss();
					new AlertDialog.Builder(DashboardActivity.this).setCancelable(false)
							.setMessage("There is a new update for your media player")
							.setPositiveButton("Update", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateMediaPlayer();
								}
							}).show();
				}
				else{
					pg.dismiss();
					showBuildFragment();

				}
			}
		}
	}

	/**
	 * Downloads an app to downloadedAppFile and opens the installer. That field must be set before
	 * the task is created.
	 */
	private class DownloadApp extends AsyncTask<String, String, String> {
		boolean success;

		/**
		 * The progress dialog is shown at construction, which happens on the UI thread at every
		 * call site here.
		 */
		private DownloadApp() {
			pg.setMessage("Downloading... ");
			pg.setCancelable(false);
			pg.show();
			success = false;
		}
		@Override
		protected String doInBackground(String... file_urls) {
			HttpURLConnection con = null;
			InputStream is = null;
			OutputStream os = null;
			String myresult = "";
			try {
				String str = file_urls[0];
				// create url object to point to the file to be downloaded
				URL url = new URL(str);

				// create a new http url connection
				con = (HttpURLConnection) url.openConnection();
				con.connect();

				// a non-OK response ends the download with the server's status
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					myresult= "Server returned HTTP " + con.getResponseCode() + " " + con.getResponseMessage();
					if(con != null)
						con.disconnect();
				}else {
					// obtain the length of the file
					int filelength = con.getContentLength();

					// obtain stream containing data to be downloaded
					is = con.getInputStream();

					// write data to the file
					os = new FileOutputStream(downloadedAppFile);
					byte data[] = new byte[4096];
					long total = 0;
					int count;

					while ((count = is.read(data)) != -1) {
						total += count;
						if (filelength > 0) {
							// With an unknown length, each chunk resets the message to no
							// percentage and writes a log line.
							onProgressUpdate((int) (total * 100 / filelength));
						} else {
							onProgressUpdate(0);
							Log.d("Media Player: ",
									"Downloading without knowing file size");
						}
						os.write(data, 0, count);
					}
					myresult = "ok";
					success = true;
					os.close();
					is.close();
					con.disconnect();
				}
				return myresult;
			} catch (Exception e) {
				try {
					if (os != null)
						os.close();
					if (is != null)
						is.close();
				} catch (Exception ee) {
					return ee.getMessage();
				}

				if (con != null)
					con.disconnect();
				return e.getMessage();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			pg.dismiss();
			// On success the file goes to the system installer as a package archive; on failure
			// only a short toast appears.
			if(success){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri
						.fromFile(downloadedAppFile), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}else{
				Util.Toast(DashboardActivity.this, "Download failed");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears whatever is at the target path before the download writes it, as
			// DownloadMediaPlayer does.
			downloadedAppFile.mkdirs();
			if(downloadedAppFile.exists())
				downloadedAppFile.delete();
		}

		/**
		 * Same posting overload as in DownloadMediaPlayer, called directly from the worker.
		 */
		protected void onProgressUpdate(final int progress) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(progress == 0) {
						pg.setMessage("Downloading... ");
					}else{
						pg.setMessage("Downloading... " + progress + "%");
					}
				}
			});
		}
	}

}
