/*
 * Shows the open source licence page bundled in the app's assets in a WebView, with JavaScript and
 * zoom enabled and form data saving off. A failure while loading is swallowed, leaving the view
 * empty.
 */
package de.caltalin.smstalk.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.caltalin.smstalkdemo.R;

public class OpenSourceLicences extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);

		final WebView webview = (WebView) findViewById(R.id.webView1);
		final WebSettings ws = webview.getSettings();
		ws.setSaveFormData(false);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		try {
			webview.loadUrl("file:///android_asset/open_source_licenses.html");
		} catch (Exception e) {
		}
	}
}
