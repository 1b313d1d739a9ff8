/*
 * Dialog that shows the chosen price in strValue beside card fields. Pay builds a form from the
 * saved e-mail, the plan period, the MAC address, the device ID and the card fields, and
 * ChargeIPTV posts it in the background. On "success" it shows a confirmation and closes;
 * otherwise it toasts the reply. strValue, mLayout30 and mLayout365 must be set before the dialog
 * is shown and Pay is pressed.
 */
package com.cyvelin.max.fragment.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvelin.max.PaymentStripeActivity;
import com.cyvelin.max.R;
import com.cyvelin.max.utils.Constant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The premium IPTV payment by card for the plan PremiumIptvFragment chose.
 */
public class PaymentDialogFragment extends DialogFragment {

	/**
	 * Layouts that hold the 1-month and 12-month price texts, which getPeriod compares with
	 * strValue.
	 */
	public RelativeLayout mLayout30, mLayout365;
	public String strValue;

	/**
	 * Kept so that onPay can reach the card fields inside this dialog.
	 */
	Dialog pDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		pDialog = new Dialog(getActivity());
		pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pDialog.setContentView(R.layout.fragment_payment_dialog);

		((TextView) pDialog.findViewById(R.id.txt_payment_value)).setText(strValue);

		pDialog.findViewById(R.id.pay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPay();
			}
		});
		pDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return pDialog;
	}

	/**
	 * The plan is the one whose price text is strValue: 1 month or 12 months.
	 */
	public int getPeriod() {
		String month1 = ((TextView) mLayout30.findViewById(R.id.txt_month1_price)).getText().toString();
		String month12 = ((TextView) mLayout365.findViewById(R.id.txt_month12_price)).getText().toString();
		// Example: month1 "1.99", month12 "9.99" and strValue "9.99" give 12. A price matching
		// neither gives 0, and when both texts are equal, 1 wins.
		return strValue.equals(month1) ? 1 : strValue.equals(month12) ? 12 : 0;
	}

	public void onPay() {
		SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The same saved e-mail that PaymentStripeActivity sends, here under the key EmailAddress.
		nameValuePairs.add(new BasicNameValuePair("EmailAddress", pref.getString("Email", "")));
		nameValuePairs.add(new BasicNameValuePair("Period", String.valueOf(getPeriod())));
		nameValuePairs.add(new BasicNameValuePair("MacAddress", Constant.MacAddress));
		nameValuePairs.add(new BasicNameValuePair("DeviceID", Constant.DeviceID));
		// Checks the card fields under the dialog's own content root, not the activity's.
		if (PaymentStripeActivity.addCardFields(pDialog.findViewById(android.R.id.content), nameValuePairs)) {
			new ChargeIPTV(nameValuePairs).execute();
		} else {
			PaymentStripeActivity.handleError(getActivity(), "Please fill in all card details");
		}
	}

	public class ChargeIPTV extends AsyncTask<String, Void, String> {

		List<NameValuePair> nameValuePairs;

		public ChargeIPTV(List<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		@Override
		protected String doInBackground(String... params) {
			return PaymentStripeActivity.post("http://www.devicehub.example/DeviceID/DeviceIDmaxV4/chargeIPTV.php", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				// The alert is built on the host activity, so it stays on screen after dismiss
				// closes this dialog.
				new AlertDialog.Builder(getActivity())
						.setMessage("Payment success - Please wait up to 24 hours")
						.setPositiveButton("OK", null)
						.show();
				dismiss();
			} else {
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
