/*
 * Checks the splash screen StartActivity. The launcher intent must resolve to it, and its
 * lifecycle must show up under the EasyTracker and FlurryAgent log tags. A plugged headset must
 * move it on, after a delay, to a photo screen chosen by device model, while an unplugged headset
 * keeps it open and the back key finishes it.
 */
package com.allelix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.allelix.com.photo.PhotoMode;
import com.allelix.com.photo.PhotoModeSmall;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<StartActivity> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(StartActivity.class, intent).setup();
	}

	/**
	 * Collects the message texts logged under tag so far, for contains checks.
	 */
	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launcherStartsAppAndSplashWithAnalyticsSessions() {
		assertTrue(app instanceof MirivoApplication);
		// Checked before any activity is built, so this init line comes from the application's
		// start.
		assertTrue(log("FlurryAgent").contains("init " + MirivoApplication.FLURRY_API_KEY));
		ActivityController<StartActivity> splash = launch();
		assertNotNull(splash.get().findViewById(R.id.splcenter));
		assertTrue(log("EasyTracker").contains("start StartActivity"));
		// Pause then stop, in lifecycle order, to reach the stop messages.
		splash.pause().stop();
		assertTrue(log("EasyTracker").contains("stop StartActivity"));
		assertTrue(log("FlurryAgent").contains("session end StartActivity"));
	}

	private void plugged(String model, Class<?> expected) {
		// The model and the sticky plug state are set before launch, so the splash sees both when
		// it is created.
		ShadowBuild.setModel(model);
		Devices.headset(app, 1);
		StartActivity splash = launch().get();
		// Nothing is started during setup; the switch comes only once 100 ms have passed on the
		// main looper.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pluggedHeadsetOpensPhotoModeSmallOnOtherModels() {
		plugged("Pixel 8", PhotoModeSmall.class);
	}

	@Test
	public void pluggedHeadsetOpensPhotoModeOnListedModels() {
		// GT-I9100 is one of the models routed to PhotoMode; PhotoScreenTest pairs it the same
		// way.
		plugged("GT-I9100", PhotoMode.class);
	}

	@Test
	public void unpluggedHeadsetKeepsSplash() {
		Devices.headset(app, 0);
		StartActivity splash = launch().get();
		// 500 ms is well past the 100 ms after which a plugged launch moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void backFinishesSplash() {
		StartActivity splash = launch().get();
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
	}
}
