/*
 * Decides whether an automatic reply should go out for an incoming message and sends it, either as
 * an SMS to an address or by filling in the text-input reply action of another app's notification.
 * An instance is built for one of the two paths: from an address it keeps an SmsTarget, from a
 * notification it builds a ReplyContainer that searches the notification's actions and wraps a
 * match in a ReplyAction. Callers must run shouldReply before sendReply; shouldReply checks the
 * reply mode, the contacts-only option and a rate limit kept in a PreferenceStore. Each instance
 * opens an analytics session on construction, which stopTracker closes.
 */
package de.caltalin.smstalk.libs;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.analytics.session.AnalyticsSession;

import de.caltalin.smstalk.libs.util.ErrorFormatter;
import de.caltalin.smstalk.libs.util.UiUtils;
import de.caltalin.smstalk.libs.util.ContactUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplySender {

    /**
     * Set by shouldReply whatever its outcome; sendReply refuses to run while it is false.
     */
    private boolean replyChecked = false;
    /**
     * Only the address-based constructor fills this, so it is null on the notification path.
     */
    private SmsTarget smsTarget = null;
    /**
     * Only the notification-based constructor fills this, so it is null on the SMS path.
     */
    private ReplyContainer nonSmsContainer = null;
    private final Context context;
    private final SmsTalkSettings settings;
    /**
     * Fixed at construction and used to pick between the two send paths and the mode rules in
     * shouldReply.
     */
    private final boolean isSmsReply;
    /**
     * Opened by initTracker in both constructors; stopTracker must be called to close it.
     */
    private AnalyticsSession tracker;


    public ReplySender(final StatusBarNotification sbn, final SmsTalkSettings settings, final String contactName, final String senderAlias, final Context context) {
        this.context = context;
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Creating IM Reply container");
        this.settings = settings;
        isSmsReply = false;

        initTracker();
        // The action search runs here, once, against the notification as it is when the sender is
        // built.
        nonSmsContainer = new ReplyContainer(sbn, contactName, senderAlias, context);

    }

    public ReplySender(final String address, final SmsTalkSettings settings, final Context context) {
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Creating SMS Reply container");
        this.context = context;
        this.settings = settings;
        this.isSmsReply = true;

        initTracker();
        // The reply text is read from the settings at construction, so later changes to it do not
        // affect this instance.
        smsTarget = new SmsTarget(address, settings.messageOptions.replyText);
    }

    private void initTracker() {
        tracker = new AnalyticsSession(context, SmsTalkSettings.getApiKey());
        tracker.open();
    }

    public void stopTracker() {
        tracker.close();
    }

    /**
     * Gates are applied in order (mode, contacts only, rate limit), and the first one that fails
     * returns false. The rate-limit gate comes last and also advances the stored counter, so a
     * true result already counts as a sent reply even if sendReply is never called or fails.
     */
    public boolean shouldReply() {
        replyChecked = true;

        int mode = settings.messageOptions.replyMode;
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Mode: " + mode);
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "isSmsReply: " + isSmsReply);
        // Mode 3 allows both paths, mode 2 only SMS and mode 1 only notification replies; any
        // other value blocks replies. For example, mode 2 on the notification path gives true &&
        // true && true, so it returns false.
        if (mode != 3 && !(isSmsReply && mode == 2) && !(!isSmsReply && mode == 1)) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "We don't want to send a reply.");
            return false;
        }
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "User wants us to reply");

        // The contact check applies only to SMS, because only SMS has an address to look up.
        if (settings.messageOptions.replyContactsOnly && isSmsReply && !ContactUtils.isContact(smsTarget.address, context)) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Not a contact");
            return false;
        }
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Autoreply on");

        if (settings.messageOptions.limitReplies && !isUnderReplyLimit(context)) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Limit is reached");
            return false;
        }

        return true;
    }

    /**
     * Uses a fixed window of five minutes that starts at the first reply and does not slide. Key
     * 28 holds the window start and key 29 the count. For example, a first reply after a long gap
     * opens a window with count 1, the next four within five minutes raise it to 5 and are
     * allowed, and a sixth in the same window is refused.
     */
    private boolean isUnderReplyLimit(final Context context) {

        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Checking if Limit is reached");
        final PreferenceStore preferenceStore = new PreferenceStore(context, 5);


        final long currentTime = System.currentTimeMillis();
        final long creationTime = preferenceStore.getLong(28);
        final long time = currentTime - creationTime;

        SmsTalkSettings.logInfo("SMS Talk ReplySender", time + " <- TIME");
        // 5 * 60 * 1000 is 300000 ms. A gap of exactly 300000 ms falls into the else branch and
        // starts a new window.
        if (time < 5 * 60 * 1000 ) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Within 5 minutes");
            final Integer sentSmsCount = preferenceStore.getInteger(29);

            // A refused reply leaves the count unchanged, so the window still ends five minutes
            // after its start.
            if (sentSmsCount >= 5) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Limit reached");
                tracker.tagEvent("EVENT: Autoreply Limit reached");
                return false;
            }

            final Integer howMany = sentSmsCount + 1;
            preferenceStore.putInt(29, howMany);
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Set howMany to " + howMany);
        } else {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "First SMS within 5 minutes");
            // We have a new msg cycle!
            preferenceStore.putLong(28, currentTime);
            preferenceStore.putInt(29, 1);
        }

        return true;
    }

    /**
     * This only checks that shouldReply has run, not that it returned true. Respecting its result
     * is up to the caller.
     */
    public boolean sendReply() {
        if (!replyChecked) {
            throw new IllegalStateException("No check was run yet for sending reply");
        }

        return isSmsReply ? sendSmsReply() : sendNonSmsReply();
    }

    private boolean sendSmsReply() {
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Let's send an SMS!");
        // Sends only when a reply text is set and the address passes the phone-number check in
        // canSend; otherwise it returns false without tagging an event.
        if (smsTarget == null || !smsTarget.canSend()) {
            return false;
        }

        ErrorFormatter.sendSms(smsTarget.address, smsTarget.message);
        tracker.tagEvent("EVENT: Autoreply sent");
        return true;
    }

    private boolean sendNonSmsReply() {
        // Notification replies are attempted only above API level KITKAT. On older levels this
        // returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Let's send a non-SMS reply!");
            if (nonSmsContainer == null || !nonSmsContainer.hasAction()) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Container or extract is null");
                return false;
            }

            SmsTalkSettings.logInfo("SMS Talk ReplySender", "We have a valid container:");
            // The event is tagged before the send, so it is recorded even when action.send returns
            // false.
            tracker.tagEvent("EVENT: NON-SMS Autoreply sent");

            return nonSmsContainer.action.send(context, settings.messageOptions.replyText);
        }

        return false;
    }

    /**
     * Fallback search that reads actions through NotificationCompat.WearableExtender. The matching
     * rules are the same as in findReplyAction.
     */
    private static ReplyAction findWearAction(final StatusBarNotification sbn, final List<String> keywords) {
        final List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(sbn.getNotification()).getActions();
        if (actions == null) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Nope, still null :/");
            return null;
        }

        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Wow, that worked! Continuing...");
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found " + actions.size() + " actions.");
        // The outer loop runs over actions and the inner one over keywords, so the first action,
        // in notification order, whose title matches any keyword wins. Keyword order only decides
        // which keyword matched within that action.
        for (final NotificationCompat.Action action : actions) {
            Icon icon = null;

            if (action != null) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found action: " + action.title.toString());
            }

            // Only actions that take text input can carry a reply, so other actions are skipped
            // before any keyword is tried.
            if (action == null || action.getRemoteInputs() == null) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Remote action was null :/");
                continue;
            }

            for (final String keyword : keywords) {
                // Matching is a case-insensitive substring test on the title, with the keyword
                // trimmed. The keyword "Reply" therefore matches a title such as "Reply all".
                if (action.title.toString().toLowerCase().contains(keyword.toLowerCase().trim())) {
                    SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found keyword " + keyword);
                    if (action.getRemoteInputs() == null) {
                        SmsTalkSettings.logInfo("SMS Talk ReplySender", "No remote Inputs ffs");
                        continue;
                    }

                    SmsTalkSettings.logInfo("SMS Talk ReplySender", "We found everything we needed");
                    // Notification.getSmallIcon exists only from API level M, so on older levels
                    // the icon stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        icon = sbn.getNotification().getSmallIcon();
                    }

                    return new ReplyAction(action, sbn.getPackageName(), icon);
                } else {
                    SmsTalkSettings.logInfo("SMS Talk ReplySender", "Keyword " + keyword + " was not found!");
                }
            }
        }
        return null;
    }

    /**
     * The Wear fallback is tried only when the notification has no native actions array at all. If
     * native actions exist but none match, the result is null without trying Wear.
     */
    public static ReplyAction findReplyAction(final StatusBarNotification sbn, final List<String> keywords, final Context context) {
        if (sbn == null) {
            return null;
        }

        if (keywords == null) {
            return null;
        }

        Notification.Action[] actions = sbn.getNotification().actions;
        if (actions == null) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Actions are null, trying Wear...");
            return findWearAction(sbn, keywords);
        }

        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Native method worked, no need for Wear...");
        SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found " + actions.length + " actions.");
        for (final Notification.Action action : actions) {
            Icon icon = null;

            if (action != null) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found action: " + action.title.toString());
            }

            if (action == null || action.getRemoteInputs() == null) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Remote action was null :/");
                continue;
            }

            for (final String keyword : keywords) {
                if (action.title.toString().toLowerCase().contains(keyword.toLowerCase().trim())) {
                    SmsTalkSettings.logInfo("SMS Talk ReplySender", "Found keyword " + keyword);
                    if (action.getRemoteInputs() == null) {
                        SmsTalkSettings.logInfo("SMS Talk ReplySender", "No remote Inputs ffs");
                        continue;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        icon = sbn.getNotification().getSmallIcon();
                    }

                    return new ReplyAction(action, sbn.getPackageName(), icon);
                } else {
                    SmsTalkSettings.logInfo("SMS Talk ReplySender", "Keyword " + keyword + " was not found!");
                }
            }
        }

        return null;
    }

    /**
     * Holds either a support-library action or a platform action; the constructor chosen sets
     * usesWear and leaves the other field null. send dispatches on that flag.
     */
    public static class ReplyAction {
        private final boolean usesWear;
        public final NotificationCompat.Action wearAction;
        /**
         * Typed as Object so the same field can hold either null or an Icon when the class is
         * loaded on older API levels.
         */
        public final Object icon;
        public final Notification.Action nativeAction;
        public final String packageName;

        public ReplyAction(final NotificationCompat.Action wearAction, final String packageName, final Object icon) {
            usesWear = true;
            this.wearAction = wearAction;
            this.nativeAction = null;
            this.packageName = packageName;
            this.icon = icon;
        }

        public ReplyAction(final Notification.Action nativeAction, final String packageName, final Object icon) {
            usesWear = false;
            this.wearAction = null;
            this.packageName = packageName;
            this.nativeAction = nativeAction;
            this.icon = icon;
        }

        /**
         * Only the first RemoteInput gets the content, but all of the action's inputs are passed
         * to addResultsToIntent together with that bundle. An action with no inputs returns false.
         */
        private boolean sendWear(final Context context, final String content) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Sending the reply-intent now; Cycling through inputs. Using WEAR version");

            final android.support.v4.app.RemoteInput[] remoteInputs = wearAction.getRemoteInputs();
            if (remoteInputs.length <= 0) {
                return false;
            }

            final android.support.v4.app.RemoteInput realInput = remoteInputs[0];
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Got a RemoteInput: " + realInput.getLabel().toString());
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Resultkey: " + realInput.getResultKey());

            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putCharSequence(realInput.getResultKey(), content);
            android.support.v4.app.RemoteInput.addResultsToIntent(wearAction.getRemoteInputs(), intent, bundle);
            try {
                // The fill-in intent carries the results into the action's PendingIntent. Any
                // exception while sending is logged and turned into false, and no notification is
                // shown.
                wearAction.actionIntent.send(context, 0, intent);
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Intent sent.");
            } catch (final Exception e) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Well that didn't work out...");
                SmsTalkSettings.logInfo("SMS Talk ReplySender", ErrorFormatter.formatException(e));
                e.printStackTrace();
                return false;
            }

            // The notification of our own app is shown only after a successful send.
            UiUtils.showAppNotification(context, packageName, icon);
            return true;
        }

        /**
         * Mirrors sendWear using the platform RemoteInput and Notification.Action types.
         */
        private boolean sendNative(final Context context, final String content) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Sending the reply-intent now; Cycling through inputs. Using NATIVE version");

            final RemoteInput[] remoteInputs = nativeAction.getRemoteInputs();
            if (remoteInputs.length <= 0) {
                return false;
            }

            final RemoteInput realInput = remoteInputs[0];
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Got a RemoteInput: " + realInput.getLabel().toString());
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Resultkey: " + realInput.getResultKey());

            final Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putCharSequence(realInput.getResultKey(), content);
            RemoteInput.addResultsToIntent(nativeAction.getRemoteInputs(), intent, bundle);
            try {
                nativeAction.actionIntent.send(context, 0, intent);
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Intent sent.");
            } catch (final Exception e) {
                SmsTalkSettings.logInfo("SMS Talk ReplySender", "Well that didn't work out...");
                SmsTalkSettings.logInfo("SMS Talk ReplySender", ErrorFormatter.formatException(e));
                e.printStackTrace();
                return false;
            }

            UiUtils.showAppNotification(context, packageName, icon);
            return true;
        }

        public boolean send(final Context context, final String content) {
            return usesWear ? sendWear(context, content) : sendNative(context, content);
        }
    }

    /**
     * Builds the keyword list for one notification and keeps the matching ReplyAction, or null if
     * none was found.
     */
    private static class ReplyContainer {

        private final String name;
        private ReplyAction action;

        public ReplyContainer(final StatusBarNotification sbn, final String contactName, final String senderAlias, final Context context) {
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Creating container, name: " + contactName + ", altName: " + senderAlias);
            this.name = contactName;

            // Keyword order is contact name, sender alias, sender alias without a count
            // suffix, then generic reply words. Example: "Anna (2 new messages)" also yields
            // "Anna".
            final List<String> keywords = new ArrayList<>();
            keywords.add(this.name);
            if (senderAlias != null) {
                keywords.add(senderAlias);

                // Also try the name without a trailing parenthesised count like " (2 unread messages)"
                keywords.add(senderAlias.replaceAll("\\s+\\(\\d+\\s+(?:[A-z]+)\\s+(?:[A-z]+)\\)", ""));
            }

            // The generic reply words, in English, German, French and Italian, come after the
            // name-based keywords, but because actions are scanned first, an earlier action
            // matching only "Reply" still beats a later one matching the name.
            keywords.add("Reply");
            keywords.add("Antworten");
            keywords.add("répondre");
            keywords.add("rispondere");

            action = findReplyAction(sbn, keywords, context);

            if (action != null) {
                return;
            }

            // The container is still built when no action is found, and hasAction then reports
            // false so sendNonSmsReply returns false.
            SmsTalkSettings.logInfo("SMS Talk ReplySender", "Great, extract is null -.-");
        }

        public boolean hasAction() {
            return action != null;
        }
    }

    private static class SmsTarget {
        public final String address;
        public final String message;

        public SmsTarget(final String address, final String message) {
            this.address = address;
            this.message = message;
        }

        /**
         * A message that is null or only whitespace counts as no reply text, as does an address
         * that ErrorFormatter.isPhoneNumber rejects.
         */
        public boolean canSend() {
            return message != null && !message.trim().isEmpty() && ErrorFormatter.isPhoneNumber(address);
        }
    }
}
