package de.caltalin.smstalk.libs.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.AppUsageAccessScreen;
import de.caltalin.smstalk.Activities.MainActivity;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalkdemo.R;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * Static helpers for notifications, dialogs, toasts, the status service and the app locale.
 */
public class UiUtils {

    /**
     * Displays a notification to the top notification bar
     *
     * @param context
     * @param titleRes      the res-id of the title string
     * @param tickerTextRes the res-id of the ticker text string
     * @param textRes       the res-id of the text string
     * @param intent        the intent that shall be triggered when the notification is clicked
     * @param notificationId an arbitrary integer id
     * @param broadcast true to deliver the intent as a broadcast, false to start an activity
     */
    public static void showNotificationRes(Context context, int titleRes, int tickerTextRes, int textRes, Intent intent, int notificationId, boolean broadcast) {
        String title = context.getString(titleRes);
        String tickerText = context.getString(tickerTextRes);
        String text = context.getString(textRes);
        showNotification(context, title, tickerText, text, intent, notificationId, broadcast, false, false);
    }

    /**
     * Displays a notification to the top notification bar with a string for text
     *
     * @param context
     * @param titleRes      the res-id of the title string
     * @param tickerTextRes the res-id of the ticker text string
     * @param text          the text string
     * @param intent        the intent that shall be triggered when the notification is clicked
     * @param notificationId an arbitrary integer id
     * @param broadcast true to deliver the intent as a broadcast, false to start an activity
     */
    public static void showNotificationMixed(Context context, int titleRes, int tickerTextRes, String text, Intent intent, int notificationId, boolean broadcast) {
        String title = context.getString(titleRes);
        String tickerText = context.getString(tickerTextRes);
        showNotification(context, title, tickerText, text, intent, notificationId, broadcast, false, false);
    }

    /**
     * Displays a non removable notification to the top notification bar
     *
     * @param context
     * @param titleRes      the res-id of the title string
     * @param tickerTextRes the res-id of the ticker text string
     * @param textRes       the res-id of the text string
     * @param intent        the intent that shall be triggered when the notification is clicked
     * @param notificationId an arbitrary integer id
     */
    public static void showPersistentNotification(Context context, int titleRes, int tickerTextRes, int textRes, Intent intent, int notificationId) {
        String title = context.getString(titleRes);
        String tickerText = context.getString(tickerTextRes);
        String text = context.getString(textRes);
        showNotification(context, title, tickerText, text, intent, notificationId, true, true, true);
    }

