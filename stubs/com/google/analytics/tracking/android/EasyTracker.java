package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics v3 service, which no registry serves: it sends nothing and
 * only logs the screens' starts and stops.
 */
public final class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}
}
