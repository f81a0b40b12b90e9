/*
 * Tests the tone generators by inspecting the tones that Devices.tones() collects, using Devices'
 * seconds and frequency helpers. A single pulse must block for its length and sound once at the
 * asked pitch. A constant tone keeps adding tones until finish(), and follows setFrequency.
 * Starting the photo screen launches ServiceNoSleep, whose start command plays a short pulse.
 */
package com.allelix.lib;

import static com.allelix.com.Devices.frequency;
import static com.allelix.com.Devices.seconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;

import com.allelix.com.Devices;
import com.allelix.com.func.ServiceNoSleep;
import com.allelix.com.photo.PhotoMode;
import com.allelix.lib.constantlight.GeneratorConstThread;
import com.allelix.lib.shot.GeneratorPulseThread;

@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Taken when the test instance is built, so each test starts from the list as it is at that
	 * point.
	 */
	private final List<byte[]> tones = Devices.tones();

	@Test
	public void pulsePlaysAskedFrequencyForAskedTime() {
		long start = System.currentTimeMillis();
		new GeneratorPulseThread(app).xgenerate(1300, 200);
		// xgenerate returns only after at least the asked 200 ms have passed.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertEquals(1, tones.size());
		assertEquals(0.2, seconds(tones.get(0)), 0.001);
		assertEquals(1300, frequency(tones.get(0)), 15);
	}

	@Test
	public void constantToneChangesFrequencyAndStopsOnFinish() throws InterruptedException {
		GeneratorConstThread tone = new GeneratorConstThread(app, 3000);
		Devices.until(() -> tones.size() > 1);
		// The tolerances are 2% of the asked pitch here and after the change: 60 Hz for 3000 and
		// 120 Hz for 6000.
		assertEquals(3000, frequency(tones.get(0)), 60);
		tone.setFrequency(6000);
		int changed = tones.size();
		// Waits for two new tones, skipping one that may already have been playing when the
		// frequency changed.
		Devices.until(() -> tones.size() > changed + 1);
		assertEquals(6000, frequency(tones.get(tones.size() - 1)), 120);
		tone.finish();
		int finished = tones.size();
		// No tone may be added during the 300 ms after finish().
		Thread.sleep(300);
		assertEquals(finished, tones.size());
	}

	@Test
	public void keepAwakeServiceFromPhotoModePlaysShortPulse() throws InterruptedException {
		Devices.screen(PhotoMode.class);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ServiceNoSleep.class.getName(), intent.getComponent().getClassName());
		// Starts the very intent the screen sent, with flags 0 and start id 1.
		Robolectric.buildService(ServiceNoSleep.class, intent).create().startCommand(0, 1);
		Devices.until(() -> tones.size() == 1);
		// The short pulse lasts 0.1 s at the same 1300 Hz as the first test.
		assertEquals(0.1, seconds(tones.get(0)), 0.001);
		assertEquals(1300, frequency(tones.get(0)), 15);
	}
}