    /**
     * Creates and displays a notification
     *
     * @param context
     * @param title         the string title of the notification
     * @param tickerText    the string ticker text of the notification
     * @param text          the string text of the notification
     * @param intent        the intent that shall be triggered when the notification is clicked
     * @param notificationId an arbitrary integer id
     * @param broadcast true to deliver the intent as a broadcast, false to start an activity
     * @param timer true for an ongoing notification that opens the intent on top of MainActivity and is not auto cancelled
     * @param highPriority
     */
    public static void showNotification(Context context, String title, String tickerText, String text, Intent intent, int notificationId, boolean broadcast, boolean timer, boolean highPriority) {
        PendingIntent pendingIntent;
        if (broadcast) {
            // The notification id doubles as the request code, so different ids keep separate
            // pending intents. FLAG_CANCEL_CURRENT drops an earlier pending intent with the same
            // id together with its extras.
            pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // For timer notifications the pending intent built here replaces the one chosen above, so
        // 'broadcast' then has no effect on delivery.
        if (timer) {
            TaskStackBuilder pendIntent = TaskStackBuilder.create(context);
            pendIntent.addParentStack(MainActivity.class);
            pendIntent.addNextIntent(intent);
            pendingIntent = pendIntent.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Resources res = context.getResources();

        NotificationCompat.Builder nc = new NotificationCompat.Builder(context);
        nc.setContentIntent(pendingIntent)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(!timer)
                .setContentTitle(tickerText)
                .setContentText(text)
                .setOngoing(timer);
        // highPriority only takes effect on API 21 and later and is ignored below.
        if (highPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nc.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // This step is skipped below API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nc.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        // Posting again with the same id replaces the shown notification instead of adding a
        // second one.
        mNotificationManager.notify(notificationId, nc.build());
    }

    /**
     * Cancels a notification by its id
     *
     * @param context
     * @param notificationId
     */
    public static void cancelNotification(Context context, int notificationId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager manager = (NotificationManager) context.getSystemService(ns);
        // Cancelling an id that is not shown does nothing.
        manager.cancel(notificationId);
    }

    /**
     * Shows a notification if app doesn't have usage access
     *
     * @param context
     * @param settings
     */
    public static void showUsageAccessNotification(Context context, SmsTalkSettings settings) {
        // Only the car-mode and navigation checks need usage access, so without either the
        // reminder is off, whatever the permission state.
        if (!settings.toggles.carMode && !settings.toggles.navigation) {
            return;
        }

        // Only if usage access is missing and the setting is enabled
        if (!PackageUtils.hasUsageStatsPermission(context) && settings.usageAccessReminder) {
            String body = context.getString(R.string.n_no_permission_usageaccess_body) + " " +
                    context.getString(R.string.n_no_permission_usageaccess_click);
            // The fixed id 334422 makes repeated calls replace one reminder instead of stacking
            // them.
            showNotificationMixed(context,
                    R.string.n_no_permission_usageaccess_body,
                    R.string.n_no_permission_usageaccess,
                    body,
                    new Intent(context, AppUsageAccessScreen.class),
                    334422,
                    false);
        }
    }

    /**
     * Shows a default notification of another app
     *
     * @param context
     * @param packageName
     */
    public static void showAppNotification(Context context, String packageName, Object smallIcon) {
        // Get resources
        Resources res = context.getResources();
        PackageManager pm = context.getPackageManager();

        // From Marshmallow on only an Icon is accepted as small icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && smallIcon != null && !(smallIcon instanceof Icon)) {
            // Before API 23 smallIcon is never used. From 23 on, a null smallIcon falls back to
            // the compat builder path below.
            throw new InvalidParameterException("Small icon is invalid object");
        }

        String appName;
        Bitmap bigIcon;
        try {

            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            // Concatenating with "" turns the CharSequence label into a String.
            appName = "" + pm.getApplicationLabel(applicationInfo);
            // drawableToBitmap returns null for a null drawable, which is how a missing logo
            // reaches the icon fallback.
            bigIcon = drawableToBitmap(pm.getApplicationLogo(applicationInfo)); // prefer the logo
            if (bigIcon == null) {
                bigIcon = drawableToBitmap(pm.getApplicationIcon(applicationInfo)); // fall back to the icon
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // For an unknown package the %appname% placeholders are replaced with nothing, and
            // this app's launcher icon is shown.
            appName = "";
            bigIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        }

        // Prepare notification data
        String tickerText = res.getString(R.string.n_newMessageReplySum).replace("%appname%", appName);
        String title = res.getString(R.string.n_newMessageReply).replace("%appname%", appName);

        // This is null for a package with no launch activity or one that is not installed; the
        // notification then has no tap action.
        Intent appIntent = pm.getLaunchIntentForPackage(packageName);

        // With a fixed id, a newer reply notification from any app replaces the previous one.
        int notificationId = 684254;
        PendingIntent pendingIntent = appIntent == null ? null : PendingIntent.getActivity(context, notificationId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Marshmallow special handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && smallIcon != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Use Notification.Builder
                Notification.Builder nc = new Notification.Builder(context);
                // The platform builder is used here because setSmallIcon(Icon) needs API 23.
                nc.setContentIntent(pendingIntent)
                        .setSmallIcon((Icon)smallIcon)
                        .setLargeIcon(bigIcon)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(tickerText)
                        .setOngoing(false);
                Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
                bigStyle.bigText(tickerText);
                nc.setStyle(bigStyle);

                // Put out the build notification
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                mNotificationManager.notify(notificationId, nc.build());
            }

        } else {

            // Traditional handling
            NotificationCompat.Builder nc = new NotificationCompat.Builder(context);
            nc.setContentIntent(pendingIntent)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(bigIcon)
                    .setTicker(tickerText)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(tickerText)
                    .setOngoing(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                nc.setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText));

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
            mNotificationManager.notify(notificationId, nc.build());
        }
    }

    /**
     * Converts a drawable object to a bitmap object
     *
     * @param drawable
     * @return bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Null in, null out. Callers rely on this to trigger their fallbacks.
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The drawable's own bitmap is returned without copying, so it is shared with the
            // drawable.
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without an intrinsic size, such as plain colours, report -1. A 1x1 bitmap
        // stops createBitmap from throwing on zero or negative sizes.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds span the whole canvas, so the drawable is scaled to the bitmap size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows an unique notification for 500ms to test if the notifications appear in the status bar
     *
     * @param context
     */
    public static void showCalibrationNotification(Context context) {

        NotificationCompat.Builder nc = new NotificationCompat.Builder(context);
        Resources res = context.getResources();

        Intent intent = new Intent();

        // Request code 0 and an empty intent. The notification is removed after 500 ms, so it is
        // not meant to be tapped.
        nc.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("This is a test message for calibration")
                .setContentText("No content")
                .setTicker("Calibrating...")
                .setStyle(new NotificationCompat.InboxStyle()
                        .addLine("Line 1")
                        .setBigContentTitle("Line 2"));

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        // Its own fixed id means the cancel below removes only this test notification.
        int number = 223344;
        mNotificationManager.notify(number, nc.build());
        // Blocks the calling thread for 500 ms between posting and cancelling.
        SystemClock.sleep(500);
        mNotificationManager.cancel(number);
    }

    /**
     * Shows a simple alert, used for errors.
     *
     * @param context
     * @param title   Title of the Alert
     * @param message Message of the Alert
     */
    public static void showAlert(Context context, String title, String message) {
        SmsTalkSettings.logInfo("SMS Talk UIUtils", "Building AlertBox " + title);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // The button does nothing extra. A click on it dismisses the dialog.
        builder.setNeutralButton(context.getString(R.string.b_okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        // The context must be able to host a dialog window, such as an Activity.
        builder.show();
    }

    /**
     * Creates a Progress Dialog
     *
     * @param context
     * @param message
     * @return the Progress Dialog
     */
    public static ProgressDialog createProgressDialog(final Context context, String message) {
        ProgressDialog progressDiag = new ProgressDialog(context);
        // Back and outside touches cannot close it, so the caller must dismiss it.
        progressDiag.setCancelable(false);
        progressDiag.setMessage(message);
        return progressDiag;
    }

    /**
     * Shows an toast that the communication status has changed
     *
     * @param context
     * @param active
     */
    public static void showStatusToast(Context context, boolean active, boolean sound,
                                       boolean updateNotification) {
        SmsTalkSettings.logInfo("SMS Talk UIUtils", "Showing toast that status has changed");

        if (active) {
            UiUtils.showToast(context, context.getString(R.string.toast_active));
        } else {
            UiUtils.showToast(context, context.getString(R.string.toast_deactive));
        }

        if (sound) {
            SmsTalkSettings.logInfo("SMS Talk UIUtils", "And we are playing the sound as well");

            // Audio failures are swallowed so a status change never fails because of the sound.
            try {
                AudioUtils.playSoundResource(context, R.raw.nowactive, AudioManager.STREAM_NOTIFICATION);
            } catch (Exception e) { // be safe, don't crash
            }
        }

        if (updateNotification) {
            SmsTalkSettings.logInfo("SMS Talk UIUtils", "And why not processing the notification");
            // Active posts the persistent status notification, inactive removes it.
            if (active) {
                UiUtils.showStatusBarNotification(context);
            } else {
                UiUtils.cancelStatusBarNotification(context);
            }
        }
    }

    /**
     * Creates a toast
     *
     * @param context
     * @param messId
     */
    public static void showToastById(Context context, int messId) {
        showToast(context, context.getString(messId));
    }

    /**
     * Creates a toast
     *
     * @param context
     * @param message
     */
    public static void showToast(final Context context, final String message) {
        // Posted to the main looper so any thread can call this. The toast appears after this
        // method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Start the service and keep it running
     *
     * @param context
     * @param forced
     */
    public static void startStatusService(Context context, boolean forced) {
        // forced skips the running check. Starting a service that already runs only delivers
        // another start command.
        if (forced || !PackageUtils.isServiceRunning(context, StatusService.class.getName())) {
            context.startService(new Intent(context, StatusService.class));
        }
    }

    /**
     * Stop the service
     *
     * @param context
     */
    public static void stopStatusService(Context context) {
        context.stopService(new Intent(context, StatusService.class));
    }

    /**
     * Opens the app settings page
     *
     * @param context Context to use
     * @param show    true to open the settings right away, false to post a notification leading there
     */
    public static void openAppSettings(Context context, boolean show) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);

        if (show) {
            showToast(context, context.getString(R.string.cb_activate_permissions));
            // Removes the reminder that the other branch posts under the same id.
            cancelNotification(context, 5435412);
            context.startActivity(intent);
        } else {
            // broadcast is false, so tapping the notification starts the settings activity.
            showNotification(context, context.getString(R.string.cb_activate_permissions_ti), context.getString(R.string.cb_activate_permissions_ti),
                    context.getString(R.string.cb_activate_permissions_sum), intent, 5435412, false, false, false);
            showToast(context, context.getString(R.string.cb_activate_permissions));
        }
    }

    /**
     * Shows the notification in the statusbar
     *
     * @param context
     */
    public static void showStatusBarNotification(Context context) {
        // cancelStatusBarNotification cancels this notification through the same getNotificationId
        // value.
        showPersistentNotification(context, R.string.l_statusbar_ongoing, R.string.app_name_long, R.string.l_statusbar_ongoing,
                new Intent(context.getApplicationContext(), MainActivity.class), getNotificationId());
    }

    /**
     * Removes the notification
     *
     * @param context
     */
    public static void cancelStatusBarNotification(Context context) {
        // This removes the status notification and shows nothing.
        cancelNotification(context, getNotificationId());
    }

    /**
     * Changes the locale of the app
     *
     * @param context
     * @param lang
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String lang) {
        // "unset" keeps the current language.
        if (lang.equals("unset")) {
            return;
        }

        // Only a language code is used. If the default is de_DE and lang is "de", the two locales
        // differ and the locale is applied again.
        Locale locale = new Locale(lang);
        Locale current = Locale.getDefault();

        if (current != null && current.equals(locale)) {
            return;
        }

        // Both helpers set the JVM default locale, which is what the check above compares against.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            applyLocaleLegacy(context, locale);
        } else {
            applyLocaleContext(context, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context applyLocaleContext(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // The given context's resources take the locale too, since the callers drop the returned
        // Context.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context applyLocaleLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Returns the notification display icon
     *
     * @return resource id
     */
    private static int getNotificationIcon() {
        // From Lollipop on a separate icon resource is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.ic_stat_notification_marshmallow;
        else
            return R.drawable.ic_stat_notification;
    }

    /**
     * Returns the id number of the status notification
     *
     * @return arbitrary integer id
     */
    private static int getNotificationId() {
        // A constant, so the status notification can be posted and cancelled from separate calls.
        return 87798764;
    }
}
