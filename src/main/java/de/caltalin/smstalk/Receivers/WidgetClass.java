/*
 * Keeps home-screen widgets in step with the app's active state and turns widget taps into enable
 * or disable requests. onUpdate asks for the current state with a TELLMEABOUTIT broadcast and
 * meanwhile draws every widget as active. onReceive answers that request from the settings, and
 * when an ISACTIVE or ISNOTACTIVE broadcast arrives it redraws all placed instances of this
 * provider. UpdateWidgets picks the image and the tap action together, so an active widget's tap
 * sends the disable action and an inactive one's sends enable. The enable, disable and toggle
 * actions all end in SmsTalkSettings.setPrimaryEnabled.
 */
package de.caltalin.smstalk.Receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.PreferenceStore;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logInfo;

public class WidgetClass extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logInfo("SMS Talk Widget", "Updating Widget");

        // onReceive answers this request with ISACTIVE or ISNOTACTIVE, and those two actions
        // redraw the widgets from the stored state.
        IntentUtils.sendBroadcast(context, "de.caltalin.smstalkdemo.TELLMEABOUTIT");
        logInfo("SMS Talk Widget", "Sending broadcast for getting state");
        // Until that reply is handled, each widget shows the active image, and a tap sends the
        // disable action.
        UpdateWidgets(context, appWidgetManager, appWidgetIds, true);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // At most one of these flags is true, and both are false for any other action; the
        // ISACTIVE flag becomes the active argument for UpdateWidgets.
        Boolean notActive = action.equals("de.caltalin.smstalkdemo.ISNOTACTIVE");
        Boolean active = action.equals("de.caltalin.smstalkdemo.ISACTIVE");


        if (active || notActive) {
            logInfo("SMS Talk Widget", "We have a valid intent");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetClass.class);
            // A state broadcast carries no widget ids, so every placed instance of this provider
            // is looked up here.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            UpdateWidgets(context, appWidgetManager, appWidgetIds, active);
        }

        // Answers the state request with the state the activation setting holds.
        if (action.equals("de.caltalin.smstalkdemo.TELLMEABOUTIT"))
            IntentUtils.sendBroadcast(context, new SmsTalkSettings(context).toggles.notDisabled ? "de.caltalin.smstalkdemo.ISACTIVE" : "de.caltalin.smstalkdemo.ISNOTACTIVE");

        if (action.equals("org.example.smstalkdemo.ENABLE")) {
            // The sound and notification flags used when enabling come from stored preferences,
            // not from the intent.
            PreferenceStore store = new PreferenceStore(context, 0);

            Boolean playSound = store.getBoolean(56);
            Boolean showNotification = store.getBoolean(105);

            SmsTalkSettings.setPrimaryEnabled(context, true, playSound, showNotification);
        }

        // Disabling ignores the stored values and passes false for the sound flag and true for the
        // notification flag.
        if (action.equals("org.example.smstalkdemo.DISABLE"))
            SmsTalkSettings.setPrimaryEnabled(context, false, false, true);

        if (action.equals("de.caltalin.smstalkdemo.TOGGLE")) {
            SmsTalkSettings settings = new SmsTalkSettings(context);

            // The sound plays only when this toggle switches the mode on and
            // statusSound is set.
            Boolean playSound = (!settings.toggles.enabled) && settings.statusSound;

            SmsTalkSettings.setPrimaryEnabled(context, !settings.toggles.enabled, playSound, settings.showStatusIcon);
        }
        // super.onReceive still runs for every action, so the framework's own widget broadcasts,
        // such as the update broadcast, still reach onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Builds fresh RemoteViews for each id, so the image and the tap action always match active.
     * With an empty id array nothing is updated.
     */
    private void UpdateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Boolean active) {
        final int N = appWidgetIds.length;

        logInfo("SMS Talk Widget", "Updating Widget Image");

        for (int i = 0; i < N; i++) {
            logInfo("SMS Talk Widget", "Updating ID " + i);

            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            Intent intent = new Intent(context, WidgetClass.class);

            if (active) {
                views.setImageViewResource(R.id.w_image, R.drawable.w_active);
                intent.setAction("org.example.smstalkdemo.DISABLE");
            } else {
                views.setImageViewResource(R.id.w_image, R.drawable.w_notactive);
                intent.setAction("org.example.smstalkdemo.ENABLE");
            }

            logInfo("SMS Talk Widget", "Setting onClick");
            // Request code 0 with the same target class means instances with the same action share
            // one PendingIntent; FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent PIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            views.setOnClickPendingIntent(R.id.w_image, PIntent);

            logInfo("SMS Talk Widget", "Finally updating");
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }
}
