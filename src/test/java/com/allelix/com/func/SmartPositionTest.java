/*
 * Drives SmartPosition with made-up accelerometer readings. It checks the rounded orientation
 * SmartPosition keeps, its raw angle, and the values it reports to its callback. A reading outside
 * the bands, or with the phone near flat, leaves the last rounded value and reports nothing.
 */
package com.allelix.com.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.hardware.Sensor;

import com.allelix.com.Devices;

@RunWith(RobolectricTestRunner.class)
public class SmartPositionTest {

	/**
	 * Holds each value SmartPosition passes to its callback, in order.
	 */
	private final List<Integer> reported = new ArrayList<>();
	private final SmartPosition position = new SmartPosition(RuntimeEnvironment.getApplication(), reported::add);

	/** A reading that SmartPosition turns into the given angle in degrees. */
	private int read(int degrees) {
		// Builds a unit gravity vector in the x-y plane; for 200 degrees, a is -110 degrees,
		// giving x about 0.34 and y about -0.94.
		double a = Math.toRadians(90 - degrees);
		return read((float) -Math.cos(a), (float) Math.sin(a), 0);
	}

	private int read(float x, float y, float z) {
		position.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
		return position.getOrientationRounded();
	}

	@Test
	public void eachBandGivesItsRoundedOrientation() {
		assertEquals(SmartPosition.PORTRAIT, read(200));
		// The unrounded angle stays in mOrientationDeg.
		assertEquals(200, position.mOrientationDeg);
		assertEquals(SmartPosition.LANDSCAPE_LEFT, read(170));
		assertEquals(SmartPosition.UPSIDE_DOWN, read(250));
		assertEquals(SmartPosition.PORTRAIT, read(230));
		assertEquals(SmartPosition.UPSIDE_DOWN, read(60));
		assertEquals(Arrays.asList(1, 2, 3, 1, 3), reported);
	}

	@Test
	public void listensToTheAccelerometer() {
		ShadowSensorManager sensors = Devices.sensors();
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		SmartPosition listening = new SmartPosition(RuntimeEnvironment.getApplication(), reported::add);
		listening.startListening();
		assertTrue(sensors.hasListener(listening, accelerometer));
	}

	@Test
	public void nearFlatOrOutOfBandReadingKeepsTheLast() {
		// 0 means no band has been hit yet.
		assertEquals(0, read(120));
		assertEquals(SmartPosition.LANDSCAPE_LEFT, read(180));
		// Nearly all of gravity lies along z, as when the phone lies flat.
		assertEquals(SmartPosition.LANDSCAPE_LEFT, read(0.1f, 0.1f, 9.8f));
		assertEquals(SmartPosition.LANDSCAPE_LEFT, read(300));
		// Only the change to LANDSCAPE_LEFT was reported; readings that keep the value report
		// nothing.
		assertEquals(Arrays.asList(2), reported);
	}
}
