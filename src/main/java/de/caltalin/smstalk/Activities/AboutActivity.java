/*
 * Shows an about screen built from chained items: a version line, a contact mail item, store and
 * social links, a licences item and a privacy page. It also records the screen's use in an
 * analytics session, which is opened in onCreate and again in every onResume and closed in every
 * onPause. The up arrow enabled here, like any other menu item, closes the screen.
 */
package de.caltalin.smstalk.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import about.ui.screen.AboutItem;
import about.ui.screen.AboutScreenBuilder;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalkdemo.R;

import java.io.File;

public class AboutActivity extends AppCompatActivity {

    private AnalyticsSession tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is shown until create() turns this builder into the view passed to
        // setContentView below.
        AboutScreenBuilder aboutPage = new AboutScreenBuilder(this)
                .setRtl(false)
                .setImage(R.drawable.ic_launcher)
                .addItem(new AboutItem().setTitle("Version 3.5.2.1"))
                .addItem(buildContactItem())
                .addPlayStore("com.appvendor.smstalkdemo")
                .addSocialAccount("smsmycarandme")
                .addItem(buildLicencesItem())
                .addWebsite("https://www.app-vendor.example/en/privacypolicy.html", "Privacy Policy")
                .setDescription("Have a safe trip - always!");

        setContentView(aboutPage.create());

        SmsTalkSettings.logInfo("SMS Talk About", "Started activity");

        tracker = new AnalyticsSession(this, SmsTalkSettings.getApiKey());
        tracker.open();
        tracker.tagEvent("START: About");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item just finishes the activity and reports the selection as handled.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with close in onPause, each time the screen is in the foreground counts as
        // a separate session.
        tracker.open();
    }

    @Override
    public void onPause() {
        tracker.close();
        super.onPause();
    }

    AboutItem buildContactItem() {
        AboutItem result = new AboutItem();
        result.setTitle(getString(R.string.l_contact));
        result.setIconDrawable(R.drawable.about_icon_email);
        result.setIconTint(R.color.about_item_icon_color);

        // The mail carries a fixed subject, the support address, and a body from
        // ErrorFormatter.buildReport called with false.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("plain/text");
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "SMS, my Car and Me Request");
        mailIntent.putExtra(Intent.EXTRA_TEXT, ErrorFormatter.buildReport(this, false));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-vendor.example"});

        File info = new File(this.getExternalFilesDir(null) + "/smstalk_log.txt");
        info.exists();
        // The same report text is also logged as a warning each time this item is built, which
        // happens on every onCreate.
        SmsTalkSettings.logWarning("SMS Talk About", ErrorFormatter.buildReport(this, false));


        result.setIntent(mailIntent);
        return result;
    }

    AboutItem buildLicencesItem() {
        AboutItem result = new AboutItem();
        result.setTitle("Open Source Licences");
        result.setIconDrawable(R.drawable.about_icon_copy_right);
        result.setIconTint(R.color.about_item_icon_color);
        result.setIconNightTint(android.R.color.white);
        // The intent targets the OpenSourceLicences activity within this app, and only this item
        // sets a night tint.
        result.setIntent(new Intent(this, OpenSourceLicences.class));
        return result;
    }

}
