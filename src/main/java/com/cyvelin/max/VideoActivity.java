/*
 * Plays a bundled intro clip full screen before opening PreScreenActivity, or skips straight to
 * that screen. onCreate chooses the path. When the intro flag in Constant is off, it moves on at
 * once. When this app is the preferred home screen, the clip plays only while the static
 * IsDeviceStarted is still false. Otherwise the clip plays only if the time saved in shared
 * preferences is missing or at least 24 hours old. When playback ends, the completion listener
 * sets the flag, saves the current time and opens PreScreenActivity, and IsOver24Hours compares
 * that saved time with now.
 */
package com.cyvelin.max;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvelin.max.utils.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class VideoActivity extends Activity {
	
	public VideoView videoView;
	/**
	 * Static, so once a clip finishes it stays true for the rest of the process and the
	 * home-screen path skips the clip on later launches.
	 */
	public static boolean IsDeviceStarted=false;
	/**
	 * Used both as the preferences file name and as the key of the saved finish time.
	 */
	public static String VIDEO_PREF = "VIDEO_PREF";
	public MediaController mediacontroller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);setContentView(R.layout.activity_video);
	
		// Leaves before any view lookup, so none of the video setup runs when the intro is
		// disabled.
		if(Constant.IS_REQUIRED_INTRO_VIDEO==false)
		{
			Intent intent=new Intent(VideoActivity.this,PreScreenActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		videoView = (VideoView) findViewById(R.id.intro_videoView);

		mediacontroller = new MediaController(this);
		// An android.resource URI built from the package name and raw resource id lets VideoView
		// play the clip straight from the app's resources.
		Uri video = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" +
                R.raw.max_vid);
		videoView.setVideoURI(video);

		// The display size becomes the view's minimum size so the clip covers the whole screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		videoView.setMinimumWidth(width);
		videoView.setMinimumHeight(height);
		// With a null controller no playback controls appear, so the user can't seek or pause the
		// intro.
		videoView.setMediaController(null);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				IsDeviceStarted=true;
				SharedPreferences.Editor editor = getSharedPreferences(VIDEO_PREF,MODE_PRIVATE).edit();
				// This pattern must match the one IsOver24Hours parses, because it splits the
				// saved text on the space, '-' and ':'.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   	  	    	String format = sdf.format(new Date());
   	  	    	editor.putString(VIDEO_PREF, format).apply();
				Intent intent=new Intent(VideoActivity.this,PreScreenActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		if (isMyLauncherDefault()) {
			if (IsDeviceStarted!=true) {
				videoView.start();
			} else {
				Intent intent=new Intent(VideoActivity.this,PreScreenActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			SharedPreferences settings = getSharedPreferences(VIDEO_PREF,MODE_PRIVATE);
			String strSavedDate = settings.getString(VIDEO_PREF, "");
			// An empty value is the read default, meaning no clip has ever finished, so it plays.
			if(strSavedDate.isEmpty()){
				videoView.start();
			} else {
				boolean isOver24H = IsOver24Hours(strSavedDate);
				if(isOver24H){
					videoView.start();
				} else {
					Intent intent=new Intent(VideoActivity.this,PreScreenActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

	}
	
	/**
	 * Asks PackageManager for preferred activities matching MAIN plus HOME and returns true if any
	 * belongs to this package; it returns false when no default home is set.
	 */
	private boolean isMyLauncherDefault() {
	    final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
	    filter.addCategory(Intent.CATEGORY_HOME);

	    List<IntentFilter> filters = new ArrayList<IntentFilter>();
	    filters.add(filter);

	    final String myPackageName = getPackageName();
	    List<ComponentName> activities = new ArrayList<ComponentName>();
	    final PackageManager packageManager = getPackageManager();

	    packageManager.getPreferredActivities(filters, activities, null);

	    for (ComponentName activity : activities) {
	        if (myPackageName.equals(activity.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * EarlierDate must be in "yyyy-MM-dd HH:mm:ss" form, otherwise the split or parse throws. The
	 * current time is formatted with the same pattern and split back into fields, so both stamps
	 * lose milliseconds and use the default time zone.
	 */
	public boolean IsOver24Hours(String EarlierDate){
		
		boolean isOverDate = false;
        Long ActualDate_MiliSeconds;
        Calendar ActualDate_Calendar;
        Date cDate = new Date();
   	 	
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   	 	String format = sdf.format(cDate);
   	 	
   	 	String[] array1 = format.split(" ");
   	 	String[] array_YMD1 = array1[0].split("-");
   	 	String[] array_HMS1 = array1[1].split(":");

   	 	//"1_Years; 2_Months; 3_Days; 4_Hours; 5_Minutes; 6_Seconds
   	 	int ActualDate_Years = Integer.parseInt(array_YMD1[0]);
   	 	int ActualDate_Months = Integer.parseInt(array_YMD1[1]);
   	 	int ActualDate_Days = Integer.parseInt(array_YMD1[2]);
   	 	
   	 	int ActualDate_Hours = Integer.parseInt(array_HMS1[0]);
   	 	int ActualDate_Minutes = Integer.parseInt(array_HMS1[1]);
   	 	int ActualDate_Seconds = Integer.parseInt(array_HMS1[2]);

   	 	String[] array2 = EarlierDate.split(" ");
   	 	String[] array_YMD2 = array2[0].split("-");
   	 	String[] array_HMS2 = array2[1].split(":");
   	 	
   	 	int EarlierDate_Years = Integer.parseInt(array_YMD2[0]);
   	 	int EarlierDate_Months = Integer.parseInt(array_YMD2[1]);
   	 	int EarlierDate_Days = Integer.parseInt(array_YMD2[2]);
   	 	
   	 	int EarlierDate_Hours = Integer.parseInt(array_HMS2[0]);
   	 	int EarlierDate_Minutes = Integer.parseInt(array_HMS2[1]);
   	 	int EarlierDate_Seconds = Integer.parseInt(array_HMS2[2]);

   	 	// Months are reduced by one because GregorianCalendar counts months from zero.
   	 	ActualDate_Calendar = new GregorianCalendar(ActualDate_Years, ActualDate_Months-1, ActualDate_Days, ActualDate_Hours, ActualDate_Minutes,ActualDate_Seconds );

        ActualDate_MiliSeconds = ActualDate_Calendar.getTimeInMillis();

   	 	Calendar EarlierDate_Calendar = new GregorianCalendar(EarlierDate_Years, EarlierDate_Months-1,EarlierDate_Days, EarlierDate_Hours, EarlierDate_Minutes, EarlierDate_Seconds);
   	 	Long EarlierDate_MiliSeconds = EarlierDate_Calendar.getTimeInMillis();
   	 	
   	 	// Example: saved at 10:00:00 and now 09:59:59 the next day gives 86,399,000 ms, one second
   	 	// short of a day, so the result is false.
   	 	Long result_Days = ActualDate_MiliSeconds - EarlierDate_MiliSeconds;
		// 1000*60*60*24 is 86,400,000, which still fits in an int before the cast to long.
		Long h24ToMillis =  (long) (1000*60*60*24);
		if(result_Days>=0){
			if(result_Days>=h24ToMillis){
				isOverDate = true;
			} else {
				isOverDate = false;
			}
		} else {
			// A negative difference, where the saved time is later than now, also counts as over,
			// so the clip plays again.
			isOverDate = true;
		}
		return isOverDate;
	}
	
	  
}
