package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (not served by any registry): keeps the session state and
 * its properties in memory and writes each event to the log under the tag "Flurry". Nothing is
 * sent anywhere.
 */
public final class a {

    private static final String TAG = "Flurry";
    private static final Map<String, String> sessionProperties = new HashMap<>();
    private static boolean sessionRunning;

    private a() {}

    /** Starts a session; the listener's a() runs once it has started. */
    public static void a(Context context, b listener) {
        sessionRunning = true;
        Log.i(TAG, "session started: " + context.getPackageName());
        listener.a();
    }

    /** True while a session runs. */
    public static boolean a() {
        return sessionRunning;
    }

    /** Ends the session. */
    public static void b() {
        sessionRunning = false;
        sessionProperties.clear();
        Log.i(TAG, "session ended");
    }

    /** Sets a session property. */
    public static void a(String key, String value) {
        sessionProperties.put(key, value);
    }

    /** Logs an event with its parameters and the session properties. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params + " session " + sessionProperties);
    }
}
