/*
 * Splash screen that waits for a headset to be plugged in before it opens the camera screen.
 * onCreate picks displayMode from the device model and builds the receiver. onResume registers the
 * receiver for headset-plug broadcasts and onPause unregisters it, so it only listens while this
 * screen is in front. When a plug event with state 1 arrives, a task delayed by 100 ms starts
 * PhotoMode or PhotoModeSmall according to displayMode, finishes this activity and fades across.
 * onStart and onStop open and close the Google Analytics and Flurry sessions.
 */
package com.allelix.com;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.allelix.com.photo.PhotoMode;
import com.allelix.com.photo.PhotoModeSmall;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class StartActivity extends Activity {

	// This is the time to wait before starting the next activity.
	private static final int SPLASH_TIME = 100;

	Animation anim = null;
	public String model;
	/**
	 * 1 opens PhotoMode and 2 opens PhotoModeSmall; the value stays 2 unless onCreate matches one
	 * of the listed models.
	 */
	private int displayMode = 2;
	private StatusFlash myStatusFlash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.startpage);
		anim = AnimationUtils.loadAnimation(this, R.anim.mytrans);

		// Compared by exact, case-sensitive string match, so any other model name falls through to
		// mode 2.
		model = android.os.Build.MODEL;

		// Если модель устройства ...
		if ("HTC One dual sim".equals(model) || "GT-I9100".equals(model)
				|| "SPH-L710".equals(model) || "HTC One X".equals(model)
				|| "GT-I9500".equals(model) || "GSmart GS202".equals(model)
				|| "C6602".equals(model) || "SM-G900H".equals(model)
				|| "QMV7A".equals(model) || "C6802".equals(model)
				|| "SM-T520".equals(model)) {
			displayMode = 1;

		} else {
			displayMode = 2;
		}

		myStatusFlash = new StatusFlash();
	}

	// Проверка подключения наушников!
	private class StatusFlash extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				// The default of -1 covers a missing extra; only 1 (plugged in) starts the next
				// screen, and an unplug event (0) is ignored.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case 1:
					try {

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// displayMode is read when the task runs, 100 ms after the event,
								// not when the task is posted.
								if (displayMode == 1) {
									// Start your app main activity
									Intent i = new Intent(StartActivity.this,
											PhotoMode.class);
									startActivity(i);

									// close this activity
									StartActivity.this.finish();

									overridePendingTransition(R.anim.fade_in,
											R.anim.fade_out);

								} else {
									// Start your app main activity
									Intent i = new Intent(StartActivity.this,
											PhotoModeSmall.class);
									startActivity(i);

									// close this activity
									StartActivity.this.finish();
									overridePendingTransition(R.anim.fade_in,
											R.anim.fade_out);
								}

							}
						}, SPLASH_TIME);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
							}
						}, SPLASH_TIME);

						break;
					} catch (Exception ex) {
					}

				}
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		

		EasyTracker.getInstance(this).activityStart(this);
		// flurry
		FlurryAgent.onStartSession(this, MirivoApplication.FLURRY_API_KEY);
		FlurryAgent.logEvent("Camera opened");

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

		// flurry
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume; the two must stay balanced, because
		// unregistering a receiver that is not registered throws.
		unregisterReceiver(myStatusFlash);
		super.onPause();
	}

	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter(
				android.content.Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(myStatusFlash, filter);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

		}
		// Back closes the splash screen; returning false leaves the key event unconsumed.
		return false;
	}

}
