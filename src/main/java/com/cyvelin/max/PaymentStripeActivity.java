/*
 * Collects card details on a full-screen form and charges the access fee through the backend. A
 * click gathers the device ID, MAC address, saved e-mail and the four card fields into one form.
 * ChargeAccess posts that form on a background thread and reads the reply on the main thread. On
 * exactly "success" it opens DashboardActivity and closes; any other reply is toasted. The static
 * addCardFields, handleError and post are also used by PaymentDialogFragment.
 */
package com.cyvelin.max;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvelin.max.fragment.ErrorDialogFragment;
import com.cyvelin.max.utils.Constant;
import com.cyvelin.max.utils.WaitDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The access-fee payment by card, charged through the backend.
 */
public class PaymentStripeActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The exact reply body that means the charge went through; it is compared with equals, so a
     * reply with extra whitespace or text counts as a failure.
     */
    public static final String success = "success";

    private static String url_charge = "http://backend.example/DeviceID/DeviceIDmaxV4/chargeAccess.php";

    /**
     * Modal spinner shown from the click until onPostExecute, so the form can't be used while a
     * charge is in flight.
     */
    private WaitDialog spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_stripe);

        findViewById(R.id.pay_button).setOnClickListener(this);
        spinner = new WaitDialog(this);
    }

    public void onClick(View v) {
        // The e-mail is read from MyPrefsFile13 and sent as "" when none was saved.
        SharedPreferences settings13 = getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("DeviceID", Constant.DeviceID));
        nameValuePairs.add(new BasicNameValuePair("MacAddress", Constant.MacAddress));
        nameValuePairs.add(new BasicNameValuePair("Email", settings13.getString("Email", "")));
        // android.R.id.content is the content root, so the card fields are found wherever they sit
        // in the layout.
        if (addCardFields(findViewById(android.R.id.content), nameValuePairs)) {
            spinner.show();
            new ChargeAccess(nameValuePairs).execute();
        } else {
            handleError(this, "Please fill in all card details");
        }
    }

    /**
     * Adds the fields of the card_fields layout under root to nameValuePairs; false when one is empty.
     */
    public static boolean addCardFields(View root, List<NameValuePair> nameValuePairs) {
        // ids and names are parallel arrays: the field at ids[i] is sent under names[i], in this
        // fixed order.
        int[] ids = {R.id.card_number, R.id.card_exp_month, R.id.card_exp_year, R.id.card_cvc};
        String[] names = {"CardNumber", "ExpMonth", "ExpYear", "CVC"};
        for (int i = 0; i < ids.length; i++) {
            String value = ((EditText) root.findViewById(ids[i])).getText().toString().trim();
            // Input is trimmed first, so a field of only spaces counts as empty. The return comes
            // at the first empty field and leaves earlier fields in the list; e.g. with a filled
            // number and a blank month, CardNumber is added and then false comes back, and callers
            // then drop the list.
            if (value.length() == 0) {
                return false;
            }
            nameValuePairs.add(new BasicNameValuePair(names[i], value));
        }
        return true;
    }

    public static void handleError(FragmentActivity activity, String errorMsg) {
        DialogFragment dialog = ErrorDialogFragment.newInstance(R.string.validationErrors, errorMsg);
        dialog.show(activity.getSupportFragmentManager(), "error");
    }

    /**
     * Posts nameValuePairs to url; the server's answer, or "" when it can't be reached.
     */
    public static String post(String url, List<NameValuePair> nameValuePairs) {
        // Stays "" when any IOException occurs, including a failed connection, so callers get ""
        // rather than an exception.
        String strRes = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try {
            // The pairs are sent as a form-encoded POST body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            // The whole body is returned, and callers compare it as a whole.
            strRes = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
        }
        return strRes;
    }

    public class ChargeAccess extends AsyncTask<String, Void, String> {

        List<NameValuePair> nameValuePairs;

        public ChargeAccess(List<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
        }

        protected String doInBackground(String... params) {
            // Runs on a background thread, since network calls are not allowed on the main thread.
            return post(url_charge, nameValuePairs);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before branching, so the spinner closes on both outcomes.
            spinner.dismiss();
            if (result.equals(success)) {
                startActivity(new Intent(PaymentStripeActivity.this, DashboardActivity.class));
                // Finishing removes the form from the back stack, so Back does not return to it.
                finish();
            } else {
                // Shows the server's text as is; after a failed connection this is "".
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
