/*
 * Launch screen that works out a device identifier, checks the installed version against a remote
 * number, then asks a backend whether this device has access and opens the next screen from the
 * reply. onCreate builds the identifiers, copies them into several preference files and, when a
 * network is connected, starts SelectEmail and CheckVersion. CheckVersion chooses one of two
 * paths: a higher remote version starts DownloadUpdate, which fetches a package, checks its
 * signature and opens the installer, while any other number starts GetDeviceId, which routes to
 * the thanks, payment or e-mail screen. The inner tasks share the activity's views and fields
 * (DeviceID, MacAddress, Email, version, websiteVersion), so they rely on onCreate having run
 * first. Only the download task is kept across configuration changes, through the
 * retained-instance callbacks. Without a connection, dialogs keep sending the user to system
 * settings until one is available.
 */
package com.cyvelin.max;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.Util;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The inner AsyncTasks read and write this activity's fields and views directly, so each is tied
 * to the instance that started it.
 */
public class PreScreenActivity extends FragmentActivity{

	// Intent request codes
	private static final int REQUEST_CODE_PAYMENT = 100;
	
	/**
	 * - Set to PayPalConfiguration.ENVIRONMENT_PRODUCTION to move real money.
	 * 
	 * - Set to PayPalConfiguration.ENVIRONMENT_SANDBOX to use your test credentials
	 * from https://developer.paypal.com
	 * 
	 * - Set to PayPalConfiguration.ENVIRONMENT_NO_NETWORK to kick the tires
	 * without communicating to PayPal's servers.
	 */
	private static PayPalConfiguration config;
	/**
	 * Refers to the same preference file as settings18 in onCreate, and stays null until onCreate
	 * has run once.
	 */
	public static SharedPreferences staticPref;
	/**
	 * The inner tasks each declare a boolean field with this name, which hides this constant
	 * inside them.
	 */
	public static final String success = "success";
	Intent LaunchIntent;
	static String LOG_TAG = "DBG";
	/**
	 * SelectEmail calls this endpoint with DeviceID and MacAddress as UTF-8 encoded query
	 * parameters.
	 */
	private static String url_email = "http://backend.example/DeviceID/DeviceIDmaxV4/selectEmail.php";
	/**
	 * GetDeviceId calls this endpoint with DeviceID, MacAddress and RegDate as query parameters,
	 * and its plain-text reply decides the next screen.
	 */
	private static String url_deviceid = "http://backend.example/DeviceID/DeviceIDmaxV4/GetDeviceID.php";
	public static String DeviceID = "";
	/**
	 * Holds the value from getUniquePsuedoID, not a hardware address.
	 */
	public static String MacAddress = "";
	/**
	 * Resolved when the field is initialised, before onCreate runs.
	 */
	private File DownloadFolder = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
	private String UpdateFileName = "updater.apk";
	/**
	 * Replaced with the raw response body each time SelectEmail's request succeeds.
	 */
	private String Email = "123";
	/**
	 * The single download target; DownloadUpdate deletes it before each download and again when
	 * its signature check fails.
	 */
	private File updateFile = new File(DownloadFolder, UpdateFileName);
	private ProgressDialog pg;
	private Button bRetry,bCancel;
	private ProgressBar progressBar;
	PayPalPayment thingToBuy;
	
	/**
	 * This text file holds the address of the update package; DownloadUpdate reads it first and
	 * then downloads from the address it contains.
	 */
	private String updateURL = "http://updates.example/freestreammax/VersionLocation.txt";
	/**
	 * The body of this file must parse as a plain integer, or CheckVersion reports a failure.
	 */
	private String versionURL = "http://updates.example/freestreammax/VersionCode.txt";
	/**
	 * Installed versionCode; stays 0 if the package lookup in onCreate fails, so any remote number
	 * of 1 or more then triggers an update.
	 */
	int version;
	/**
	 * Written by CheckVersion on a worker thread and read in its onPostExecute.
	 */
	int websiteVersion;
	private TextView tvStatus;
	private Button bSettings;
	/**
	 * Set to this activity in onCreate; DownloadUpdate instances are built with it.
	 */
	PreScreenActivity context;
	/**
	 * The running download, handed over through onRetainCustomNonConfigurationInstance so a
	 * recreated activity can take it back.
	 */
	private DownloadUpdate mTask;
	SharedPreferences prefs;
	// ============================================================
	// Start
	// ============================================================
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes sure the Download folder exists, because updateFile is written there.
		File folder = new File(Environment.getExternalStorageDirectory().toString()+"/Download");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		// requestWindowFeature must come before setContentView, or the platform throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_checkapp);
		
