/*
 * Shows the page at the static loadUrl full screen, in a WebView built in code. loadUrl must be
 * set before the activity starts, because onCreate reads it once.
 */
package com.cyvelin.max;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

	public static String loadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WebView webView = new WebView(this);
		setContentView(webView);
		// links open in this WebView
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(loadUrl);
	}
}
