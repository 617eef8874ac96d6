/*
 * Adapts the text-to-speech UtteranceProgressListener callbacks to three abstract methods.
 * Subclasses implement those methods and register getProgressListener with the speech engine.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public abstract class UtteranceHandler {

	public abstract void onUtteranceDone(String utteranceId);

	public abstract void onUtteranceError(String utteranceId);

	public abstract void onUtteranceStart(String utteranceId);

	/**
	 * Forwards each callback with its utterance id unchanged. One instance is created per handler
	 * and is returned on every call.
	 */
	private UtteranceProgressListener progressListener = new UtteranceProgressListener() {

		@Override
		public void onDone(final String utteranceId) {
			onUtteranceDone(utteranceId);
		}

		@Override
		public void onError(final String utteranceId) {
			onUtteranceError(utteranceId);
		}

		@Override
		public void onStart(final String utteranceId) {
			onUtteranceStart(utteranceId);
		}
	};

	public UtteranceProgressListener getProgressListener() {
		return this.progressListener;
	}
}