		//check that wireless network is on or not
	    pg = new ProgressDialog(this);
	    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    // Wi-Fi is switched on only when there is no connection and Wi-Fi is off; a connection
	    // over another network type skips this step.
	    if(isNetworkAvailable()==false && wm.isWifiEnabled() == false) {
	      //then turn it on
	      wm.setWifiEnabled(true);
	      // wait a few seconds at most; still offline, the dialog below asks for a connection
	      long waitUntil = SystemClock.uptimeMillis() + 3000;
	      // This loop runs on the main thread, so the screen stays frozen while it polls: at most
	      // 30 checks, 100 ms apart, within 3000 ms.
	      while(isNetworkAvailable()==false && SystemClock.uptimeMillis() < waitUntil){
	    	  SystemClock.sleep(100);
	      }
	    }
	    
	    
	    
        // The pseudo ID is stored under the MacAddress name both here and in Constant.
        MacAddress = PreScreenActivity.getUniquePsuedoID();
        Constant.MacAddress = MacAddress;
        
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String android_id = Secure.getString(getContentResolver(),
                Secure.ANDROID_ID);
        // Prefers the telephony device ID and falls back to Settings.Secure.ANDROID_ID when it is
        // null; SelectEmail and GetDeviceId repeat the same choice.
        if(telephonyManager.getDeviceId() != null)
        {
		    DeviceID = telephonyManager.getDeviceId();
		    Log.d("telephonedeviceid", DeviceID);
        } else {
        	DeviceID = android_id;
        	Log.d("Settingdeviceid", DeviceID);
        }
	    Constant.DeviceID = DeviceID;
		
