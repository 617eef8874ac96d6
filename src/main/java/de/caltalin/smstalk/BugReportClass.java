/*
 * Sets up ACRA crash reporting for the whole application, so a crash raises a dialog asking for a
 * comment and the report goes out by mail.
 */
package de.caltalin.smstalk;

import android.app.Application;

import de.caltalin.smstalkdemo.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Reports contain only the five listed fields: the user's comment, app version code, Android
 * version, phone model and stack trace.
 */
@ReportsCrashes(resToastText = R.string.crash_toast_text, mailTo = "crashreports@app-vendor.example", mode = ReportingInteractionMode.DIALOG,
resNotifTickerText = R.string.crash_notif_ticker_text, resNotifTitle = R.string.crash_notif_title, resNotifText = R.string.crash_notif_text, resNotifIcon = android.R.drawable.stat_notify_error,
resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
resDialogTitle = R.string.crash_dialog_title,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogOkToast = R.string.crash_dialog_ok_toast,
customReportContent =
{ ReportField.USER_COMMENT, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.STACK_TRACE })
public class BugReportClass extends Application
{
  @Override
  public void onCreate()
  {
    // The following line triggers the initialization of ACRA
    ACRA.init(this);
    // Because init runs before this call, reporting is already active for the rest of application
    // start-up.
    super.onCreate();
  }
}
