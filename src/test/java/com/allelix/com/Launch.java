/*
 * Runs the app's start the way a device would and prints what ends up in front. It fakes two
 * cameras and a plugged headset, then launches the package's launcher intent. It advances the main
 * looper 100 ms so the splash starts the next screen, then creates that screen's preview surface
 * and reports its camera.
 */
package com.allelix.com;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.allelix.com.func.CameraPreview;

/**
 * The app's start on its host (the README's start command). Does the device's part (cameras,
 * headset plugged in, the preview surface) and prints the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Devices.cameras();
		// State 1 is the plugged state; it is sent sticky so it reaches a receiver registered
		// after the broadcast.
		Devices.headset(app, 1);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(launch);
		System.out.println("Launcher started " + splash.getClass().getSimpleName());
		// StartActivityTest shows the next screen is started only after this delay, not during
		// setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Activity front = start(shadowOf(app).getNextStartedActivity());
		Devices.surface(front);
		CameraPreview preview = Devices.preview(front);
		System.out.println("Splash finished: " + splash.isFinishing());
		System.out.println("In front: " + front.getClass().getName() + ", previewing camera "
				+ preview.getCameraId() + (shadowOf(preview.getCamera()).isPreviewing() ? "" : " NOT"));
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