		//Setting Mac Address and Device ID
		SharedPreferences settings11 = getSharedPreferences("MyPrefsFile11", Context.MODE_PRIVATE);
		// getSharedPreferences returns the same object for the same name, so staticPref and
		// settings18 share one store.
		staticPref = getSharedPreferences("MyPrefsFile18", Context.MODE_PRIVATE);
		SharedPreferences settings13 = getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
		SharedPreferences settings16 = getSharedPreferences("MyPrefsFile16", Context.MODE_PRIVATE);
		SharedPreferences settings18 = getSharedPreferences("MyPrefsFile18", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings11.edit();
		SharedPreferences.Editor editor1 = settings13.edit();
		SharedPreferences.Editor editor2 = settings16.edit();
		SharedPreferences.Editor editor3 = settings18.edit();
		// The same MacAddress key goes into four files (11, 13, 16, 18); apply() writes to disk in
		// the background and does not wait.
		editor.putString("MacAddress", MacAddress);
		editor1.putString("MacAddress", MacAddress);
		editor2.putString("MacAddress", MacAddress);
		editor3.putString("MacAddress", MacAddress);
		editor.apply();
		editor1.apply();
		editor2.apply();
		editor3.apply();
		
		//version check
		PackageManager manager = getPackageManager();
		    
		    String packageName = getPackageName();
		    // A failed lookup is ignored, which leaves version at 0.
		    try {
			        PackageInfo info = manager.getPackageInfo(packageName, 0);
			        packageName = info.packageName;
			        version = info.versionCode;
			    } catch (PackageManager.NameNotFoundException e) {
			    }
		    
		    context = this;
		    LaunchIntent = new Intent(PreScreenActivity.this, EmailScreenActivity.class);
            Log.d(LOG_TAG, "Version DBG:"+version);
            
		    //Set Screen to On
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		    
		    tvStatus = (TextView) findViewById(R.id.tvStatus);
            bRetry = (Button) findViewById(R.id.bRetry);
            bCancel = (Button) findViewById(R.id.bCancel);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // The drawable is applied before the bar is made visible by CheckVersion or
            // DownloadUpdate.
            Drawable draw = getResources().getDrawable(R.drawable.custom_progressbar);
            progressBar.setProgressDrawable(draw);
            LayoutParams params = progressBar.getLayoutParams();
            // Changes the height to the specified *pixels*
            params.height = 10;
            // Starting state: no progress bar and no retry controls; later task callbacks show
            // them as needed.
            progressBar.setVisibility(View.GONE);
            bRetry.setVisibility(View.INVISIBLE);
            bCancel.setVisibility(View.GONE);
            
            //Settings Button click
            
            bSettings = (Button) findViewById(R.id.settingsbutton);
            bSettings.setOnClickListener(new  Button.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Request code 0 is not handled in onActivityResult, so coming back from
					// settings does not restart the checks.
					startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
				}
			});
            
            // Non-null only when the activity is recreated while a download was running; the task
            // is reattached and no new checks are started, so requests are not repeated.
            Object retained = getLastCustomNonConfigurationInstance();
            if( retained instanceof DownloadUpdate ) {
            	// reattach a download task kept across a configuration change
            	mTask = (DownloadUpdate)retained;
            	mTask.setActivity(this);
            } else{
            	if(isNetworkAvailable()){
                    // With execute() on API 11 and later, AsyncTasks run one at a time on a serial
                    // executor, so CheckVersion starts only after SelectEmail's background work
                    // returns.
                    new SelectEmail().execute();
                    new CheckVersion(PreScreenActivity.this).execute(versionURL);
		            }else{
	            	onOpenAlertDialog();
		            }
		        if(!"".isEmpty()){
		        	config = new PayPalConfiguration()
		    	    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
		    	    .clientId("")
		    	    // These should be the same values that you provided to PayPal when you registered your app.
		    	    .merchantName(getResources().getString(R.string.app_name___));		        	
		    Intent intent = new Intent(this, PayPalService.class);
		    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		    startService(intent);
		        }
            }
        
	}//main method on create
	
	// ============================================================
	// App life cycle method (resume/pause etc)
	// ============================================================
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the payment request code is handled; a confirmation opens DashboardActivity and
        // closes this screen, while no confirmation leaves this screen open.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            PaymentConfirmation confirm =
                data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                //Do something if confirmation is obtained
                Intent myIntent = new Intent(this, DashboardActivity.class);
		        startActivity(myIntent);
		        finish();
                
            }
        }
    }
	
	/**
	 * Returns true when the package manager can resolve the package name; a NameNotFoundException
	 * means it is not installed.
	 */
	private boolean isPackageInstalled(String packagename)
	{
	       PackageManager pm = this.getPackageManager();
	       boolean installed = false;
	       try 
	       {
	            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	            installed =true;
	       } 
	       catch(PackageManager.NameNotFoundException e)
	       {
	            installed =false;
	       }
	       return installed;
	}
	
	// ============================================================
	// Internet Checking
	// ============================================================
	
	public void onOpenAlertDialog() {
        // On tap, rechecks the connection: if connected it starts the same two tasks as onCreate,
        // otherwise it opens system settings and shows the follow-up dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please connect to the internet to continue");
        builder.setPositiveButton("Open Settings",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    	if(isNetworkAvailable()){
                	         new SelectEmail().execute();
                	         new CheckVersion(PreScreenActivity.this).execute(versionURL);
         		        }else{
                	    	 startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                	    	 onOpenAlertDialog1();
         		        }
                    }
                });

        builder.show();
    }

	/**
	 * Shows itself again after every tap made while still offline, so the user keeps being sent to
	 * settings until a connection exists.
	 */
	public void onOpenAlertDialog1() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please connect to the internet to continue");
        builder.setPositiveButton("Next",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    	if(isNetworkAvailable()){
                	         new SelectEmail().execute();
                	         new CheckVersion(PreScreenActivity.this).execute(versionURL);
         		        }else{
                	    	 startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                	    	 onOpenAlertDialog1();
         		        }
                    }
                });

        builder.show();
    }
	// ============================================================
	// Get Unique ID
	// ============================================================
	
	public static String getUniquePsuedoID() {
	    // The ID is based on Android device information combined with the
	    // serial number where available. Collisions between devices are possible.
	    String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

	    String serial = null;
	    try {
	        // SERIAL is a static field, so get(null) reads it; a missing field or a null value
	        // throws and leads to the fixed fallback below.
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();

	        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    } catch (Exception e) {
	        // String needs to be initialized
	        serial = "serial"; // some value
	    }

	    // Combine the values using the UUID class to create an identifier
	    return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}
	
	//updater
	
	//Download Click
		public View.OnClickListener downloadClickListener(){
	     	// Used as the Retry action after a failed download; each click starts a new
	     	// DownloadUpdate from the location file and hides the retry controls.
	     	return new View.OnClickListener(){
				@Override
				public void onClick(View v) {
                        new DownloadUpdate(PreScreenActivity.this.context).execute(updateURL);
					bRetry.setVisibility(View.INVISIBLE);
					bCancel.setVisibility(View.GONE);
				}
			};
	     }
		
	@Override
	protected void onPause(){
		// Clears the task's mActivity while the screen is paused; onResume sets it back.
		if(mTask != null){
			mTask.setActivity(null);
		}
		super.onPause();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Any instance data that we want to retain when the Activity is destroyed.
		if(mTask != null){
			mTask.setActivity(null);
			return mTask;
		}else return null;
	}
	
	@Override
	protected void onResume(){
		if(mTask != null){
			mTask.setActivity(PreScreenActivity.this);
		}
		super.onResume();
	}
	 //CREATE THE RIGHT PATHS FOR STORING OUR FILES AND MKDIR - MAKE THE NEW FOLDERS
	//Permission Name:    android.permission.WRITE_EXTERNAL_STORAGE	
	public static boolean createDirIfNotExists(String path) {
	    boolean ret = true;

	    File file = new File(Environment.getExternalStorageDirectory(), path);
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            Log.e("TravellerLog :: ", "Problem creating Download folder");
	            ret = false;
	        }
	    }
	    return ret;
	}
	
	/**
	 * Reports whether the active network is connected; this does not prove the backend can be
	 * reached.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager)
	    getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

	    // if no network is available networkInfo will be null
	    // otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Rejects the archive if it cannot be parsed, has no signatures, or has a different package
	 * name, and only then compares it with the installed app.
	 */
	private boolean hasSameSignature(File apk) {
	    PackageManager pm = getPackageManager();
	    PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
	    if (archive == null || archive.signatures == null || archive.signatures.length == 0
	            || !getPackageName().equals(archive.packageName)) {
	        return false;
	    }
	    try {
	        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	        // Arrays.equals compares the two Signature arrays element by element and in order, so
	        // both the count and the order of signatures must match.
	        return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Formats the current time in the device's time zone as a 24-hour, zero-padded, 19-character
	 * string; GetDeviceId sends it as RegDate.
	 */
	private String getDateTime() {

	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
	// ============================================================
	// EMAIL/CREDENTIALS CHECKING - BEGIN
	// ============================================================
	
	public class SelectEmail extends AsyncTask<String, Void, String>{

		
		/**
		 * Sends DeviceID and MacAddress to the e-mail endpoint and keeps whatever body comes back,
		 * including an empty one.
		 */
		@Override
		protected String doInBackground(String... params) {
			String strRes="";
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String android_id = Secure.getString(getContentResolver(),
	                Secure.ANDROID_ID);
			// Sets the shared static DeviceID again from a worker thread, using the same choice as
			// onCreate.
			if(telephonyManager.getDeviceId() != null)
			{
			    DeviceID = telephonyManager.getDeviceId();
			    Log.d("telephonedeviceid", DeviceID);
			} else {
				DeviceID = android_id;
			}
			HttpClient httpclient1 = new DefaultHttpClient();
			// Prepare a request object
			try{
				// Add your data
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("DeviceID", DeviceID));
				params1.add(new BasicNameValuePair("MacAddress", MacAddress));
				
				String paramString = URLEncodedUtils.format(params1, "utf-8");
				String url = url_email + "?" + paramString;
				
				Log.d("new", url_email);

				HttpGet httpget1 = new HttpGet(url);
			
				// Execute HTTP GET Request
				HttpResponse response = httpclient1.execute(httpget1);
				strRes = EntityUtils.toString(response.getEntity());
				Log.d("strvalue", strRes);
			}catch(IOException e){
				// unread: the saved e-mail stays
				return "Failed";
			}
			
			//Set Email Global
			Email = strRes;
			
			SharedPreferences settings13 = getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = settings13.edit();
            editor1.putString("Email", strRes);
            // commit() writes to disk synchronously, which is acceptable on this worker thread.
            editor1.commit();
			
			return "Success";
		}

		/**
		 * The result string is not used; nothing is chained after this task.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
		
}
	
	/**
	 * Registers or looks up the device with the backend and picks the next screen from the exact
	 * reply text.
	 */
	public class GetDeviceId extends AsyncTask<String, Void, String>{

		
		@Override
		protected String doInBackground(String... params) {
			String strRes="";
			String regdate = getDateTime();
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String android_id = Secure.getString(getContentResolver(),
	                Secure.ANDROID_ID);
			if(telephonyManager.getDeviceId() != null)
			{
			    DeviceID = telephonyManager.getDeviceId();
			    Log.d("telephonedeviceid", DeviceID);
			} else {
				DeviceID = android_id;
				Log.d("Settingdeviceid", DeviceID);
			}
			HttpClient httpclient1 = new DefaultHttpClient();
			// Prepare a request object
			try{
				// Add your data
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("DeviceID", DeviceID));
				params1.add(new BasicNameValuePair("MacAddress", MacAddress));
				params1.add(new BasicNameValuePair("RegDate", regdate));
				
				String paramString = URLEncodedUtils.format(params1, "utf-8");
				String url = url_deviceid + "?" + paramString;
				
				Log.d("new", url_deviceid);

				HttpGet httpget1 = new HttpGet(url);
			
				// Execute HTTP GET Request
				HttpResponse response = httpclient1.execute(httpget1);
				strRes = EntityUtils.toString(response.getEntity());
				Log.d("strvalue", strRes);
			}catch(IOException e){}
			return strRes;
		}

		@Override
		protected void onPostExecute(String strRes) {
			Log.e("Result--->", strRes);
			// Matches are exact and case-sensitive, with no trimming: "access" and "no access" are
			// recognised, and anything else, such as "access\n" or an empty reply, opens the
			// e-mail screen.
			if(strRes.compareTo("access")==0){
				//Right Credentials
				//Activity Dashboard
				
				if("http://backend.example/DeviceID/DeviceIDmaxV4/chargeAccess.php".isEmpty()){
					Intent myIntent = new Intent(PreScreenActivity.this, DashboardActivity.class);
			        startActivity(myIntent);
			        finish();
				}else
				{
					Intent myIntent = new Intent(PreScreenActivity.this, ThanksScreenActivity.class);
			        startActivity(myIntent);
			        finish();
				}
				
			}
			else if(strRes.compareTo("no access")==0){
				// Clears the media player's stored data and fetches the e-mail again before
				// choosing a payment route.
				new DeleteOldfiles().execute();
		        new SelectEmail().execute();
				// payment Screen
				if(Constant.IS_ONE_OFF_CHARGE){
					
					if(!"".isEmpty()){
						thingToBuy = new PayPalPayment(new BigDecimal("0.00"), "USD", "max Access Fee",
                                PayPalPayment.PAYMENT_INTENT_SALE);
				   Intent intent = new Intent(PreScreenActivity.this, PaymentActivity.class);
				   intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
				   startActivityForResult(intent, REQUEST_CODE_PAYMENT);
					}
				}else
				{
					Intent myIntent = new Intent(PreScreenActivity.this, PaymentStripeActivity.class);
			        startActivity(myIntent);
			        finish();
				}
				
			}
			else{
			    // Sets the e-mail screen's shared static state before starting it, so it opens in
			    // e-mail input mode.
			    EmailScreenActivity.mCurrentState = EmailScreenActivity.EMAIL_INPUT_STATE;
				Intent myIntent = new Intent(PreScreenActivity.this, EmailScreenActivity.class);
		        startActivity(myIntent);
		        finish();

			}
		}
		
}
	
	/**
	 * Deletes the addons and userdata folders under the media player package's external files
	 * directory.
	 */
	private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {
		
		public int PlayerOption = 1;
		
		@Override
		protected void onPreExecute() {
			// Read on the main thread before the background work starts; the default is 1 when the
			// key is absent.
			PlayerOption = PreScreenActivity.this.getSharedPreferences("MyPrefsFile18", Context.MODE_PRIVATE).getInt("Player",1);
			super.onPreExecute();
		}
		
		/**
		 * Deletes depth-first, because File.delete fails on a directory that is not empty;
		 * listFiles returning null throws, and the caller's catch then stops that folder's
		 * deletion.
		 */
		void DeleteRecursive(File fileOrDirectory) {
			   if (fileOrDirectory.isDirectory())
			       for (File child : fileOrDirectory.listFiles())
			           DeleteRecursive(child);
			 
			    fileOrDirectory.delete();
			}
		
		@Override
		protected Void doInBackground(Void... params) {

			try{
				// A return value of 1 from Util.checkOSVersion() selects the first folder name,
				// and any other value the second.
				if(Util.checkOSVersion() == 1){
					DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/addons/"));	
				}else{
					DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.mygica/addons/"));
				}
			}catch(Exception e){}
			
			// A separate try block, so a failure while deleting addons does not stop the userdata
			// deletion.
			try{
				if(Util.checkOSVersion() == 1){
					DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/userdata/"));	
				}else{
					DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.mygica/userdata/"));	
				}
			}catch(Exception e){}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
		}
	}
	
	private class DownloadUpdate extends AsyncTask<String, String, String> {
		/**
		 * Becomes true only after the whole body has been copied to updateFile.
		 */
		boolean success = false;
		private PreScreenActivity mActivity;
	    
		private DownloadUpdate(PreScreenActivity pActivity) {
	         this.mActivity = pActivity;
	    } 

	    public void setActivity(PreScreenActivity pActivity) {
	         this.mActivity = pActivity;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        // Runs on the main thread; an old package is removed first, so a failed download
	        // cannot leave an earlier file to install.
	        super.onPreExecute();	        
	        tvStatus.setText("max is updating");
	        progressBar.setVisibility(View.VISIBLE);
	        tvStatus.setTextColor(Color.parseColor("#FFFFFF"));
			if(updateFile.exists()){
				updateFile.delete();
				Log.d(LOG_TAG, updateFile.getName() +" erased");
			}
	    }
	    
	    /**
	     * Reads every line of the location file, joined without separators and trimmed; any
	     * failure returns "", which then makes new URL("") throw in doInBackground, so the
	     * download is reported as failed.
	     */
	    private String GetUrlUpdate(String URLlocation){
	    	String responseUpdateURL = "";
	    		try{
	    			URL obj = new URL(URLlocation);
	    			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	    			con.setRequestMethod("GET");
	    			 
	    			BufferedReader in = new BufferedReader(
	    					 new InputStreamReader(con.getInputStream()));
	    					String inputLine;
	    					StringBuffer response = new StringBuffer();
	    			 
	    					while ((inputLine = in.readLine()) != null) {
	    						response.append(inputLine);
	    					}
	    					in.close();
	    					responseUpdateURL = response.toString().trim();
	    					return responseUpdateURL;
    				}catch(Exception e1){
    					return responseUpdateURL;
    				}
	    }
	    
	    @Override
	    protected String doInBackground(String... arg) {
	        int count;
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        String message="ok";
	        // the version file holds the location of the update package
	        String updateURL = GetUrlUpdate(arg[0]);
	        try {
	            URL url = new URL(updateURL);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	   
	        	if (connection.getResponseCode()
	                    == HttpURLConnection.HTTP_OK){
		            // getContentLength is -1 when the server sends no length, and progress is then
		            // not reported.
		            int fileLength = connection.getContentLength();     
			            // input stream to read file
			            input = connection.getInputStream();
			            // Output stream to write file
			            output = new FileOutputStream(updateFile);
			            byte b[] = new byte[4096];
			            long total = 0;
			           
			            while ((count = input.read(b)) != -1) {
			                total += count;
			                // publishing the progress....
			                if(fileLength>0) //only if total length is known
			                	onProgressUpdate((int) ((total * 100) / fileLength));
			                output.write(b, 0, count);
			            }
			            success = true;
			            if(connection != null){
			                connection.disconnect();
			            }if (input!= null){
			                input.close();
			            }if (output != null){
			                output.close();
			            }
			            return message;
		
	        	} else {
	                     // On a non-200 response no file is written and success stays false, so
	                     // onPostExecute shows the retry controls.
	                     message = "Server returned HTTP " + connection.getResponseCode()
	                            + " " + connection.getResponseMessage();
	                     if(connection != null){
	                         connection.disconnect();
	                     }
	        	}
	        } catch (Exception e) {
	            try {
	                if(connection != null)
	                    connection.disconnect();
	                if (input!= null){
	                    input.close();
	                }if (output != null){
	                    output.close();
	                }
	            } catch (Exception ce) {
	                // If cleanup itself fails, that message is returned in place of the original
	                // error.
	                message = ce.getMessage(); /* some generic error */
	                return message;
	            }
	            message = e.getMessage();
	            return message;
	        }
	        return message;
	    }
	         
	    /**
	     * An int overload called directly from the copy loop; it is not the varargs AsyncTask
	     * callback.
	     */
	    protected void onProgressUpdate(int progress) {
	        
	        progressBar.setProgress(progress);
	    }
	    
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// The installer is opened only if the downloaded package has this app's name and the
	    	// same signatures; otherwise the file is deleted and the retry controls are shown.
	    	if(success && !hasSameSignature(updateFile)){
	    		success = false;
	    		updateFile.delete();
	    	}
	    	if(success){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the package MIME type passes the file to the system installer;
				// NEW_TASK starts it in its own task.
				intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				tvStatus.setText("Failed to download. Please retry.");
        		bRetry.setVisibility(View.VISIBLE);
        		bRetry.setText("Retry");
        		// Retry runs downloadClickListener, which starts a new download from updateURL.
        		bRetry.setOnClickListener(downloadClickListener());
			}
	    }
	}

	/**
	 * Reads the remote version number and decides between updating and the access check.
	 */
	private class CheckVersion extends AsyncTask<String, String, String> {
		boolean success = false;
		private PreScreenActivity mActivity;
		
	    private CheckVersion(PreScreenActivity pActivity) {
	        this.mActivity = pActivity;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        tvStatus.setText("Loading...");
    		progressBar.setVisibility(View.GONE);
    		tvStatus.setTextSize (TypedValue.COMPLEX_UNIT_SP,30);
    		// The settings button is hidden during the check and shown again only if the check
    		// fails.
    		bSettings.setVisibility(View.GONE);
	    }
	    
	    @Override
	    protected String doInBackground(String... arg) {
	    	BufferedReader in;
	   
			try {
				in = new BufferedReader(new InputStreamReader(new URL(arg[0]).openStream()));
	   
	    		StringBuilder sb = new StringBuilder(100);
	    		String line;
	   
	    		while((line = in.readLine()) != null) {
	    			sb.append(line);
	    		}
	   
	    		 Log.d(LOG_TAG, "Result:"+sb.toString());
	    		 in.close();
	    		 websiteVersion=Integer.parseInt(sb.toString());
	    		 success = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "Url malformed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "IO Exception");
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "Version is not a number");
			}
	    	// The returned string is ignored; the success flag alone carries the outcome to
	    	// onPostExecute.
	    	return "ok";
	    	
	    }
	         
	    @Override
	    protected void onPostExecute(String result) {
	    	if(success){
	    			// For example, installed 5 and remote 6 starts the download; a remote value of
	    			// 5 or lower goes to GetDeviceId.
	    			if (websiteVersion > version){
                		Log.d(LOG_TAG, "Does not need update");
                		tvStatus.setText("max is updating");
                		tvStatus.setTextColor(Color.parseColor("#FFFFFF"));
                		tvStatus.setTextSize (TypedValue.COMPLEX_UNIT_SP,20);
                		progressBar.setVisibility(View.VISIBLE);
                		bRetry.setVisibility(View.GONE);
                		bRetry.setText("Yes");
                		// The task is stored in mTask, so pause, resume and configuration changes
                		// can find it.
                		mTask = new DownloadUpdate(context);
                		mTask.execute(updateURL);
                	} else {
                		new GetDeviceId().execute();
                	}
	    	}else{
	    		tvStatus.setText("Failed to check version");
	    		bRetry.setVisibility(View.VISIBLE);
	    		bRetry.setText("Retry Check");
	    		// Each failure installs a new listener that starts a fresh CheckVersion on the
	    		// same version file.
	    		bRetry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// This local variable hides the mTask field, so the retried check is not
						// stored in it.
						CheckVersion mTask = new CheckVersion(mActivity);
	                    mTask.execute(versionURL);
					}
				});
	    		bSettings.setVisibility(View.VISIBLE);
	    	}
	    }
	}

}
