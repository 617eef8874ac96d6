/*
 * Stand-in for the analytics session library the app was built with (no registry serves it).
 * It keeps the calls the app makes (open, close, upload, tagEvent) and sends nothing anywhere.
 */
package com.analytics.session;

import android.content.Context;

import java.util.Map;

public class AnalyticsSession {

    public AnalyticsSession(Context context, String key) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }
}
