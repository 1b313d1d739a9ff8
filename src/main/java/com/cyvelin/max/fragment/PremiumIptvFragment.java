/*
 * Shows a dialog with two premium plans, monthly and yearly, and a sign-in button, which can be
 * driven by touch or by D-pad keys. The shared field mCurrentItem tracks the selection (1 is the
 * monthly plan, 2 the yearly plan, 3 sign-in). The key listener, the click handlers and
 * runSelectedAction all change it, and setHighlight redraws it by swapping normal and selected
 * images. Choosing a plan goes through dialogForPayment, which opens a PaymentDialogFragment with
 * the price label and both plan layouts. Sign-in closes this dialog and hands control to the host
 * through IPTV_Login.login(), and onAttach throws if the host does not implement that interface.
 */
package com.cyvelin.max.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvelin.max.R;
import com.cyvelin.max.fragment.payment.PaymentDialogFragment;
import com.cyvelin.max.interfaces.IPTV_Login;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

public class PremiumIptvFragment extends DialogFragment {

	/**
	 * The yearly and monthly plan rows; besides taking clicks here, they are passed into
	 * PaymentDialogFragment.
	 */
	public RelativeLayout mLayout365;
	public RelativeLayout mLayout30;
	public ImageButton btn_login, btn_login_selected;
	public String MacAddress, email;
	public ProgressDialog pg;

	/**
	 * Selection state: 0 means nothing chosen yet, and 1 to 3 map to the monthly plan, the yearly
	 * plan and sign-in, as runSelectedAction and setHighlight decode them.
	 */
	public int mCurrentItem = 0;
	/**
	 * Static, so the value is shared by every instance of this fragment rather than held per
	 * dialog.
	 */
	private static PayPalConfiguration config;
	/**
	 * The code onActivityResult matches to recognise a returning PayPal PaymentActivity.
	 */
	private static final int REQUEST_CODE_PAYMENT = 100;

	private TextView txt_pay_month1_price, txt_pay_month12_price;
	private ImageView img_pay_month1, img_pay_month12, img_pay_month1_selected, img_pay_month12_selected;
	private IPTV_Login loginListener;
	PayPalPayment thingToBuy;
	
