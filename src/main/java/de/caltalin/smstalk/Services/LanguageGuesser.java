/*
 * Asks a separate language-recognition service, reached by an explicit intent to the
 * de.caltalin.smstalklanguage package, to pick the language of a queued message's text from a list
 * of candidates. The constructor only starts binding. checkConnection, which is public and not
 * called by the constructor, polls every 250 ms until onServiceConnected has stored the service
 * Messenger, and then sendRequest posts one request whose reply arrives in GuessReplyHandler. A
 * recognised reply, a send failure and a timeout each report through ResultCallback.onResult with
 * the same queue item and then unbind, after which connection is null.
 */
package de.caltalin.smstalk.Services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.ArrayList;

/**
 * Binds to the language service on construction, waits for the connection, sends the candidate
 * languages once and reports through ResultCallback before unbinding.
 */
public class LanguageGuesser {
	/**
	 * Shared by all instances; it is created on the thread that first loads the class and runs
	 * checkRunnable on that thread's looper.
	 */
	private static final Handler handler = new Handler();
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; while it is null no request
	 * can be sent.
	 */
	private Messenger serviceMessenger = null;
	/**
	 * Counts checkConnection calls that found no messenger; it is never reset, so one instance
	 * times out only once.
	 */
	private int attempts = 0;

	private final TTSQueue.QueueItem queueItem;
	private final Context context;
	private final ResultCallback listener;
	private final ArrayList<String> languages;

	public LanguageGuesser(TTSQueue.QueueItem queueItem, Context context, ResultCallback listener, ArrayList<String> languages) {
		this.queueItem = queueItem;
		this.context = context;
		this.listener = listener;
		this.languages = languages;

		bindLanguageService();
	}

	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			checkConnection();
		}
	};

	/**
	 * Example: with no connection, calls 1 to 8 each reschedule after 250 ms and the ninth miss
	 * reports FAILED, so the service gets about 2 seconds to connect.
	 */
	public void checkConnection() {
		if (serviceMessenger == null) {
			attempts++;
			if (attempts < 9) {
				handler.postDelayed(checkRunnable, 250);
			} else {
				listener.onResult(GuessStatus.FAILED, null, queueItem);
				unbindLanguageService();
			}
		} else
			sendRequest();
	}

	/**
	 * Sends message what 0 with the candidates from buildBundle, the message body under parambody
	 * and a fixed vapp number; replies come back to a fresh GuessReplyHandler on the calling
	 * thread's looper.
	 */
	private void sendRequest() {
		Message msg = Message.obtain(null, 0);

		Bundle b = buildBundle(languages);
		b.putString("parambody", queueItem.messageBody);
		b.putInt("vapp", 119);
		msg.setData(b);
		msg.replyTo = new Messenger(new GuessReplyHandler());
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException ex) {
			listener.onResult(GuessStatus.FAILED, null, queueItem);
			unbindLanguageService();
			ex.printStackTrace();
		}
	}

	private void bindLanguageService() {
		Intent i = new Intent();
		i.setAction("de.caltalin.smstalklanguage.RECOGNIZE");
		i.setPackage("de.caltalin.smstalklanguage");
		SmsTalkSettings.logInfo("SMS Talk LangConnection", "LanguageGuess binding");
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Nulling connection stops onServiceDisconnected from reporting a second FAILED after a result
	 * was given; an IllegalArgumentException from the unbind is only logged.
	 */
	private void unbindLanguageService() {
		try {
			context.unbindService(connection);
		} catch (IllegalArgumentException e) {
			SmsTalkSettings.logInfo("SMS Talk LangConnection", "Service already unbound!");
		}
		connection = null;
	}

	/**
	 * Flattens the list into keys read back by index, e.g. ["de","en"] gives arraysize 2, array_0
	 * "de" and array_1 "en"; an empty list gives only arraysize 0.
	 */
	private Bundle buildBundle(ArrayList<String> texts) {
		int size = texts.size();
		Bundle bund = new Bundle();
		bund.putInt("arraysize", size);
		for (int i = 0; i < size; i++)
			bund.putString("array_" + i, texts.get(i));
		return bund;
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Reports FAILED only while connection is still set, that is when the service went
			// away before unbindLanguageService ran.
			serviceMessenger = null;
			if (connection != null)
				listener.onResult(GuessStatus.FAILED, null, queueItem);
		}
	};

	class GuessReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 2 carries the guess under paramlang, with null counted as FAILED; 3 maps to
			// OUTDATED and 1 to FAILED. Any other code goes to the base Handler and reports
			// nothing, yet every reply unbinds below.
			switch (msg.what) {
				case 2:
					String language = msg.getData().getString("paramlang");
					if (language == null) {
						SmsTalkSettings.logInfo("SMS Talk LangConnection", "LanguageGuess FAILED");
						listener.onResult(GuessStatus.FAILED, null, queueItem);
					} else {
						SmsTalkSettings.logInfo("SMS Talk LangConnection", "LanguageGuess Success: " + language);
						listener.onResult(GuessStatus.SUCCESS, language, queueItem);
					}
					break;
				case 3:
					SmsTalkSettings.logInfo("SMS Talk LangConnection", "LanguageGuess Outdated");
					listener.onResult(GuessStatus.OUTDATED, null, queueItem);
					break;
				case 1:
					SmsTalkSettings.logInfo("SMS Talk LangConnection", "LanguageGuess ERROR");
					listener.onResult(GuessStatus.FAILED, null, queueItem);
					break;
				default:
					super.handleMessage(msg);
			}
			unbindLanguageService();
		}
	}

	public enum GuessStatus {
		SUCCESS, FAILED, OUTDATED
	}

	public interface ResultCallback {
		void onResult(GuessStatus status, String language, TTSQueue.QueueItem queueItem);
	}
}
