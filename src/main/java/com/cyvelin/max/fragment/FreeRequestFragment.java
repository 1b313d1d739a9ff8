/*
 * Collects an email address and sends a one-period trial request for this device to a remote
 * service. onCreateDialog loads MacAddress, DeviceID and Email from preferences, prefills the
 * email box, then replaces DeviceID with the telephony device id or, when that is null,
 * ANDROID_ID. The button checks the email, starts RequestTrial and stores the address.
 * RequestTrial posts the form behind a progress dialog and, when it finishes, starts UpdateEmail,
 * which sends the same fields as a GET query. A reply of exactly "success" brings up a
 * confirmation and closes the dialog, and any other reply is shown as a toast.
 */
package com.cyvelin.max.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvelin.max.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FreeRequestFragment extends DialogFragment {

	/**
	 * The dialog built in onCreateDialog; RequestTrial closes it after a successful reply.
	 */
	Dialog pDialog;
	public EditText mEdtEmail;
	public EditText mEdtPassword;
	public Button mBtnRequest;
	public LinearLayout mLayoutLogin;
	/**
	 * Shared with both tasks, which read them when they run, so they must be filled before either
	 * is executed.
	 */
	public String MacAddress, DeviceID, Email;
	public ProgressDialog pg;

	public FreeRequestFragment() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		pg = new ProgressDialog(getActivity());

		pDialog = new Dialog(getActivity());
		pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pDialog.setContentView(R.layout.fragment_request_trial);
	
		mEdtEmail = (EditText) pDialog.findViewById(R.id.trial_email_edittext);
		mBtnRequest = (Button) pDialog.findViewById(R.id.trial_request_button);

		// Captured by the click listener to save the email, so this variable is never reassigned.
		SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);

		MacAddress = pref.getString("MacAddress", "");
		DeviceID = pref.getString("DeviceID", "");
		Email = pref.getString("Email", "");


		mEdtEmail.setText(Email);
		
		TelephonyManager telephonyManager=(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	 

	    String android_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		// Both branches assign DeviceID, so the value read from preferences is always replaced
		// before any request.
		if(null!=telephonyManager.getDeviceId())
	    {
	    	DeviceID=telephonyManager.getDeviceId();
	    	Log.d("telephonedeviceid",DeviceID);
	    	
	    }
	    else
	    {
	    	DeviceID=android_id;
			Log.d("Settingdeviceid",DeviceID);

	    }
		
		mBtnRequest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Nothing is sent unless the text passes isValidEmailAddress; otherwise only a
				// toast appears.
				if(isValidEmailAddress(mEdtEmail.getText().toString()))
				{
					
					// Updated before the task starts because UpdateEmail later reads this field,
					// not the task's own copy.
					Email=mEdtEmail.getText().toString();

					new RequestTrial(mEdtEmail.getText().toString()).execute();
					
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("Email", mEdtEmail.getText().toString());
					// commit writes synchronously, unlike the async request started just above.
					editor.commit();
				}
				else
				{
					Toast.makeText(getActivity(), "Please enter your valid email",Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		return pDialog;
	}
	public static boolean isValidEmailAddress(String emailAddress) {
	String emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
	
	Pattern pattern = Pattern.compile(emailRegEx);
	Matcher matcher = pattern.matcher(emailAddress);

	return matcher.find();
	}
	
	/**
	 * Sends Email, Period, MacAddress and DeviceID as a GET query. Its params are ignored, it
	 * returns an empty string on IOException, and its result is not used.
	 */
	public class UpdateEmail extends AsyncTask<String, Void, String> {

		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String strRes = "";
			BasicNameValuePair emailPair = new BasicNameValuePair("EmailAddress", String.valueOf(Email));
			BasicNameValuePair periodPair = new BasicNameValuePair("Period", String.valueOf(1));
			BasicNameValuePair macPair = new BasicNameValuePair("MacAddress", String.valueOf(MacAddress));
			BasicNameValuePair deviceIdPair = new BasicNameValuePair("DeviceID", String.valueOf(DeviceID));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(emailPair);
				nameValuePairs.add(periodPair);
				nameValuePairs.add(macPair);
				nameValuePairs.add(deviceIdPair);

			
				// Encodes each pair as name=value joined by '&' so the fields can be appended
				// after '?'.
				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
				String url = "http://www.devicehub.example/DeviceID/DeviceIDmaxV4/update.php?" + paramString;
				HttpGet httpget = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpget);

				HttpEntity entity = response.getEntity();
				strRes = EntityUtils.toString(entity);
				Log.d("strvalue", strRes);
				

			} catch (IOException e) {
			}

			return strRes;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
	
	/**
	 * The ProgressDialog is built when the task is constructed, so the task must be created while
	 * the fragment is attached to an activity.
	 */
	public class RequestTrial extends AsyncTask<String, Void, String> {

		String Emailaddress = "";

		ProgressDialog pg = new ProgressDialog(getActivity());

		public RequestTrial(String email) {
			
			
			Emailaddress = email;
		}

		@Override
		protected void onPreExecute() {
			pg.setMessage("Sending request...");
			// Not cancelable, so the user can't dismiss the spinner while the POST is running.
			pg.setCancelable(false);
			pg.show();

		}

		@Override
		protected String doInBackground(String... params) {
			String strRes = "";

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.devicehub.example/DeviceID/DeviceIDmaxV4/chargeIPTV.php");
			BasicNameValuePair emailPair = new BasicNameValuePair("EmailAddress", String.valueOf(Emailaddress));
			BasicNameValuePair periodPair = new BasicNameValuePair("Period", String.valueOf(1));
			BasicNameValuePair macPair = new BasicNameValuePair("MacAddress", String.valueOf(MacAddress));
			BasicNameValuePair deviceIdPair = new BasicNameValuePair("DeviceID", String.valueOf(DeviceID));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(emailPair);
				nameValuePairs.add(periodPair);
				nameValuePairs.add(macPair);
				nameValuePairs.add(deviceIdPair);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// strRes stays "" on IOException, so onPostExecute never gets null from that path.
				strRes = EntityUtils.toString(entity);

			} catch (IOException e) {
			}

			return strRes;
		}

		@Override
		protected void onPostExecute(String result) {
			pg.dismiss();
			// UpdateEmail is started whatever the outcome of the trial request.
			new UpdateEmail().execute();
			
			// Only the exact text "success" counts; any other reply, including the empty string
			// after a network failure, goes to the toast.
			if(result.equals("success"))
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				builder.setMessage("Request sent - please wait up to 24 hours");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				builder.show();
				// The confirmation is built on the activity, so it stays visible after the
				// fragment's own dialog closes.
				pDialog.dismiss();
			}
			else
			{
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
			
			
		}
	}

}
