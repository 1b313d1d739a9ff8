/*
 * Drives device registration through one screen that has two states: e-mail entry, then pin entry.
 * The static mCurrentState picks the state, and refreshView relabels the shared text field and
 * buttons to match. In e-mail state a valid address is saved to preferences, and SendDeviceId
 * posts the device id, MAC address, registration time, trial end, e-mail and a paid flag. Its
 * result either moves the screen to pin state or opens the card payment screen. In pin state
 * CheckPinCode posts the pin, and a "success" reply leads to payment or the dashboard depending on
 * Constant flags. Each task is preceded by spinner.show() and dismisses the spinner in its
 * onPostExecute.
 */
package com.cyvelin.max;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvelin.max.fragment.ErrorDialogFragment;
import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.WaitDialog;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EmailScreenActivity extends FragmentActivity implements  View.OnClickListener,SurfaceHolder.Callback {

    /**
     * Preference file holding "Email", which is written on submit and read by refreshView for the
     * pin prompt, and "MacAddress".
     */
    public static final String PREFS_NAME13 = "MyPrefsFile13";
    public static final String success = "success";

    /**
     * SendDeviceId posts registration data here; CheckPinCode posts the entered pin to the next
     * URL. Both are sent as form-encoded POST bodies.
     */
    private static String url_deviceid = "http://www.service.example/DeviceID/DeviceIDmaxV4/deviceId.php";
    private static String url_checkpincode = "http://www.service.example/DeviceID/DeviceIDmaxV4/checkPinCode.php";

    SharedPreferences settings13;

    private String deviceId ="";
    private String Emailaddress1 ="";
    private String MacAddress ="";

    private Button agree;
    private EditText email;
    private Button anotherEmail;
    private WaitDialog spinner;
    private TextView mTxtLabel;

    /**
     * Static, so the value is shared by every instance and survives recreation of the activity
     * within the same process. A screen left in pin state reopens in pin state.
     */
    static int mCurrentState = 1;
    static final int EMAIL_INPUT_STATE = 1;
    static final int PIN_INPUT_STATE   = 2;

    // video
    private VideoView videoView = null;
    MediaController mediacontroller;

    //PayPal
    private static final int REQUEST_CODE_PAYMENT = 100;
    private static PayPalConfiguration config;
    PayPalPayment thingToBuy ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //delete old update
        File fdelete = new File(Environment.getExternalStorageDirectory().toString() + "/Download/updater.apk");
        // Removes a leftover updater.apk from the Download folder each time the screen is created.
        if(fdelete.exists()) {
            fdelete.delete();
        }

        // Comes after requestWindowFeature, which Android accepts only before content is added.
        setContentView(R.layout.emailscreen);

        // setting video
        videoView = (VideoView) findViewById(R.id.videoview);
        mediacontroller = new MediaController(this);

        if (!"".isEmpty()) { // no video link is configured, so no video plays
            Uri uri = Uri.parse("rtsp://r15---sn-5hne6nl7.googlevideo.com/Cj0LENy73wIaNAm_6yq0Bol4yxMYDSANFC38yTVYMOCoAUIASARgmaTl7tPKnI9YigELWFIzd3lLRkNOU1UM/C3B2BCC7240E72CAC7B0A2780403C05D6B533007.CBBC6354C6B3E1170503FD8A675C06852744DC66/yt6/1/video.3gp");
            videoView.setVideoPath("https://www.youtube.com/watch?v=y3iJBrQq678");
            videoView.setVideoURI(uri);
            mediacontroller.setAnchorView(videoView);
            videoView.setMediaController(null);

            videoView.start();
            videoView.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.INVISIBLE);
        }

        email = (EditText) findViewById(R.id.email);
        agree = (Button) findViewById(R.id.agreebutton);
        mTxtLabel = (TextView) findViewById(R.id.emailtext);
        anotherEmail = (Button) findViewById(R.id.anotheremailbutton);

        agree.setOnClickListener(this);
        anotherEmail.setOnClickListener(this);

        // Shown just before each network task starts and dismissed at the start of that task's
        // onPostExecute.
        spinner = new WaitDialog(this);

        //load preference value
        settings13 = getSharedPreferences(PREFS_NAME13, Context.MODE_PRIVATE);

        final String androidId;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice;
        androidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Uses the telephony device id when it is non-null and falls back to ANDROID_ID. The
        // result is captured here and passed by value into each task.
        if(telephonyManager.getDeviceId()!=null)
        {
            tmDevice = "" + telephonyManager.getDeviceId();
            deviceId = tmDevice;
        }
        else
        {
            deviceId = androidId;
        }

        //load preference value
        MacAddress = settings13.getString("MacAddress", "MacAddress");

        // Must run after settings13 is assigned, because the pin-state label reads the saved
        // "Email" from it.
        refreshView();

        // initialize PayPal object
        if (!"".isEmpty()) {
            config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId("")
                    .merchantName(getResources().getString(R.string.app_name___));

            Intent intent = new Intent(this, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            startService(intent);
        }
    }

    /**
     * Reacts only to request code 100. A non-null payment confirmation opens the dashboard and
     * closes this screen; any other outcome leaves the user here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            PaymentConfirmation confirm =
                    data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.agreebutton) {
            // The same button submits the e-mail or the pin, chosen by mCurrentState.
            if (mCurrentState == EMAIL_INPUT_STATE) {

                boolean ValidEmail = isValidEmailAddress(email.getText().toString());
                if (email.getText().toString().trim().length() == 0) {
                    handleError("Please enter your e-mail address!");
                } else if (ValidEmail) {
                    // Saved before the request so that refreshView can name the address in the pin
                    // prompt later.
                    SharedPreferences.Editor editor13 = settings13.edit();
                    editor13.putString("Email", email.getText().toString());
                    editor13.apply();

                    Emailaddress1 = email.getText().toString();

                    spinner.show();
                    // The paid flag sent to the server is 0 when an access fee is required and 1
                    // when it is not.
                    if (Constant.IS_REQUIRED_ACCESS_FEE) {
                        new SendDeviceId(deviceId, MacAddress, getDateTime(), getEndTrialTime(), Emailaddress1, 0).execute();
                    } else {
                        new SendDeviceId(deviceId, MacAddress, getDateTime(), getEndTrialTime(), Emailaddress1, 1).execute();
                    }

                } else {
                    handleError("The Email address that you entered is invalid");
                }
            } else if (mCurrentState == PIN_INPUT_STATE) {
                // In pin state only blankness is checked; the raw text is sent without trimming or
                // format checks.
                if (email.getText().toString().trim().length() == 0) {
                    handleError("Please enter your pin code!");
                } else {
                    spinner.show();
                    new CheckPinCode(deviceId, MacAddress, getDateTime(), email.getText().toString()).execute();
                }
            }
        }
        else if (v.getId() == R.id.anotheremailbutton) {
            // Returns to e-mail entry; refreshView clears the field and hides this button again.
            mCurrentState = EMAIL_INPUT_STATE;
            refreshView();
        }
    }

    /**
     * Both branches clear the field, because the same EditText holds first the e-mail and then the
     * pin. An mCurrentState other than 1 or 2 leaves the views unchanged.
     */
    public void refreshView() {
        if (mCurrentState == EMAIL_INPUT_STATE) {
            mTxtLabel.setText("Please enter the code from the bottom of the box");
            agree.setText("SUBMIT");
            email.setText("");
            anotherEmail.setVisibility(View.GONE);
        } else if (mCurrentState == PIN_INPUT_STATE) {
            mTxtLabel.setText("We just sent your Activation Pin to " + settings13.getString("Email", "your e-mail") +
                              ". Check your inbox/spam and enter your pin number to activate");
            agree.setText("ACTIVATE");
            email.setText("");
            anotherEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the entered pin, with the device id, MAC address and current time, and routes the user
     * by the reply. Values are captured in the constructor so the background thread does not touch
     * views.
     */
    public class CheckPinCode extends AsyncTask<String, Void, String> {

        String DeviceId  = "";
        String Mac       = "";
        String RegDate1  = "";
        String PinCode1 = "";

        public CheckPinCode(String DeviceID, String MacAddress, String RegDate, String PinCode) {
            DeviceId = DeviceID;
            Mac = MacAddress;
            RegDate1 = RegDate;
            PinCode1 = PinCode;
        }

        /**
         * Returns the response body, or the empty string if the request throws an IOException.
         */
        protected String doInBackground(String... params){
            String strRes = "";
            HttpClient httpclient1 = new DefaultHttpClient();

            HttpPost httppost1 = new HttpPost(url_checkpincode);
            BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
            BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
            BasicNameValuePair RegDate = new BasicNameValuePair("RegDate", String.valueOf(RegDate1));
            BasicNameValuePair PinCode = new BasicNameValuePair("PinCode", String.valueOf(PinCode1));

            try {
                List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
                nameValuePairs1.add(DeviceID);
                nameValuePairs1.add(MacAddress);
                nameValuePairs1.add(RegDate);
                nameValuePairs1.add(PinCode);

                httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));

                HttpResponse response = httpclient1.execute(httppost1);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            spinner.dismiss();

            // Requires an exact "success". The empty string left by a failed request falls to the
            // toast branch below.
            if (result.equals(success)) { // pin is correct
                // When an access fee is required the user is sent to PaymentStripeActivity;
                // otherwise straight to DashboardActivity. In both cases this screen finishes.
                if (Constant.IS_REQUIRED_ACCESS_FEE) { // go to the payment process
                    // the payment method is fixed to stripe
                    if ("stripe".equals("stripe")) { // go directly to stripe
                        Intent intent = new Intent(EmailScreenActivity.this, PaymentStripeActivity.class);
                        startActivity(intent);
                        finish();

                    } else if ("stripe".equals("paypal")) { // go directly to paypal
                        if (Constant.IS_ONE_OFF_CHARGE) {

                            if (!"".isEmpty()) {
                                thingToBuy = new PayPalPayment(new BigDecimal("0.00"), "USD", "HBMC Access Fee",
                                        PayPalPayment.PAYMENT_INTENT_SALE);

                                Intent intent = new Intent(EmailScreenActivity.this, com.paypal.android.sdk.payments.PaymentActivity.class);

                                intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, thingToBuy);

                                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                            }

                        } else {
                            Intent intent = new Intent(EmailScreenActivity.this, PaymentStripeActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    } else if ("stripe".equals("both")) {
                        // Offers a choice of PayPal or card. setCancelable(false) forces one of
                        // the two buttons.
                        new AlertDialog.Builder(EmailScreenActivity.this)
                                .setMessage("Please select a method of payment")
                                .setNegativeButton("Pay with PayPal", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        if (Constant.IS_ONE_OFF_CHARGE) {
                                            thingToBuy = new PayPalPayment(new BigDecimal("0.00"), "USD", "HBMC Access Fee",
                                                    PayPalPayment.PAYMENT_INTENT_SALE);

                                            Intent intent = new Intent(EmailScreenActivity.this, com.paypal.android.sdk.payments.PaymentActivity.class);

                                            intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, thingToBuy);

                                            startActivityForResult(intent, REQUEST_CODE_PAYMENT);

                                        } else {
                                            Intent intent = new Intent(EmailScreenActivity.this, PaymentStripeActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                })
                                .setPositiveButton("Pay with Card", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        Intent intent = new Intent(EmailScreenActivity.this, PaymentStripeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }
                } else {
                    Intent intent = new Intent(EmailScreenActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Shows the server's reply as the error text, which is empty after a network
                // failure.
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the registration record and then decides the next step. All values are fixed in the
     * constructor on the UI thread.
     */
    public class SendDeviceId extends AsyncTask<String, Void, String> {

        String DeviceId  = "";
        String Mac       = "";
        String RegDate1  = "";
        String EndTrial1 = "";
        String Emailaddress = "";
        /**
         * Sent as the "Paid" field; onClick passes 0 when an access fee is required and 1
         * otherwise.
         */
        int paid = 0;

        public SendDeviceId(String DeviceID, String MacAddress, String RegDate, String EndTrial, String Email, int paid) {
            DeviceId = DeviceID;
            Mac = MacAddress;
            RegDate1 = RegDate;
            EndTrial1 = EndTrial;
            Emailaddress = Email;
            this.paid = paid;
        }

        /**
         * Returns the response body, or the empty string when the request throws an IOException.
         */
        protected String doInBackground(String... params){
            String strRes = "";
            HttpClient httpclient1 = new DefaultHttpClient();

            HttpPost httppost1 = new HttpPost(url_deviceid);
            BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
            BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
            BasicNameValuePair RegDate = new BasicNameValuePair("RegDate", String.valueOf(RegDate1));
            BasicNameValuePair EndTrial = new BasicNameValuePair("EndTrial", String.valueOf(EndTrial1));
            BasicNameValuePair Email = new BasicNameValuePair("Email", String.valueOf(Emailaddress));
            BasicNameValuePair Paid = new BasicNameValuePair("Paid", String.valueOf(paid));

            try {
                List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
                nameValuePairs1.add(DeviceID);
                nameValuePairs1.add(MacAddress);
                nameValuePairs1.add(RegDate);
                nameValuePairs1.add(EndTrial);
                nameValuePairs1.add(Email);
                nameValuePairs1.add(Paid);

                httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));

                HttpResponse response = httpclient1.execute(httppost1);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            spinner.dismiss();

            // One hard-coded address skips pin verification and payment and goes straight to the
            // dashboard, whatever the server replied.
            if(Emailaddress.equals("this@that.com")){ // this address skips the pin screen
                Intent i = new Intent(EmailScreenActivity.this, DashboardActivity.class);
                startActivity(i);
                finish();
            } else {
                // With verification on, the reply is only toasted and the screen moves to pin
                // state whatever it says, including an empty reply. With verification off the user
                // goes to card payment.
                if (Constant.IS_REQUIRED_EMAIL_VERIFY) { // go to the pin checking screen
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    mCurrentState = PIN_INPUT_STATE;
                    refreshView();
                } else {
                    Intent i = new Intent(EmailScreenActivity.this, PaymentStripeActivity.class);
                    startActivity(i);
                    finish();
                }
            }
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
     * Handle error validation of signup form
     * @param errorMsg Message to display
     */
    private void handleError(String errorMsg){
        DialogFragment dialog = ErrorDialogFragment.newInstance(R.string.validationErrors, errorMsg);
        dialog.show(getSupportFragmentManager(), "error");
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss"; sent as RegDate by both tasks.
     */
    private String getDateTime() {
        // get date time in custom format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * The Date created first is replaced by the Calendar's time. Adding 0 to DAY_OF_MONTH leaves
     * the date unchanged, so the trial end equals the current time. A nonzero offset past month
     * end would roll into the next month through Calendar's lenient mode.
     */
    private String getEndTrialTime() {
        // get date time in custom format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 0);
        date = cal.getTime();
        return sdf.format(date);
    }

    /**
     * Required by SurfaceHolder.Callback; this and the two callbacks below have empty bodies.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j,
                               int k) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }
}
