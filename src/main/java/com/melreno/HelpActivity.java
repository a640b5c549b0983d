/*
 * Shows a help page bundled in the app's assets in a WebView with JavaScript and zoom turned on.
 * The page's script reaches WebInterface under the name "Android" and calls showProgress and
 * dismissProgress. Those calls arrive on a bridge thread, so each one posts a Runnable to the UI
 * thread to change the progress bar.
 */
package com.melreno;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class HelpActivity extends FragmentActivity {
	public static final String TAG = "HelpActivity";
	
	private WebView helpPage;
	private ProgressBar progressIndicator;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.activity_help);
		
		helpPage = (WebView) findViewById(R.id.help_page);
		progressIndicator = (ProgressBar) findViewById(R.id.progress_indicator);
		
		WebSettings settings = helpPage.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		
		helpPage.addJavascriptInterface(new WebInterface(), "Android");
		helpPage.loadUrl("file:///android_asset/help_page.html");
		
		// The bar starts visible and stays that way until the page calls dismissProgress.
		showProgressRunnable.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			progressIndicator.setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			progressIndicator.setVisibility(View.GONE);
		}
	};
	
	public class WebInterface {
		@JavascriptInterface
		public void showProgress() {
			runOnUiThread(showProgressRunnable);
		}
		
		@JavascriptInterface
		public void dismissProgress() {
			runOnUiThread(dismissProgressRunnable);
		}
	}
}