	public String deviceid;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		pg = new ProgressDialog(getActivity());

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_premium_iptv);

		mLayout30 = (RelativeLayout) dialog.findViewById(R.id.re_lay_pay_month1);
		mLayout365 = (RelativeLayout) dialog.findViewById(R.id.re_lay_pay_month12);
		btn_login = (ImageButton) dialog.findViewById(R.id.btn_login);
		btn_login_selected = (ImageButton) dialog.findViewById(R.id.btn_login_selected);
		// Keeps the login button out of D-pad focus, so the current choice is shown only through
		// the images that setHighlight swaps.
		btn_login.setFocusable(false);

		img_pay_month1 = (ImageView) dialog.findViewById(R.id.img_pay_month1);
		img_pay_month1_selected = (ImageView) dialog.findViewById(R.id.img_pay_month1_selected);
		img_pay_month12 = (ImageView) dialog.findViewById(R.id.img_pay_month12);
		img_pay_month12_selected = (ImageView) dialog.findViewById(R.id.img_pay_month12_selected);

		txt_pay_month1_price = (TextView) dialog.findViewById(R.id.txt_month1_price);
		txt_pay_month12_price = (TextView) dialog.findViewById(R.id.txt_month12_price);

		// These label strings are passed again as str_price_label in onPayment30 and onPayment365,
		// so changing a price means editing both places and the amounts there.
		txt_pay_month1_price.setText("Only: $18.00");
		txt_pay_month12_price.setText("Only: $150.00");

		if(!"".isEmpty()) {
		config = new PayPalConfiguration()
				.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
			.clientId("")
				.merchantName(getActivity().getResources().getString(R.string.app_name___));
			Intent intent = new Intent(getActivity(), PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		getActivity().startService(intent);
		}
		
		//telephoneManager startssssssssssssssssssssss
				TelephonyManager telephonyManager=(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	            final String Str_and_deviceid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	         
	            // getDeviceId can return null, and in that case the ANDROID_ID read above is used
	            // instead.
	            if (telephonyManager.getDeviceId() != null) {
	            	deviceid = telephonyManager.getDeviceId();
	            	Log.d("telephonedeviceid", deviceid);
	            }
	            else {
	            	deviceid = Str_and_deviceid;
	            }
	           
	      //telephoneManager endsssssssssssssssssssss

		mLayout30.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPayment30();

			}
		});

		mLayout365.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPayment365();
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSignin();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// The first key event of any kind, even a key-up, only moves the selection from 0
				// to 1 and highlights the monthly plan. For example, a first DPAD_DOWN ends on 1,
				// not 2.
				if (mCurrentItem == 0) {
					++mCurrentItem;
					setHighlight(mCurrentItem);
				} else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
					switch (keyEvent.getKeyCode()) {
						case KeyEvent.KEYCODE_DPAD_UP:
							// Up moves back only from 3 to 2; from 2 it stays, so only left
							// reaches 1.
							if (mCurrentItem > 2) {
								--mCurrentItem;
								setHighlight(mCurrentItem);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							// Down and right both step forward and stop at 3, for example 1 to 2
							// to 3.
							if (mCurrentItem < 3) {
								++mCurrentItem;
								setHighlight(mCurrentItem);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							if (mCurrentItem > 1) {
								--mCurrentItem;
								setHighlight(mCurrentItem);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (mCurrentItem < 3) {
								++mCurrentItem;
								setHighlight(mCurrentItem);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							// When sign-in is chosen by key, its click listener is cleared first,
							// so a later touch on btn_login no longer triggers onSignin.
							if (mCurrentItem == 3)
								btn_login.setOnClickListener(null);
							runSelectedAction(mCurrentItem);
							break;

					}
				// Returning false lets the dialog's normal key handling still run, so keys not
				// handled here, such as back, keep their default effect.
				return false;
			}
		});

		// Missing keys give empty strings rather than null.
		SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile13", Context.MODE_PRIVATE);
		MacAddress= settings.getString("MacAddress", "");
		email = settings.getString("Email","");
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result with a PaymentConfirmation shows the success alert; any other result for
		// this request code shows nothing.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirm != null) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Payment success - Please wait up to 24 hours")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.show();

			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must implement IPTV_Login; any other host makes attaching throw, which
		// also guarantees loginListener is set before onSignin runs.
		if (context instanceof IPTV_Login) {
			loginListener = (IPTV_Login) context;
		}else{
			throw new RuntimeException("Listener Error");
		}
	}

	/**
	 * Touch and key selection both come here, so the highlight is updated before the payment
	 * dialog opens.
	 */
	public void onPayment30() {
		mCurrentItem = 1;
		setHighlight(mCurrentItem);
		dialogForPayment("18.00", "USD", "Premium for 1 Month", "Only: $18.00");
	}

	public void onPayment365() {

		mCurrentItem = 2;
		setHighlight(mCurrentItem);
		dialogForPayment("150.00", "USD", "Premium for 12 Month", "Only: $150.00");
	}

	/**
	 * Sets and draws the sign-in highlight, then dismisses this dialog before asking the host to
	 * start login.
	 */
	public void onSignin() {
		mCurrentItem = 3;
		setHighlight(mCurrentItem);
		dismiss();
		loginListener.login();
	}

	/**
	 * Ids outside 1 to 3, such as 0 before any key has been pressed, do nothing.
	 */
	public void runSelectedAction(int id) {
		switch (id) {
			case 1:
				onPayment30();
				break;
			case 2:
				onPayment365();
				break;
			case 3:
				onSignin();
				break;
		}
	}

	 /**
	  * The amount as a decimal string, the currency code and the description feed a PayPalPayment.
	  * The display label and the plan layouts go to PaymentDialogFragment.
	  */
	 private void dialogForPayment(final String str_price, final String str_currency, final String str_description, final String str_price_label) {
		if ("stripe".equals("stripe")) {
			// Removes any earlier fragment tagged dialog_payment in the same transaction that
			// shows the new one, so at most one payment dialog is present. The back stack entry
			// lets back pop it.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// Create and show the dialog.
			PaymentDialogFragment mPaymentFragment = new PaymentDialogFragment();
			mPaymentFragment.mLayout365 =mLayout365;
			mPaymentFragment.mLayout30 = mLayout30;
			mPaymentFragment.strValue = str_price_label;
			// Not cancelable, so back presses and touches outside do not dismiss the payment
			// dialog.
			mPaymentFragment.setCancelable(false);
			mPaymentFragment.show(ft, "dialog_payment");
		} else {
			if ("stripe".equals("paypal")) {
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
				if (prev != null) {
					ft.remove(prev).commit();
				}

				// BigDecimal parses the string exactly, so "18.00" becomes 18.00 with no
				// floating-point rounding. PAYMENT_INTENT_SALE requests an immediate sale rather
				// than an authorization.
				thingToBuy = new PayPalPayment(new BigDecimal(str_price), str_currency, str_description, PayPalPayment.PAYMENT_INTENT_SALE);
				Intent intent = new Intent(getActivity(), PaymentActivity.class);
				intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
				getActivity().startActivityForResult(intent, REQUEST_CODE_PAYMENT);
			} else {
				if ("stripe".equals("both")) {
					new AlertDialog.Builder(getActivity())
							.setMessage("Please select a method of payment")
							.setNegativeButton("Pay with PayPal", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									final FragmentTransaction ft = getFragmentManager().beginTransaction();
									Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
									if (prev != null) {
										ft.remove(prev).commit();
									}

									thingToBuy = new PayPalPayment(new BigDecimal(str_price), str_currency, str_description, PayPalPayment.PAYMENT_INTENT_SALE);
									Intent intent = new Intent(getActivity(), PaymentActivity.class);
									intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
									// Started from the fragment, so the result comes back to this
									// fragment's onActivityResult under REQUEST_CODE_PAYMENT.
									startActivityForResult(intent, REQUEST_CODE_PAYMENT);

								}
							})
							.setPositiveButton("Pay with Card", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									// Shows the card payment dialog only when the key string is
									// non-empty.
									if (!"YOUR_STRIPE_PUBLISHABLE_KEY".isEmpty()) {
										FragmentTransaction ft = getFragmentManager().beginTransaction();
										Fragment prev = getFragmentManager().findFragmentByTag("dialog_payment");
										if (prev != null) {
											ft.remove(prev);
										}
										ft.addToBackStack(null);

										// Create and show the dialog.
										PaymentDialogFragment mPaymentFragment = new PaymentDialogFragment();
										mPaymentFragment.mLayout365 = mLayout365;
										mPaymentFragment.mLayout30 = mLayout30;
										mPaymentFragment.strValue = str_price_label;
										mPaymentFragment.setCancelable(false);
										mPaymentFragment.show(ft, "dialog_payment");
									}
								}
							})
							.setCancelable(false)
							.show();
				}
			}
		}

	}

	/**
	 * Each case shows the selected image for one item and the normal image for the other two. For
	 * example, id 2 hides img_pay_month12 and shows img_pay_month12_selected, while month 1 and
	 * login show their normal images. Any other id leaves all views unchanged.
	 */
	public void setHighlight(int id) {
		switch (id) {
			case 1:
				img_pay_month1.setVisibility(View.GONE);
				img_pay_month1_selected.setVisibility(View.VISIBLE);
				img_pay_month12.setVisibility(View.VISIBLE);
				img_pay_month12_selected.setVisibility(View.GONE);
				btn_login.setVisibility(View.VISIBLE);
				btn_login_selected.setVisibility(View.GONE);
				break;
			case 2:
				img_pay_month1.setVisibility(View.VISIBLE);
				img_pay_month1_selected.setVisibility(View.GONE);
				img_pay_month12.setVisibility(View.GONE);
				img_pay_month12_selected.setVisibility(View.VISIBLE);
				btn_login.setVisibility(View.VISIBLE);
				btn_login_selected.setVisibility(View.GONE);
				break;
			case 3:
				img_pay_month1.setVisibility(View.VISIBLE);
				img_pay_month1_selected.setVisibility(View.GONE);
				img_pay_month12.setVisibility(View.VISIBLE);
				img_pay_month12_selected.setVisibility(View.GONE);
				btn_login.setVisibility(View.GONE);
				btn_login_selected.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	
}
