package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry Analytics service, which no registry serves: it sends nothing and only
 * logs what the app hands it.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		log("init " + apiKey);
	}

	public static void logEvent(String event) {
		log("event " + event);
	}

	public static void onPageView() {
		log("page view");
	}

	public static void onStartSession(Context context, String apiKey) {
		log("session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		log("session end " + context.getClass().getSimpleName());
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.i(TAG, message);
		}
	}
}
