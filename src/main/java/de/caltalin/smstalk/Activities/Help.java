/*
 * Shows one bundled HTML help page in a WebView with JavaScript and zoom turned on. The page name
 * comes from the launching intent's "open_file" extra. An analytics session is opened on create
 * and resume and closed on pause.
 */
package de.caltalin.smstalk.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

/**
 * Silences the lint warning raised by the setJavaScriptEnabled call in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Help extends Activity {

    private AnalyticsSession tracker;
    
    @Override
    public void onResume() {

        super.onResume();
        tracker.open();
    }
    
    @Override
    public void onPause() {

        // Closed before super.onPause, matching the open that follows super.onResume.
        tracker.close();
        super.onPause();
    }
    
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        SmsTalkSettings.logInfo("SMS Talk Help", "Started activity");
        setContentView(R.layout.helpview);
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();
        tracker.tagEvent("START: Help");
        
        WebView myWebView = (WebView) findViewById(R.id.webView1);
        WebSettings websettings = myWebView.getSettings();
        
        // Set browser settings.
        websettings.setSaveFormData(false);
        
        // Enable JavaScript.
        websettings.setJavaScriptEnabled(true);
        
        // Enable Zooming.
        websettings.setSupportZoom(true);
        
        // Load selected file.
        Intent helpIntent = getIntent();
        SmsTalkSettings.logInfo("SMS Talk Help", "Loading File");
        
        try {
      
            String source = "file:///android_asset/" + helpIntent.getExtras().getString("open_file") + ".html";
            myWebView.loadUrl(source);
        } catch (Exception e) {
        	
            // Without a file name the view stays empty.
        }
    }
}
