/*
 * Turns a posted notification from a supported messenger into a sender and message pair and hands
 * it to the TTSQueue service to be read aloud. Each constructor does all the work: it filters the
 * package and runs processNotification. The Bundle-based constructor may then send a reply through
 * ReplySender, using the lastSender, lastSenderAlias and isGroup fields that submitMessage and
 * processMessageWithExtras leave behind. Below API 19 the text comes from the RemoteViews actions,
 * read by reflection (extractNotificationTexts, validateExtractedMessages,
 * processComplexNotification); from API 19 it comes from the extras Bundle (extractTickerText,
 * extractMessageFromBundle). Both paths build a HashMap with the keys sender, message, enum and
 * sometimes sender_alias, which submitMessage checks before starting the queue. Duplicate
 * filtering keeps hashes and times in PreferenceStore under integer keys, so repeats are
 * recognised across instances.
 */
package de.caltalin.smstalk.libs;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.Services.ReadOutMessage;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.util.ContactUtils;
import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.NotificationMuter;
import de.caltalin.smstalk.libs.util.PackageUtils;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.util.VoiceFileUtils;
import de.caltalin.smstalkdemo.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.ANDROID_WIFIMSG;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.FACEBOOK;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.FACEBOOK_CHROME;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.GTALK;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.GVOICE;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.KAKAOTALK;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.TELEGRAM;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.THREEMA;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.VERIZON_MSG;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.VIBER;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.WHATSAPP;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.WHATSAPP_VOICE;
import static de.caltalin.smstalk.libs.TtsPlayer.MessageType.WIRE;

/**
 * One instance handles one notification, entirely inside its constructor. The mutable fields below
 * carry results from the processing step to the reply step of that same constructor call.
 */
@SuppressWarnings("CanBeFinal")
public class NotificationProcessor {

    private final Context context;
    /**
     * Stays null until processNotification loads it, either from ActiveChecker or for calibration;
     * the Bundle constructor creates it itself if it is still null before it reads messageOptions.
     */
    private SmsTalkSettings settings;
    /**
     * Set to true by extractNotificationTexts when isLegacy is set and RootTools.isAccessGiven() returns true,
     * just before the notification's PendingIntent is sent. After that, the WhatsApp handling
     * calls ReadOutMessage.killWhatsApp() and the value is passed on as setRootAvailable;
     * submitMessage sets it back to false for every other message type.
     */
    private boolean rootTriggered = false;
    /**
     * Written by submitMessage only for a message that passed every check, and read by the Bundle
     * constructor to build the ReplySender.
     */
    private String lastSender = null;
    private String lastSenderAlias = null;
    /**
     * Set by processMessageWithExtras for WHATSAPP when the sender part contains " @ "; the Bundle
     * constructor refuses to reply while it is true.
     */
    private boolean isGroup = false;

    //==================
    // Inits
    //==================

    public NotificationProcessor(Context context, String eventPackage, String eventTickerText, RemoteViews eventRemoteViews, PendingIntent eventPendingIntent, boolean withSound, boolean withVibration) {
        // Unlike the Bundle constructor, this one passes the RemoteViews with a null Bundle and
        // ignores the result of processNotification, so no reply is ever attempted from here.
        this.context = context;

        // Events posted by de.caltalin.smstalk or de.caltalin.smstalkdemo only continue when the
        // ticker is exactly "Calibrating...". eventTickerText must be non-null at this point,
        // because isCalibrationText calls equals on it.
        if (eventPackage.equalsIgnoreCase("de.caltalin.smstalk") || eventPackage.equalsIgnoreCase("de.caltalin.smstalkdemo")) {
            /* Handle non-ticker text calibration events. */
            if (isCalibrationText(eventTickerText)) {
                /* Drop through */
            } else {
                return;
            }
        }

        // The whitelist check comes first, so unsupported packages never reach ActiveChecker or
        // the speech setup in processNotification.
        if (isSupportedMessenger(eventPackage)) processNotification(eventPackage, eventTickerText, eventPendingIntent, eventRemoteViews, null, withSound, withVibration);
    }

