/*
 * Shows an HTML-formatted explanation of the usage-access permission with two buttons. One opens
 * the system usage-access settings and then closes this screen. The other writes false under
 * preference key 96 and closes without opening anything. An analytics session is opened in
 * onCreate and onResume and closed in onPause. htmlToSpanned picks the Html.fromHtml variant that
 * fits the running API level.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalkdemo.R;

public class AppUsageAccessScreen extends Activity {
    private AnalyticsSession tracker;

    @Override
    public void onResume() {
        super.onResume();
        tracker.open();
    }

    @Override
    public void onPause() {
        tracker.close();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmsTalkSettings.logInfo("SMS Talk AppUsageScreen", "Started activity");
        setContentView(R.layout.appusageaccess);
        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();

        Button settings = (Button) findViewById(R.id.appusagesettings);
        Button dontshow = (Button) findViewById(R.id.appusagedontshow);
        TextView descTextView = (TextView) findViewById(R.id.appusagetv);
        descTextView.setText(htmlToSpanned(getString(R.string.l_appusageperm_act)));

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent built with false is tried first. If no activity resolves it, the
                // variant built with true is used, and that one is only null-checked, not
                // resolved.
                Intent intent = PackageUtils.getUsageAccessIntent(false);
                if(!IntentUtils.isIntentResolvable(AppUsageAccessScreen.this, intent)) {
                    intent = PackageUtils.getUsageAccessIntent(true);
                }
                if(intent == null) {
                    Toast.makeText(AppUsageAccessScreen.this, R.string.toast_couldnotopensettings, Toast.LENGTH_LONG).show();
                } else {
                    // CLEAR_TOP together with finish() keeps this screen from staying on the back
                    // stack behind the settings screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore p = new PreferenceStore(AppUsageAccessScreen.this, 0);
                p.put(96, false);
                finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static Spanned htmlToSpanned(String textWithHtml) {
        // From API 24, the single-argument fromHtml is deprecated. FROM_HTML_MODE_LEGACY keeps the
        // older single-argument behaviour, so the text renders the same on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(textWithHtml, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(textWithHtml);
        }
    }
}
