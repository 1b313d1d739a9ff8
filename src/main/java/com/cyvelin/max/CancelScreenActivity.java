/*
 * Lets a user cancel this device's registration by entering an e-mail address, and clears the
 * media player's add-on and user data. onCreate loads the stored MAC address into a field. A tap
 * on the agree button validates the address, stores it in another field, then starts
 * DeleteDeviceId and DeleteOldfiles one after the other. DeleteDeviceId reads both fields from its
 * background thread, adds a device id and sends all three to the cancel endpoint as a GET query,
 * and exits the app when the reply is "Cancelled". File deletion does not wait for or depend on
 * the server's reply.
 */
package com.cyvelin.max;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvelin.max.fragment.ErrorDialogFragment;
import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CancelScreenActivity extends FragmentActivity implements  View.OnClickListener {

    /**
     * Preference file that onCreate reads the MAC address from; the literal "MacAddress" is used
     * when the key is absent.
     */
    public static final String PREFS_NAME16 = "MyPrefsFile16";
    public static final String success = "success";

    /**
     * Cancel endpoint; DeleteDeviceId appends the URL-encoded MacAddress, DeviceID and Email
     * parameters to it as a query string.
     */
    private static String url_cancel = "http://www.service.example/DeviceID/DeviceIDmaxV4/cancel.php";

    /**
     * These three fields are filled on different threads: MacAddress in onCreate, Emailaddress in
     * onClick, and deviceid inside DeleteDeviceId's background work.
     */
    private String deviceid ="";
    private String Emailaddress ="";
    private String MacAddress;

    private Button agree;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //load preference value
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME16, Context.MODE_PRIVATE);
        MacAddress = sharedPreferences.getString("MacAddress", "MacAddress");

        setContentView(R.layout.cancelscreen);

        email = (EditText) findViewById(R.id.email);
        agree = (Button) findViewById(R.id.agreebutton);

        agree.setOnClickListener(this);
    }

    public void onClick(View v) {
        // The blank check runs first, so "   " gets the "enter your e-mail" message rather than
        // "invalid". A non-blank value that fails the pattern, such as "a@b", gets the invalid
        // message.
        if (v.getId() == R.id.agreebutton) {
            boolean ValidEmail = isValidEmailAddress(email.getText().toString());
            if(email.getText().toString().trim().length() == 0){
                handleError("Please enter your e-mail address!");
            }
            else if (ValidEmail)
            {
                Emailaddress = email.getText().toString();
                new DeleteDeviceId().execute();
                // Started right after the cancel request, so the player folders are deleted
                // whether or not the server accepts the cancellation.
                new DeleteOldfiles().execute();
            }
            else
                handleError("The Email address that you entered is invalid");
        }
    }
    public static boolean isValidEmailAddress(String emailAddress) {
        String emailRegEx;
        Pattern pattern;
        // Regex for a valid email address
        emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
        // Compare the regex with the email address
        pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.find();
    }

    /**
     * Show a validation error dialog
     * @param errorMsg Message to display
     */
    private void handleError(String errorMsg){
        DialogFragment dialog = ErrorDialogFragment.newInstance(R.string.validationErrors, errorMsg);
        dialog.show(getSupportFragmentManager(), "error");
    }

    /**
     * Background task that empties the media player's addons and userdata folders under external
     * storage.
     */
    private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {
        public int PlayerOption = 1;
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and reads the "Player" value, defaulting
            // to 1.
            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile18", Context.MODE_PRIVATE);
            PlayerOption = sharedPreferences.getInt("Player", 1);
            super.onPreExecute();
        }

        /**
         * Depth-first delete. Children go first because File.delete removes only empty
         * directories. If listFiles returns null the loop throws, and the catch in doInBackground
         * ends deletion of that tree.
         */
        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // checkOSVersion() == 1 picks the ".kodi" folder layout and any other value picks
                // ".mygica". Each tree has its own try, so a failure in addons still lets userdata
                // be deleted.
                if (Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/addons/"));
            } catch (Exception e) {}
            try {
                if (Util.checkOSVersion() == 1)
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/"));
                else
                    DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.mygica/userdata/"));
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public class DeleteDeviceId extends AsyncTask<String, Void, String> {

        @SuppressLint("NewApi")
        protected String doInBackground(String... params){
            String strRes = "";

            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, androidId;
            androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            if(telephonyManager.getDeviceId()!=null){
                tmDevice = "" + telephonyManager.getDeviceId();
                deviceid = tmDevice;
                Log.d("telephonedeviceid",tmDevice);
            }
            else{
                deviceid = androidId;
                Log.d("Settingdeviceid",androidId);
            }

            HttpClient httpclient1 = new DefaultHttpClient();
            String url = "";
            try {
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                params1.add(new BasicNameValuePair("MacAddress", MacAddress));
                params1.add(new BasicNameValuePair("DeviceID", deviceid));
                params1.add(new BasicNameValuePair("Email", Emailaddress));

                String paramString = URLEncodedUtils.format(params1, "utf-8");
                url = url_cancel + "?" + paramString;

                Log.d("new",url_cancel);
                HttpGet httpget1 = new HttpGet(url);
                HttpResponse response = httpclient1.execute(httpget1);

                strRes = EntityUtils.toString(response.getEntity());
                // Requires an exact, case-sensitive "Cancelled" with no trimming. finishAffinity
                // closes this task's activities and System.exit then ends the process, so
                // onPostExecute does not run on this path.
                if(strRes.compareTo("Cancelled")==0){
                    finishAffinity();
                    System.exit(0);
                }
                else{
                    handleError("Please enter your registered e-mail");
                }


                Log.d("strvalue",strRes);

            } catch (IOException e) {
            }

            // After an IOException this is still the empty string, so the toast in onPostExecute
            // shows no text.
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            // Shows the server's raw reply, or an empty string after a network failure.
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }

    }

}