    /**
     * Bundle-based entry that also gets the StatusBarNotification for replying. Events from the
     * app's own packages always stop here, because calibration is only handled below API 19.
     */
    public NotificationProcessor(Context context, String eventPackage, String eventTickerText, Bundle notificationBundle, PendingIntent eventPendingIntent, boolean withSound, boolean withVibration, StatusBarNotification eventNotification) {
        this.context = context;
        if (eventPackage.equalsIgnoreCase("de.caltalin.smstalk") || eventPackage.equalsIgnoreCase("de.caltalin.smstalkdemo")) {
            return;
        }
        if (isSupportedMessenger(eventPackage)) {
            // wasRead is whatever r the last matching messenger branch left in
            // processNotification; on the non-default paths, true means submitMessage started
            // TTSQueue.
            boolean wasRead = processNotification(eventPackage, eventTickerText, eventPendingIntent, null, notificationBundle, withSound, withVibration);
            if (wasRead) {
                if (settings == null) {
                    settings = new SmsTalkSettings(context);
                }
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Message was read out, let's try to reply if the user wants us to.");

                // Group messages are never answered. The flag is cleared before leaving;
                // lastSender and lastSenderAlias are left unchanged on this return.
                if (isGroup) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems to be a group, we won't reply to that.");
                    isGroup = false;
                    return;
                }

                /* Send a reply for the received message if the reply mode asks for it */
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && (settings.messageOptions.replyMode == 1 || settings.messageOptions.replyMode == 3)) {
                    // A reply is only considered above API 19 and when the reply mode
                    // (messageOptions.replyMode) is 1 or 3. ReplySender gets the
                    // notification together with the sender and alias that submitMessage stored,
                    // and stopTracker() is called whether or not shouldReply() allowed a reply.
                    ReplySender replySender = new ReplySender(eventNotification, settings, lastSender, lastSenderAlias, context);

                    if (replySender.shouldReply()) {
                        replySender.sendReply();
                    }
                    replySender.stopTracker();
                }
                /* Reset values */
                lastSender = null;
                lastSenderAlias = null;
            } else {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Looks like the message was not read out.");
            }
        }
    }

    //==================
    // Processing
    //==================

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String extractTickerText(Bundle notificationBundle) {
        // Rebuilds a ticker-like "<title>: <text>" string from the extras when the notification
        // carried no ticker. EXTRA_TEXT is preferred; failing that, the last entry of
        // EXTRA_TEXT_LINES is used. For example, title "Team" with lines ["hi", "see you"] gives
        // "Team: see you". The result feeds the ticker-only messengers and the fallbacks in
        // processNotification.
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ticker Text = null, getting from Bundle.");

        CharSequence tmpText = null;

        CharSequence eventExtrasText = notificationBundle.getCharSequence(Notification.EXTRA_TEXT);
        /* For InstantMessengers, use the additional CharSequenceArray that contains the
         * latest lines. */
        if (eventExtrasText == null) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Extra Text = null, getting from EXTRA_TEXT_LINES.");
            CharSequence[] eventExtrasTextLines = notificationBundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            /* Get the latest line. */
            if (eventExtrasTextLines != null && eventExtrasTextLines.length > 0) {
                // The last entry is taken as the newest line.
                tmpText = eventExtrasTextLines[eventExtrasTextLines.length - 1];
            }
            /* Else: We're out of methods to get the text. Event is dropped. */
        } else {
            tmpText = eventExtrasText;
        }

        /* If we've found a ticker text, construct the non-extracted ticker text equivalent: */
        /* <InstantMessenger Display Name>: <Ticker Text> */
        if (tmpText == null) {
            /* If we've been unable to find a ticker text in any of the extras fields, be smart
             * and exit */
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Still null, returning null");
            return null;
        } else {
            String eventExtrasTitle = notificationBundle.getString(Notification.EXTRA_TITLE);
            /* Exit early when we haven't found extras title -> we'll lack the prefix. */
            if (eventExtrasTitle == null) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Extra Title = null, returning only Ticker");
                // Without a title the text is returned on its own, so the later "name: text" split
                // only finds a sender if the text itself contains a colon.
                return tmpText + "";
            } else if (eventExtrasTitle.equals("") && tmpText.equals("")) {
                // Only the case where both are empty counts as no text. If just one is empty, it
                // still goes through: title "" and text "hi" give ": hi".
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Name and ticker empty, returning null");
                return null;
            } else {
                /* If we've got both sub-strings, construct the final string with prefix. */
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Returning \"" + eventExtrasTitle + ": " + tmpText + "\"");
                return eventExtrasTitle + ": " + tmpText;
            }
        }
    }

    /**
     * Central dispatcher. It resolves the ticker text, handles calibration, stops unless
     * ActiveChecker reports the app as active, and then tests every messenger branch against
     * eventPackage and its feature flag. Each branch that matches overwrites r with the outcome of
     * validation or submitMessage, so r reflects the last branch that ran. The volume saved by
     * NotificationMuter travels into the TTS bundle, and restoreVolume() runs whenever r ends up
     * false.
     */
    private boolean processNotification(String eventPackage, String eventTickerText, PendingIntent eventPendingIntent, RemoteViews eventRemoteViews, Bundle notificationBundle, boolean withSound, boolean withVibration) {
        boolean r = false;

        handleNotificationEvent(eventPackage, eventTickerText, eventPendingIntent, eventRemoteViews, notificationBundle, withSound, withVibration);

        // Without a ticker, API 19 and above rebuild one from the Bundle. Older versions have no
        // Bundle on this path, because the RemoteViews constructor passes null, so they give up.
        if (eventTickerText == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ticker Text Null, <19");
                return false;
            } else {
                eventTickerText = extractTickerText(notificationBundle);
                if (eventTickerText == null) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ticker Text still null!");
                    return false;
                }
            }
        }

        // Calibration hook: below API 19, the RemoteViews texts of the app's own "Calibrating..."
        // notification are read, and the keys at which the two known calibration lines were found
        // are passed as strings to SmsTalkSettings.setCalibration. The method always returns false
        // here, so nothing is read aloud.
        if (eventPackage.equalsIgnoreCase("de.caltalin.smstalk")) {
            if (eventTickerText.equals("Calibrating...")) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Got the calibration message");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ignoring on API 19+");
                    return false;
                }
                // settings must be loaded before processComplexNotification runs, because that
                // method reads senderIndex and messageIndex even in calibration mode.
                settings = new SmsTalkSettings(context);

                HashMap<String, String> processedCalibration = processComplexNotification(extractNotificationTexts(false, eventPendingIntent, eventRemoteViews), true, TtsPlayer.MessageType.TEST);

                if (processedCalibration == null) {
                    return false;
                }

                SmsTalkSettings.setCalibration(context, processedCalibration.get("sender"), processedCalibration.get("message"));

                return false;
            }
        }

        // Everything below needs an active state; the settings object ActiveChecker loaded then
        // replaces any earlier value.
        ActiveChecker activeChecker = new ActiveChecker(context);
        activeChecker.checkActive();

        if (!activeChecker.isActive()) {
            return false;
        }

        settings = activeChecker.getSettings();
        // open() is called here and close() just before the final return. No branch below returns
        // early, so every path past this point reaches that close() call.
        com.analytics.session.AnalyticsSession speechSession = new com.analytics.session.AnalyticsSession(context, SmsTalkSettings.getApiKey());
        speechSession.open();

        // Built with settings.muteNotifications. Its getSavedVolume() is passed into every
        // submission, and its restoreVolume() is called when nothing was read.
        NotificationMuter notificationMuter = new NotificationMuter(context, settings.muteNotifications, speechSession);

        // WhatsApp Activities
        if ((eventPackage.equalsIgnoreCase("com.whatsapp") || eventPackage.equalsIgnoreCase("com.gbwhatsapp")) && settings.featureFlags.readWhatsapp) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a WHATSAPP message");
            // componentWaOpen is the prefix matched against the top activity. Below Lollipop the
            // ".Conversation" activity name is appended, so only an open conversation screen
            // counts there.
            String componentWaOpen = "com.whatsapp";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                componentWaOpen = componentWaOpen + ".Conversation";
            }

            // With ignoreOpenWhatsApp on, a message that arrives while the messenger is in front and
            // the screen is on is skipped. The volume is restored right away and r stays false.
            if (settings.ignoreOpenWhatsApp && PackageUtils.getTopActivity(context).startsWith(componentWaOpen) && ErrorFormatter.isScreenOn(context)) {
                notificationMuter.restoreVolume();
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "WA is open, disregarding message");
            } else {
                // legacy (below API 16) also lets extractNotificationTexts send the PendingIntent;
                // oldVersion (below API 19) selects the RemoteViews path instead of the Bundle.
                boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
                boolean oldVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
                // The preset true is always replaced: from API 19 by submitMessage, and below it
                // by one of the three switch cases, which cover every ValidationResult.
                r = true;
                HashMap<Integer, String> preProcessedHashMap = null;

                if (oldVersion) {
                    preProcessedHashMap = extractNotificationTexts(legacy, eventPendingIntent, eventRemoteViews);
                } else {
                    r = submitMessage(settings, extractMessageFromBundle(notificationBundle, eventTickerText, WHATSAPP), notificationMuter.getSavedVolume(), notificationBundle);
                }

                if (oldVersion) {
                    // validateExtractedMessages already calls processComplexNotification and
                    // stores the new hash, so VALID builds the same map a second time for
                    // submission. Below API 19 submitMessage skips its own duplicate check, so the
                    // hash stored during validation is the only one.
                    switch (validateExtractedMessages(preProcessedHashMap, WHATSAPP)) {
                        case VALID:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OH YEAH it is valid!");
                            r = submitMessage(settings, processComplexNotification(preProcessedHashMap, false, WHATSAPP), notificationMuter.getSavedVolume(), notificationBundle);
                            break;
                        case NULLPOINTER:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Damn Nullpointer");
                            /* Handled like a duplicate from here on. */
                        case DUPLICATE:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Just a Duplicate");
                            // When rootTriggered is set, the thread waits 500 ms and calls
                            // ReadOutMessage.killWhatsApp() even though nothing is read; r is then
                            // false, so the volume is restored at the end.
                            if (rootTriggered) {
                                android.os.SystemClock.sleep(500);
                                ReadOutMessage.killWhatsApp();
                            }
                            r = false;
                            break;
                    }
                }
            }
        }

        // Wire Activities
        if (eventPackage.equalsIgnoreCase("com.wire") && settings.featureFlags.readWire) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a WIRE message");
            // Below API 19, the RemoteViews texts here are validated and parsed with the
            // FACEBOOK_CHROME type, so the hash is stored under that type's key and the map is
            // tagged FACEBOOK_CHROME.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                HashMap<Integer, String> preProcessedHashMap = extractNotificationTexts(false, eventPendingIntent, eventRemoteViews);

                switch (validateExtractedMessages(preProcessedHashMap, FACEBOOK_CHROME)) {
                    case VALID:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OH YEAH it is valid!");
                        r = submitMessage(settings, processComplexNotification(preProcessedHashMap, false, FACEBOOK_CHROME), notificationMuter.getSavedVolume(), notificationBundle);
                        break;
                    case NULLPOINTER:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Damn Nullpointer");
                        r = false;
                        break;
                    case DUPLICATE:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Just a Duplicate");
                        r = false;
                        break;
                    default:
                        r = true;
                        break;
                }
            } else {
                // From API 19 the Bundle is parsed with the WIRE type: extractMessageFromBundle
                // rebuilds "<title>: <text>", and processMessageWithExtras splits it at the colon.
                r = submitMessage(settings, extractMessageFromBundle(notificationBundle, eventTickerText, WIRE), notificationMuter.getSavedVolume(), notificationBundle);
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Was activated: " + r);
            }

            // DEBUG
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "TEST: " + r);
        }

        // Chrome / Facebook
        if (eventPackage.equalsIgnoreCase("com.android.chrome") && settings.featureFlags.readFacebook) {
            // Chrome notifications count as FACEBOOK_CHROME under the facebook flag, with the same
            // split between the RemoteViews path below API 19 and the Bundle path above it.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a FACEBOOK CHROME message");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                HashMap<Integer, String> preProcessedHashMap = extractNotificationTexts(false, eventPendingIntent, eventRemoteViews);

                switch (validateExtractedMessages(preProcessedHashMap, FACEBOOK_CHROME)) {
                    case VALID:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OH YEAH it is valid!");
                        r = submitMessage(settings, processComplexNotification(preProcessedHashMap, false, FACEBOOK_CHROME), notificationMuter.getSavedVolume(), notificationBundle);
                        break;
                    case NULLPOINTER:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Damn Nullpointer");
                        r = false;
                        break;
                    case DUPLICATE:
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Just a Duplicate");
                        r = false;
                        break;
                    default:
                        r = true;
                        break;
                }
            } else {
                r = submitMessage(settings, extractMessageFromBundle(notificationBundle, eventTickerText, FACEBOOK_CHROME), notificationMuter.getSavedVolume(), notificationBundle);
            }
        }
        if ((eventPackage.equalsIgnoreCase("com.google.android.gsf") || eventPackage.equalsIgnoreCase("com.google.android.talk")) && settings.featureFlags.readGtalk && !isDuplicateMessage(eventTickerText, context)) {
            // isDuplicateMessage sits last in the condition, so it only runs, and only writes its
            // preference keys, when the package and the flag already match. A repeat of the same
            // text within 5 seconds skips the branch entirely.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a GTALK message");
            r = submitMessage(settings, processMessage(eventTickerText, GTALK), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.facebook.orca") && settings.featureFlags.readFacebook) {
            // FACEBOOK, KAKAOTALK, VIBER and GVOICE have no time-based check here. Of these, only
            // GVOICE has a key in isNotDuplicate, which submitMessage consults from API 19.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a FACEBOOK message");
            r = submitMessage(settings, processMessage(eventTickerText, FACEBOOK), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.verizon.messaging.vzmsgs") && settings.featureFlags.readSms && !isDuplicateMessage(eventTickerText, context)) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a VERIZON message");
            r = submitMessage(settings, processMessage(eventTickerText, VERIZON_MSG), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.google.android.apps.messaging") && settings.featureFlags.readSms && !isDuplicateMessage(eventTickerText, context)) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a ANDROID WIFI message");
            r = submitMessage(settings, processMessage(eventTickerText, ANDROID_WIFIMSG), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.kakao.talk") && settings.featureFlags.readKakao) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a Kakaotalk message (someone is actually using that?)");
            r = submitMessage(settings, processMessage(eventTickerText, KAKAOTALK), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.viber.voip") && settings.featureFlags.readViber) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a VIBER message");
            r = submitMessage(settings, processMessage(eventTickerText, VIBER), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if (eventPackage.equalsIgnoreCase("com.google.android.apps.googlevoice") && settings.featureFlags.readGvoice) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a GVOICE message");
            r = submitMessage(settings, processMessage(eventTickerText, GVOICE), notificationMuter.getSavedVolume(), notificationBundle);
        }
        if ((eventPackage.equalsIgnoreCase("ch.threema.app") || eventPackage.equalsIgnoreCase("ch.threema.app.work")) && settings.featureFlags.readThreema) {
            // A ticker containing "...." is treated as shortened. Below API 19 the RemoteViews
            // texts replace it; from API 19 the Bundle does.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a THREEMA message");

            /* A shortened ticker text can't be used, read the notification content instead. */
            if (!eventTickerText.contains("....")) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We can use the ticker");
                r = submitMessage(settings, processMessage(eventTickerText, THREEMA), notificationMuter.getSavedVolume(), notificationBundle);
            } else {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We cannot use the ticker");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    HashMap<Integer, String> preProcessedHashMap = extractNotificationTexts(false, eventPendingIntent, eventRemoteViews);

                    switch (validateExtractedMessages(preProcessedHashMap, THREEMA)) {
                        case VALID:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OH YEAH it is valid!");

                            HashMap<String, String> processedExtract = processComplexNotification(preProcessedHashMap, false, THREEMA);
                            if (processedExtract == null) {
                                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "processedExtract is null, this shouldn't happen oO");
                                r = false;
                                break;
                            }

                            /* Use the ticker text sender name in this case due to
                             * the possibly overridden Sender name. */
                            String senderName = (eventTickerText + ":").split(":")[0];
                            // The sender is the ticker text up to its first colon; the appended
                            // ":" ensures split yields the whole ticker when it has no colon. For
                            // example, "Team: hi" gives "Team". This replaces the sender chosen by
                            // processComplexNotification.
                            processedExtract.put("sender", senderName);
                            r = submitMessage(settings, processedExtract, notificationMuter.getSavedVolume(), notificationBundle);
                            break;
                        case NULLPOINTER:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Damn Nullpointer");
                            // Unlike WhatsApp, a failed extraction falls back to parsing the
                            // ticker text, shortened or not.
                            r = submitMessage(settings, processMessage(eventTickerText, THREEMA), notificationMuter.getSavedVolume(), notificationBundle);
                            break;
                        case DUPLICATE:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Just a Duplicate");
                            r = false;
                            break;
                        default:
                            r = true;
                            break;
                    }
                } else {
                    r = submitMessage(settings, extractMessageFromBundle(notificationBundle, eventTickerText, THREEMA), notificationMuter.getSavedVolume(), notificationBundle);
                }
            }
        }
        if (isTelegramPackage(eventPackage) && settings.featureFlags.readTelegram) {
            // Telegram tests for three dots, not four, and the ticker is only used below API 19.
            // From API 19 the Bundle is always read, whatever the ticker holds.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems like a TELEGRAM message");

            /* The ticker text is only used below API 19 and when it isn't shortened. */
            if (!eventTickerText.contains("...") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We can use the ticker");
                r = submitMessage(settings, processMessage(eventTickerText, TELEGRAM), notificationMuter.getSavedVolume(), notificationBundle);
            } else {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We cannot use the ticker");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    HashMap<Integer, String> preProcessedHashMap = extractNotificationTexts(false, eventPendingIntent, eventRemoteViews);
                    switch (validateExtractedMessages(preProcessedHashMap, TELEGRAM)) {
                        case VALID:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OH YEAH it is valid!");
                            HashMap<String, String> processedHashMap = processComplexNotification(preProcessedHashMap, false, TELEGRAM);
                            String senderName = (eventTickerText + ":").split(":")[0];
                            processedHashMap.put("sender", senderName);
                            r = submitMessage(settings, processedHashMap, notificationMuter.getSavedVolume(), notificationBundle);
                            break;
                        case NULLPOINTER:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Damn Nullpointer");
                            r = submitMessage(settings, processMessage(eventTickerText, TELEGRAM), notificationMuter.getSavedVolume(), notificationBundle);
                            break;
                        case DUPLICATE:
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Just a Duplicate");
                            r = false;
                            break;
                        default:
                            r = true;
                            break;
                    }
                } else {
                    r = submitMessage(settings, extractMessageFromBundle(notificationBundle, eventTickerText, TELEGRAM), notificationMuter.getSavedVolume(), notificationBundle);
                }
            }
        }

        // The volume is only restored when nothing was read. On success, the saved volume instead
        // travels to TTSQueue through setLastVolume.
        if (!r) {
            notificationMuter.restoreVolume();
        }

        speechSession.close();
        return r;
    }

    /**
     * Package whitelist used by both constructors. The event package is lower-cased before the
     * lookup, so every entry must stay lower-case. For example, "com.WhatsApp" matches
     * "com.whatsapp".
     */
    public static boolean isSupportedMessenger(String eventPackage) {
        String[] supported = new String[]{
                "com.whatsapp",
                "com.gbwhatsapp",
                "com.kakao.talk",
                "com.google.android.gsf",
                "com.google.android.talk",
                "com.facebook.orca",
                "com.android.chrome",
                "com.google.android.apps.googlevoice",
                "ch.threema.app",
                "ch.threema.app.work",
                "org.telegram.messenger",
                "org.thunderdog.challegram",
                "org.telegram.android.beta",
                "org.telegram.android",
                "com.verizon.messaging.vzmsgs",
                "com.google.android.apps.messaging",
                "com.viber.voip",
                "de.caltalin.smstalk",
                "com.wire"
        };

        boolean found = Arrays.asList(supported).contains(eventPackage.toLowerCase());

        if (found) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", eventPackage + " is supported, continue...");
        } else {
            SmsTalkSettings.logWarning("SMS Talk InstantMessengerProcessing", eventPackage + " is not supported, stopping...");
        }

        return found;
    }

    private String stripBulletSuffix(String text) {
        Charset unicodeCharset = Charset.forName("UTF-8");
        text.getBytes(unicodeCharset);

        /* Cut the text off at the bullet (\u2022), if there is one. */
        if (text.contains("\u2022")) {
            return text.substring(0, text.indexOf("\u2022"));
        } else {
            return text;
        }
    }

    /**
     * Needs a non-null ticker; the match is exact and case-sensitive.
     */
    private boolean isCalibrationText(String eventTickerText) {
        return eventTickerText.equals("Calibrating...");
    }

    /**
     * Time-based duplicate filter for the ticker-only messengers. The message part of "<sender>:
     * <message>" is trimmed, hashed with ErrorFormatter.hash together with a constant suffix, and
     * compared with the hash under key 100, but only if key 101 holds a time less than 5000 ms
     * ago. A non-duplicate overwrites both keys. A duplicate leaves them as they are, so the
     * 5-second window counts from the first copy.
     */
    private boolean isDuplicateMessage(String eventTickerText, Context context) {
        String[] tickerParts = (eventTickerText + ":").split(":");
        // More than one part means the ticker had a colon followed by more text: "a:b" gives two
        // parts, while "ab:" gives one and counts as never duplicate.
        if (tickerParts.length > 1) {
            String senderName = tickerParts[0];
            int tickerSenderLength = (senderName + ":").length();
            // Skips the sender, the colon and one more character, normally the space after the
            // colon. For "Team: hi", "Team:" has length 5, and substring(6) gives "hi".
            String eventMessage = eventTickerText.substring(tickerSenderLength + 1);
            PreferenceStore ps = new PreferenceStore(context, 4);
            /* 101: time of the last message, 100: hash of the last message */
            if (System.currentTimeMillis() - ps.getLong(101) < 5000) {
                if (ErrorFormatter.hash(eventMessage.trim() + "#randomsalt#REPLACE_WITH_SALT").equals(ps.getString(100))) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Received same message within 5 seconds");
                    return true;
                }
            }
            ps.put(101, System.currentTimeMillis());
            ps.put(100, ErrorFormatter.hash(eventMessage.trim() + "#randomsalt#REPLACE_WITH_SALT"));
            return false;
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against the four Telegram client packages.
     */
    private boolean isTelegramPackage(String eventPackage) {
        String[] telegramPackages = new String[]{
                "org.telegram.messenger",
                "org.telegram.android",
                /* Telegram X */
                "org.thunderdog.challegram",
                "org.telegram.android.beta",
        };

        return Arrays.asList(telegramPackages).contains(eventPackage);
    }

    /**
     * Picks the extras field that holds the newest message and hands it to processMessage or
     * processMessageWithExtras. With more than one EXTRA_TEXT_LINES entry, the last line is used,
     * except for Telegram, which uses the first. Otherwise EXTRA_TEXT is used, with the ticker as
     * the last resort. Returns null for WhatsApp multi-message summaries and for Telegram texts
     * that look like several messages; submitMessage turns null into false.
     */
    private HashMap<String, String> extractMessageFromBundle(Bundle notificationBundle, String eventTickerText, TtsPlayer.MessageType messageType) {
        HashMap<String, String> processedHashMap;

        /* Conditionals for a more concise code. */
        boolean isWire = messageType.equals(WIRE);
        boolean isWhatsApp = messageType.equals(WHATSAPP);
        boolean isTelegram = messageType.equals(TELEGRAM);

        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Reading Extras!");
        CharSequence[] eventExtrasTextLines = notificationBundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        CharSequence eventExtrasText = notificationBundle.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence eventExtrasTitle = notificationBundle.getCharSequence(Notification.EXTRA_TITLE);
        /* Use the text lines when there is more than one of them. */
        if (eventExtrasTextLines != null && eventExtrasTextLines.length > 1) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Lines object is populated");

            if (isWire && eventExtrasTitle != null) {
                // The Wire title, cut at the bullet, becomes the sender in a rebuilt "<title>:
                // <last line>" string that processMessage splits at the colon.
                processedHashMap = processMessage(stripBulletSuffix(eventExtrasTitle.toString()) + ": " + eventExtrasTextLines[eventExtrasTextLines.length - 1].toString(), WIRE);
            } else {
                if (!isTelegram) {
                    // The title and EXTRA_PEOPLE go along as hints, so processMessageWithExtras
                    // can confirm or replace the sender found in the text.
                    processedHashMap = processMessageWithExtras("" + eventExtrasTextLines[eventExtrasTextLines.length - 1], messageType, notificationBundle.getString(Notification.EXTRA_TITLE), notificationBundle.getStringArray(Notification.EXTRA_PEOPLE));
                } else {
                    processedHashMap = processMessageWithExtras("" + eventExtrasTextLines[0], messageType, notificationBundle.getString(Notification.EXTRA_TITLE), notificationBundle.getStringArray(Notification.EXTRA_PEOPLE));
                }

            }
        } else if (isWhatsApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSingleWhatsAppMessage(notificationBundle)) {
            // Only from API 19: WhatsApp with no text lines, and a summary that does not mark a
            // single message, is dropped instead of reading EXTRA_TEXT.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Lines object is empty for multiple messages, ignoring this WA message");
            return null;
        } else {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Lines object is empty, trying Text Element");

            if (hasText(eventExtrasText, messageType)) {
                if (isWire && eventExtrasTitle != null) {
                    /* Re-simulate the old ticker text: <Name>: <Message> */
                    processedHashMap = processMessage(stripBulletSuffix(eventExtrasTitle.toString()) + ": " + eventExtrasText.toString(), WIRE);
                } else if (messageType.equals(TELEGRAM) && !isSingleTelegramMessage(eventExtrasText)) {
                    return null;
                } else {
                    processedHashMap = processMessageWithExtras("" + eventExtrasText, messageType, notificationBundle.getString(Notification.EXTRA_TITLE), notificationBundle.getStringArray(Notification.EXTRA_PEOPLE));
                }
            } else {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Text Element invalid, falling back to TickerText.");
                // The ticker is non-null here, because processNotification resolved it before
                // dispatching.
                processedHashMap = processMessage(eventTickerText, messageType);
            }
        }
        return processedHashMap;
    }

    /* Checks the summary text to find out whether the notification holds a single WhatsApp message. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isSingleWhatsAppMessage(Bundle eventBundle) {
        // Accepts a summary that starts with "1 ", or that contains "1 " at index 0 to 3. For
        // example, "ab 1 new" has it at index 3 and gives true; "New 1 msg" has it at index 4 and
        // gives false; "12 messages" does not contain "1 " and gives false. A missing summary
        // counts as not single.
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Checking if only WA message...");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        } else {
            CharSequence eventSubtext = eventBundle.getCharSequence("android.summaryText");
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Got summary: " + eventSubtext);

            if (eventSubtext == null) {
                return false;
            } else {
                String summary = eventSubtext.toString();
                String startMarker = "1 ";

                /* This check accepts Summary texts like: 'No. of messages snippet' */
                if (summary.startsWith(startMarker)) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Summary starts with startmarker!");
                    return true;
                }

                /* This check accepts Summary texts like: 'smth No. of messages snippet' */
                if (!summary.contains(startMarker)) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Summary does not contain startmarker!");
                    return false;
                } else {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Index of start marker: " + summary.indexOf(startMarker));
                    /* Final check whether start marker is within the first four
                     * characters. */
                    if (summary.indexOf(startMarker) < 4) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Index of start marker acceptable. Returning true");
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Splits the text into lines. With more than two lines, it counts the blank ones and reports
     * several messages when the count equals (lines - 1) / 2 in integer division, which is
     * messages separated by single blank lines. For example, "a\n\nb" has 3 lines and 1 blank, and
     * (3 - 1) / 2 = 1, so it returns false; "a\nb" has only 2 lines and returns true. Trailing
     * newlines produce no lines, because split drops trailing empty strings.
     */
    private boolean isSingleTelegramMessage(CharSequence eventText) {
        String eventTextString = "" + eventText;
        String[] result = eventTextString.split("\\r?\\n");
        if (result.length > 2) {
            int blankLinesFound = 0;

            for (int i = 0; i < result.length; i++) {
                if (result[i].trim().isEmpty()) {
                    blankLinesFound++;
                }
            }

            if (blankLinesFound == ((result.length - 1) / 2)) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Detected multiple Telegram messages, aborting");
                return false;
            }
        }
        return true;
    }

    /**
     * True only for non-null text with at least one non-whitespace character.
     */
    private boolean hasText(CharSequence eventText, TtsPlayer.MessageType messageType) {
        if (eventText == null) {
            return false;
        }
        return !("" + eventText).trim().isEmpty();
    }

    /**
     * Walks the EXTRA_PEOPLE entries and returns the first contact name it can resolve. A "tel:"
     * entry needs a valid number, and only counts when ContactUtils returns something other than
     * the number itself. A contact lookup URI is resolved directly. Returns null when no entry
     * resolves, for example a "tel:" number without a saved contact.
     */
    private String extractContactName(String[] peopleNamesInfo) {
        if (peopleNamesInfo != null) {
            for (String aPeopleNameInfo : peopleNamesInfo) {
                /* normal case */
                if (aPeopleNameInfo.startsWith("tel:")) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Nice, we got a number");

                    // substring(4) drops the "tel:" scheme, so "tel:+123" becomes "+123".
                    String phoneNumber = aPeopleNameInfo.substring(4);
                    if (ErrorFormatter.isPhoneNumber(phoneNumber)) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "And it's even valid!");
                        String displayName = ContactUtils.getDisplayNameOrNumber(phoneNumber, context);
                        if (!displayName.equals(phoneNumber)) {
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found the contact name, using this one now");
                            return displayName;
                        }
                    }
                }

                if (aPeopleNameInfo.startsWith("content://com.android.contacts/contacts/lookup/")) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Looks like we got a contact URI");
                    Uri uri = null;

                    try {
                        uri = Uri.parse(aPeopleNameInfo);
                    } catch (NullPointerException e) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Looks like that wasn't an URI after all");
                    }

                    if (uri != null) {
                        String displayName = ContactUtils.getDisplayNameByUri(uri, context);
                        if (displayName != null) {
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found the contact, got the name. That was easy.");
                            return displayName;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Ticker-only form: with no title and no people, a "name: text" split can only be confirmed by
     * the name being a known contact number; otherwise the fallback rules decide.
     */
    private HashMap<String, String> processMessage(String message, TtsPlayer.MessageType messageType) {
        return processMessageWithExtras(message, messageType, null, null);
    }

    /**
     * Splits a raw text into sender and message using three hints: a contact name from peopleInfo,
     * the extras title, and a "<name>: <text>" split of the message itself. The split is trusted
     * when its name part contains the contact name or the title, or is itself a contact number.
     * Otherwise the sender comes from the contact, the title, the messenger name or, as a last
     * resort, the split anyway. Every supported type gets "enum" set to its constant name.
     */
    private HashMap<String, String> processMessageWithExtras(String message, TtsPlayer.MessageType messageType, String extrasTitle, String[] peopleInfo) {
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Processing now!");
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Got message: " + message);
        if (extrasTitle != null) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Got extraTitle: " + extrasTitle);
            // A title equal to messageType.getLabel() names the messenger rather than a sender, so
            // it is ignored.
            if (extrasTitle.equalsIgnoreCase(messageType.getLabel())) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Na extraTitle is the name of messenger, let's ignore that one.");
                extrasTitle = null;
            }
        }
        String senderName = null;

        if (peopleInfo != null) {
            senderName = extractContactName(peopleInfo);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found sender contact: " + senderName);
        }

        switch (messageType) {
            case WHATSAPP:
            case FACEBOOK:
            case VIBER:
            case GVOICE:
            case FACEBOOK_CHROME:
            case VERIZON_MSG:
            case ANDROID_WIFIMSG:
            case THREEMA:
            case TELEGRAM:
            case GTALK: {
                boolean isWhatsApp = messageType.equals(WHATSAPP);
                HashMap<String, String> processed = new HashMap<>();
                // Holds [name part, text, "true"/"false" group flag], or null when the message has
                // no colon or ends right after its first colon.
                String[] crudeNotification = splitCrudeNotification(message, isWhatsApp);
                boolean validated = false;
                if (crudeNotification != null) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We might have a crude notification, confirming by checking sender string");
                    if (senderName != null && crudeNotification[0].contains(senderName)) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Name was found in text");
                        validated = true;
                    }
                    if (!validated && extrasTitle != null && crudeNotification[0].contains(extrasTitle)) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Extra Title was found in text");
                        validated = true;
                    }

                    // The trimmed name part is also looked up as a phone number; a match confirms
                    // the split even without a title or a resolved contact.
                    String parsedName = crudeNotification[0].trim();
                    String contactId = ContactUtils.getContactIdByNumber(context, parsedName);
                    if (contactId != null) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Parsed name was found as a contact!");
                        validated = true;
                    }
                }

                if (validated) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "It was indeed a crude notification");
                    // With a confirmed split and a resolved contact, the contact name becomes the
                    // sender and the raw name part is kept as sender_alias, which reaches
                    // ReplySender through lastSenderAlias.
                    processed.put("message", crudeNotification[1]);
                    if (senderName != null) {
                        processed.put("sender", senderName);
                        processed.put("sender_alias", crudeNotification[0]);
                    } else {
                        processed.put("sender", crudeNotification[0]);
                    }
                    if (messageType == WHATSAPP) {
                        // Takes the flag from splitCrudeNotification, which is "true" only when
                        // the name part contains " @ ".
                        isGroup = Boolean.parseBoolean(crudeNotification[2]);
                    }
                } else {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Could not confirm that it is a crude notification, falling back to peopleInfo, extraTitle or messenger name...");

                    if (senderName != null) {
                        processed.put("sender", senderName);
                        processed.put("message", message);
                        if (isNotBlank(extrasTitle)) {
                            processed.put("sender_alias", extrasTitle);
                        }
                    } else if (isNotBlank(extrasTitle)) {
                        processed.put("sender", extrasTitle);
                        processed.put("message", message);
                        // A WhatsApp title of the form "<member> @ <group>" marks a group: the
                        // part before " @ " becomes the sender, and isGroup blocks the reply. For
                        // example, "member @ Team" gives the sender "member".
                        if (messageType == WHATSAPP && extrasTitle.contains(" @ ")) {
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Seems to be a Group, let's try to find the real sender");
                            isGroup = true;
                            String realSender = extrasTitle.substring(0, extrasTitle.indexOf(" @ "));
                            processed.put("sender", realSender);
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "New sender: " + realSender);
                        }
                    } else if (crudeNotification == null || crudeNotification[0].contains("\ud83c\udfa4")) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "I give up, let's use the Messenger's name instead");
                        // name() yields the constant, such as "VIBER"; three types are then
                        // overwritten with readable names.
                        processed.put("sender", messageType.name());
                        if (messageType == GTALK) {
                            processed.put("sender", "Google Talk");
                        }
                        if (messageType == GVOICE) {
                            processed.put("sender", "Google Voice");
                        }
                        if (messageType == FACEBOOK) {
                            processed.put("sender", "Facebook");
                        }
                        processed.put("message", message);
                    } else {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "At this point is probably better to assume that this is a crude notification, we did not detect a micChar.");
                        // Last resort: the split is used unconfirmed, because it exists and has no
                        // micChar in its name part.
                        processed.put("message", crudeNotification[1]);
                        processed.put("sender", crudeNotification[0]);
                        if (messageType == WHATSAPP) {
                            isGroup = Boolean.parseBoolean(crudeNotification[2]);
                        }
                    }
                }

                /* Remove a trailing " (<count> <word> <word>)" from the Telegram sender. */
                if (messageType.equals(TELEGRAM)) {
                    // Removes a trailing count such as " (3 new messages)" from the Telegram
                    // sender: "Team (3 new messages)" becomes "Team". Every branch above puts a
                    // sender, so value is set here.
                    String value = processed.get("sender");
                    Matcher tm = Pattern.compile(".*( \\(\\d+ (?:[A-z]+) (?:[A-z]+)\\))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                    if (tm.find()) {
                        value = value.replace(tm.group(1), "");
                        processed.put("sender", value);
                    }
                }

                // submitMessage restores the MessageType from this key with valueOf.
                processed.put("enum", messageType.name());
                return processed;
            }
            case WIRE:
            case KAKAOTALK: {
                // Plain "<sender>: <message>" split at the first colon. KAKAOTALK also drops the
                // last character of the sender part. The message skips the colon and one more
                // character. For example, KAKAOTALK "Team : hi" gives "Team" and "hi", and WIRE
                // "Team: hi" gives "Team" and "hi". Without a colon, getLabel() becomes the
                // sender.
                HashMap<String, String> processed = new HashMap<>();
                String senderFields = (message + ":").split(":")[0];
                if ((message + ":").split(":").length > 1) {
                    if (messageType.equals(KAKAOTALK)) {
                        processed.put("sender", senderFields.substring(0, senderFields.length() - 1));
                    } else {
                        processed.put("sender", senderFields.substring(0, senderFields.length()));
                    }
                    processed.put("message", message.substring(((senderFields + ":").length()) + 1));
                } else {
                    processed.put("sender", messageType.getLabel());
                    processed.put("message", message);
                }
                processed.put("enum", messageType.name());
                return processed;
            }
            default:
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ouch, could not process message!");
                return null;
        }
    }

    /**
     * Splits "<name>: <text>" at the first colon; the text starts two characters after the name,
     * skipping ": ". Later colons stay in the text, so "Team: at 10:30" gives "Team" and "at
     * 10:30". The third slot is "true" only for WhatsApp names that contain " @ ".
     */
    private String[] splitCrudeNotification(String message, boolean whatsapp) {
        if (!message.contains(":")) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Not a crude notification");
            return null;
        }
        String[] processed = new String[3];
        String[] passedTicker = message.split(":");
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We might have a crude notification");
        String senderFields = passedTicker[0];
        processed[2] = "false";

        if (whatsapp && senderFields.contains(" @ ")) {
            processed[2] = "true";
        }

        // If the first colon is the last character, the offset runs past the end: "Team:" has
        // length 5 but the text would start at 6, so substring throws and null is returned.
        try {
            String messageText = message.substring(((senderFields + ":").length() + 1));
            processed[0] = senderFields;
            processed[1] = messageText;

            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found name: " + processed[0]);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found message: " + processed[1]);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Might be groupmessage: " + processed[2]);
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
        return processed;
    }

    private boolean isNotBlank(String s) {
        return s != null && !(s.trim().isEmpty());
    }

    /**
     * From API 21, text that starts with the micChar and ends with ")" counts as a voice message;
     * submitMessage then tries to play the newest voice file instead of reading the text.
     */
    private boolean isWhatsAppVoiceMessage(String text) {
        boolean isLP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (isLP && text.startsWith("\ud83c\udfa4") && text.endsWith(")")) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Detected WA Voice message!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Final gate before speech. It restores the MessageType from "enum", swaps a voice message for
     * its file, and filters duplicates (from API 19), blacklisted senders, empty text and the
     * auto-reply text. It then records lastSender and lastSenderAlias and starts TTSQueue with a
     * MessageBundleBuilder bundle. Returns true only when startService was called.
     */
    private boolean submitMessage(SmsTalkSettings settings, HashMap<String, String> processedHashMap, int lastVolume, Bundle eventBundle) {
        if (processedHashMap == null) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "messageHm is NULL! Aborting...");
            return false;
        }

        TtsPlayer.MessageType messageType;

        // valueOf throws if "enum" is missing or is not a constant name, so every map that reaches
        // this method must set it.
        messageType = TtsPlayer.MessageType.valueOf(processedHashMap.get("enum"));

        String message = processedHashMap.get("message");
        String sender = processedHashMap.get("sender");

        if (isWhatsAppVoiceMessage(message)) {
            // When no file is found, or it cannot be read, the text message stays as it is and
            // keeps its original type.
            String voiceFilePath = VoiceFileUtils.findLatestVoiceFileUri();

            if (voiceFilePath == null || !ErrorFormatter.isReadable(new File(voiceFilePath.replace("file://", "")))) {
                if (voiceFilePath == null) {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Location is NULL, cannot play file.");
                } else {
                    SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Location is unreadable, cannot play file.");
                    UiUtils.showToastById(context, R.string.toast_whatsappvm_unreadable);
                }
            } else {
                // TTSQueue then receives WHATSAPP_VOICE with the file path as the message.
                messageType = WHATSAPP_VOICE;
                message = voiceFilePath;
            }
        }

        // Below API 19 the check is skipped here; the RemoteViews branches already ran it through
        // validateExtractedMessages. From API 19, isNotDuplicate runs here and stores the new hash
        // when it passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || isNotDuplicate(message, sender, messageType)) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Let's submit that bugger!");

            // With rootTriggered, a WhatsApp message also posts notification 587, which launches
            // com.whatsapp. Any other type clears rootTriggered, so it reaches neither
            // setRootAvailable nor the kill step below.
            if (messageType.equals(WHATSAPP) && rootTriggered) {
                UiUtils.showNotificationRes(context, R.string.n_newWhatsApp_title, R.string.n_newWhatsApp, R.string.n_newWhatsApp_title, PackageUtils.getLaunchIntent(context, "com.whatsapp"), 587, false);
            } else {
                rootTriggered = false;
            }

            Intent intent = new Intent(context, TTSQueue.class);

            // message is null when the map had no "message" entry; this exit comes before the
            // blacklist check and the string operations below.
            if (message == null) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "MESSAGE is NULL! Aborting... FFS that shouldn't happen!");
                return false;
            }

            // Check if user is not blacklisted and allowed
            if (!BlacklistActivity.isAllowed(context, sender, message, eventBundle)) {
                // BlacklistActivity decides from the sender, the message and the raw Bundle; the
                // Bundle is null on the RemoteViews path.
                return false;
            }

            // Emojis are removed unless keepEmojis is set, so a message made only of emojis
            // becomes empty and is dropped by the next check.
            if (!settings.keepEmojis) {
                message = TextReplacement.stripEmojis(message);
            }

            if (message.trim().isEmpty()) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Empty message, discarding");
                return false;
            }

            // The comparison is trimmed and ignores case, so an incoming copy of the configured
            // auto-reply text is not read. For example, autoReply "Driving" drops " driving ".
            if (message.toLowerCase().trim().equals(settings.messageOptions.replyText.trim().toLowerCase())) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Message equals Autoreply text, discarding");
                return false;
            }

            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Sender: " + sender + " Message: " + message);

            // Stored only after every check has passed, so the reply step answers the sender that
            // was actually read out.
            lastSender = sender;
            lastSenderAlias = processedHashMap.get("sender_alias");

            // The bundle carries the sender, the text (or file path), the type, and the voice,
            // volume, language and priority options from settings.
            TtsPlayer.MessageBundleBuilder mBuilder = new TtsPlayer.MessageBundleBuilder(sender, message, messageType);
            mBuilder.setAskMode(settings.askMode);
            mBuilder.setLastVolume(lastVolume);
            mBuilder.setDefaultLanguage(settings.localeSettings.ttsLanguage);
            mBuilder.setGuessLanguage(settings.localeSettings.enabled);
            mBuilder.setRecheck(settings.recheckActive);
            mBuilder.setRootAvailable(rootTriggered);
            intent.putExtras(mBuilder.build());
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "STARTING TTSQUEUE");

            // The sleep blocks the calling thread for 500 ms after ReadOutMessage.killWhatsApp().
            if (rootTriggered) {
                ReadOutMessage.killWhatsApp();

                /* Wait half a second before starting the queue. */
                android.os.SystemClock.sleep(500);
            }
            context.startService(intent);
            return true;
        } else {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Oops we got a duplicate");
            return false;
        }
    }

    /* Method may return null in case of exception,
     * evaluate before passing onwards */
    public HashMap<Integer, String> extractNotificationTexts(boolean isLegacy, PendingIntent eventPendingIntent, RemoteViews eventRemoteViews) {
        /* Reading the RemoteViews by reflection is only done below KITKAT. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below API 19 only. Reads the RemoteViews' private mActions list by reflection and
            // collects, in order, every non-empty value whose action "type" field is 9 or 10,
            // under the keys 0, 1, 2 and so on. Returns null on API 19 and above, when mActions is
            // neither list type, when reflection throws, or when no mActions field is found.
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "WARNING! extractNotifications() was called for API >= 19!");
            return null;
        }

        HashMap<Integer, String> contentRawResult = null;

        try {
            // A null RemoteViews throws here and ends in the outer catch with a null result.
            Class remoteViewsClass = eventRemoteViews.getClass();
            /* Helper for global HashMap ---- This one is for storing the temporary values!!! */
            HashMap<Integer, String> foundTexts = new HashMap<>();

            Field[] remoteViewFields = remoteViewsClass.getDeclaredFields();
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Number of fields: " + remoteViewFields.length);
            /* Fall back to the superclass fields if the class itself declares none. */
            if (remoteViewFields.length == 0) {
                remoteViewFields = remoteViewsClass.getSuperclass().getDeclaredFields();
            }

            for (int i = 0; i < remoteViewFields.length; i++) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "OuterField #" + i + ": " + remoteViewFields[i].getName());

                if (remoteViewFields[i].getName().equals("mActions")) {
                    remoteViewFields[i].setAccessible(true);
                    Object actionsObject = remoteViewFields[i].get(eventRemoteViews);
                    ArrayList actionsArrayList;

                    if (actionsObject instanceof ArrayList) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Regular ArrayList");
                        /* It's a normal object and we can cast it. */
                        actionsArrayList = (ArrayList) actionsObject;
                    } else if (actionsObject instanceof CopyOnWriteArrayList) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found CopyOnWriteArrayList");
                        /* It's a CopyOnWriteArrayList, copy it into an ArrayList. */
                        // Copying gives the loop below a plain ArrayList to iterate.
                        actionsArrayList = new ArrayList((CopyOnWriteArrayList) actionsObject);
                    } else {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Neither ArrayList nor CopyOnWriteArrayList! Exiting.");
                        return null;
                    }

                    // foundIndex only counts kept entries, so the keys are dense from 0 to n - 1
                    // even when other actions lie between them; processComplexNotification relies
                    // on this when it picks indices from the map size.
                    int foundIndex = 0;

                    for (Object actionObject : actionsArrayList) {
                        Field[] actionFields = actionObject.getClass().getDeclaredFields();
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "---- Accessing new object ----");

                        // value and type are read from each action object's own declared fields;
                        // an action that lacks either one is skipped.
                        Integer valueType = null;
                        Object iVal = null;

                        /* Make the inner loop to extract the values as well as their types. */
                        for (Field iActionField : actionFields) {
                            iActionField.setAccessible(true);
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "InnerField " + iActionField.getName() + ": " + iActionField.get(actionObject));

                            if (iActionField.getName().equals("value")) {
                                /* Pass the value to iVal: */
                                iVal = iActionField.get(actionObject);
                            } else if (iActionField.getName().equals("type")) {
                                /* We need an int here: */
                                valueType = iActionField.getInt(actionObject);
                            }
                        }
                        /* Only keep non-empty values of type 9 or 10 (text values). */
                        if (valueType != null && iVal != null && (valueType.intValue() == 9 || valueType.intValue() == 10) && !iVal.toString().equals("")) {
                            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Found one! ID: " + foundIndex);
                            foundTexts.put(foundIndex, iVal.toString());
                            foundIndex++;
                        }
                    }
                    /* If root is available, send the notification's pending intent. */

                    try {
                        // With isLegacy set and RootTools.isAccessGiven() true, rootTriggered is set and the
                        // notification's PendingIntent is sent. Any exception here is logged and
                        // ignored, so the texts already extracted are still returned.
                        if (isLegacy && com.talbenia.RootTools.isAccessGiven()) {
                            rootTriggered = true;
                            eventPendingIntent.send();
                        }
                    } catch (Exception e) {
                        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Exception with Roottools. Haha, we don't care anyway.");
                        e.printStackTrace();
                    }
                    contentRawResult = foundTexts;
                    // Only the first field named mActions is read.
                    break;
                }
            }
        } catch (Exception e) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Exception. DAMN. Hopefully the Stacktrace knows what went wrong.");
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", ErrorFormatter.formatException(e));
            e.printStackTrace();
        }
        // The same PendingIntent step is repeated when extraction produced nothing, so a legacy
        // send happens whether or not the texts could be read.
        if (contentRawResult == null) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "So that's where the NPE came from...");

            try {
                if (isLegacy && com.talbenia.RootTools.isAccessGiven()) {
                    rootTriggered = true;
                    eventPendingIntent.send();
                }
            } catch (Exception e) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Exception with Roottools. Haha, we don't care anyway.");
                e.printStackTrace();
            }
        }
        return contentRawResult;
    }

    /**
     * Turns the indexed RemoteViews texts into a sender and a message. The indices start at
     * settings.senderIndex for the sender and settings.messageIndex for the message, fall back to 0
     * and the last key when either is out of range, are overridden for THREEMA and TELEGRAM, are
     * swapped by swapSenderAndName, and from API 16 with more than three entries the message index
     * becomes the highest key. Calibration mode instead records which keys hold the two known
     * lines. Returns null for a null map, fewer than two texts, or a failed calibration.
     */
    private HashMap<String, String> processComplexNotification(HashMap<Integer, String> preProcessedHashMap, boolean isCalibrationEvent, TtsPlayer.MessageType messageType) {
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Processing Complex Notification");

        if (preProcessedHashMap == null) {
            return null;
        }
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Ha, collection is not null!");

        HashMap<String, String> processedHashMap = new HashMap<>();

        // Fewer than two texts cannot supply both fields.
        if (preProcessedHashMap.size() < 2) {
            return null;
        }

        int senderId = settings.senderIndex;
        int messageId = settings.messageIndex;

        /* If we've extracted IDs that aren't within range, fallback to default. */
        if (senderId > preProcessedHashMap.size() - 1 || messageId > preProcessedHashMap.size() - 1) {
            // For example, 3 texts with senderIndex 5 give sender 0 and message 2.
            messageId = preProcessedHashMap.size() - 1;
            senderId = 0;
        }

        /* By overriding senderId and messageId we can control what's used as sender and
         * message. */
        if (messageType.equals(THREEMA)) {
            // With two texts the indices are 0 and 1; with four or more, 0 and 3; with exactly
            // three, only the sender is reset to 0 and the message index chosen above is kept. The
            // same rule follows for TELEGRAM.
            if (preProcessedHashMap.size() == 2) {
                senderId = 0;
                messageId = 1;
            } else if (preProcessedHashMap.size() > 3) {
                senderId = 0;
                messageId = 3;
            } else {
                senderId = 0;
            }
        }

        if (messageType.equals(TELEGRAM)) {
            if (preProcessedHashMap.size() == 2) {
                senderId = 0;
                messageId = 1;
            } else if (preProcessedHashMap.size() > 3) {
                senderId = 0;
                messageId = 3;
            } else {
                senderId = 0;
            }
        }

        /* For calibration, exact text used. Calibration test is now only available for < KITKAT. */
        if (isCalibrationEvent) {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "This is a calibration.");
            boolean calibrationFirstLine = preProcessedHashMap.containsValue("Line 1");
            boolean calibratationTest = preProcessedHashMap.containsValue("This is a test message for calibration");

            if (calibrationFirstLine && calibratationTest) {
                for (Map.Entry<Integer, String> entry : preProcessedHashMap.entrySet()) {
                    if (entry.getValue().equals("This is a test message for calibration")) {
                        processedHashMap.put("sender", "" + entry.getKey());
                    }

                    if (entry.getValue().equals("Line 1")) {
                        processedHashMap.put("message", "" + entry.getKey());
                    }
                }

                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Calibrated.");
            } else {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Calibration FAILED!");
                return null;
            }
        } else {
            // The swap happens before the override below, so with more than three texts the
            // message index is still forced to the last key.
            if (settings.swapSenderAndName) {
                SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "We are exchanging Sender / Name. And it has even more than one entry!");
                int swapped = senderId;
                senderId = messageId;
                messageId = swapped;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !messageType.equals(THREEMA) && !messageType.equals(TELEGRAM)) {
                /* When in doubt, assume that the last extracted item will be the message: */
                if (preProcessedHashMap.size() > 3) {
                    // Because the keys are dense, max is size - 1: five texts give message index
                    // 4.
                    int max = -1;
                    for (Map.Entry<Integer, String> e : preProcessedHashMap.entrySet())
                        if (e.getKey() > max) {
                            max = e.getKey();
                        }
                    messageId = max;
                }
            }

            String senderTmp = preProcessedHashMap.get(senderId);
            String messageTmp = preProcessedHashMap.get(messageId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // When the sender text is "WhatsApp", the message is split again as "<sender>:
                // <message>". For example, "Team: hi" gives "Team" and "hi"; a message without a
                // colon stays as it is.
                if (senderTmp.trim().equalsIgnoreCase("WhatsApp")) {
                    String[] secondaryContentSplit = (messageTmp + ":").split(":");
                    if (secondaryContentSplit.length > 1) {
                        /* The message itself carries "<Sender>: <Message>". */
                        senderTmp = secondaryContentSplit[0];
                        messageTmp = messageTmp.substring(((senderTmp + ":").length()) + 1);
                    }
                }
            }

            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "More than one entry!");
            processedHashMap.put("sender", senderTmp);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Sender: " + senderTmp + "(" + senderId + ")");
            processedHashMap.put("message", messageTmp);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Message: " + messageTmp + "(" + messageId + ")");
            processedHashMap.put("enum", messageType.name());
        }

        return processedHashMap;
    }

    /**
     * Runs processComplexNotification once to get the sender and message for the duplicate check.
     * It returns NULLPOINTER when the input or its result is null, DUPLICATE when the hash matches
     * the one stored for messageType, and VALID otherwise. A VALID result has already stored the
     * new hash, so validating the same notification a second time reports DUPLICATE.
     */
    private ValidationResult validateExtractedMessages(HashMap<Integer, String> preProcessedHashMap, TtsPlayer.MessageType messageType) {
        SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Validating Whatsapp");
        HashMap<String, String> processedHashMap = processComplexNotification(preProcessedHashMap, false, messageType);
        if (preProcessedHashMap == null || processedHashMap == null) {
            /* Abort processing, we passed null for the map. */
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Nope, message or values are null");
            return ValidationResult.NULLPOINTER;
        } else {
            if (isNotDuplicate(processedHashMap.get("message"), processedHashMap.get("sender"), messageType)) {
                return ValidationResult.VALID;
            } else {
                return ValidationResult.DUPLICATE;
            }
        }
    }

    /**
     * The WhatsApp branch handles NULLPOINTER the same way as DUPLICATE, while Threema and
     * Telegram fall back to the ticker on NULLPOINTER.
     */
    enum ValidationResult {
        NULLPOINTER,
        DUPLICATE,
        VALID
    }

    /**
     * Compares ErrorFormatter.hash(message + sender) with the last hash stored for this messenger,
     * and stores the new hash when they differ. Only back-to-back repeats count, so A, B, A are
     * all new, and there is no time limit, unlike isDuplicateMessage. Types without a key, such as
     * FACEBOOK, VIBER or GTALK, are never duplicates.
     */
    private boolean isNotDuplicate(String message, String sender, TtsPlayer.MessageType messageType) {
        String hash = ErrorFormatter.hash(message + sender);
        int messageTypePreferenceStoreKey;
        PreferenceStore preferenceStore = new PreferenceStore(context, 4);

        /* Each messenger keeps the hash of its last message under its own key. */
        switch (messageType) {
            // Each type has its own key in PreferenceStore(context, 4). The keys must not clash
            // with the 100 and 101 used by isDuplicateMessage in the same store.
            case WHATSAPP:
                messageTypePreferenceStoreKey = 78;
                break;
            case GVOICE:
                messageTypePreferenceStoreKey = 107;
                break;
            case FACEBOOK_CHROME:
                messageTypePreferenceStoreKey = 99;
                break;
            case THREEMA:
                messageTypePreferenceStoreKey = 98;
                break;
            case TELEGRAM:
                messageTypePreferenceStoreKey = 102;
                break;
            case WIRE:
                messageTypePreferenceStoreKey = 115;
                break;
            case WHATSAPP_VOICE:
                messageTypePreferenceStoreKey = 113;
                break;
            default:
                return true;
        }
        if (!preferenceStore.getString(messageTypePreferenceStoreKey).equals(hash)) {
            preferenceStore.put(messageTypePreferenceStoreKey, hash);
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "Not a duplicate.");
            return true;
        } else {
            SmsTalkSettings.logInfo("SMS Talk InstantMessengerProcessing", "This is a duplicate.");
            return false;
        }
    }

    private void handleNotificationEvent(String eventPackage, String eventTickerText, PendingIntent eventPendingIntent, RemoteViews eventRemoteViews, Bundle notificationBundle, boolean withSound, boolean withVibration) {

    }
}
