/*
 * Runs each photo screen through flash shots under Robolectric, once per device row, and checks
 * what the shot leaves behind. Each run checks a single MediaStore insert, the file's DCIM folder,
 * name and size, the click sound, the flash modes DeviceCamera recorded, the tone pulse lengths,
 * and the turn given to the saved bitmap. DeviceCamera's static state and SavedBitmap.turns are
 * shared by every test, so open() resets them before each one. The saved() step must run after a
 * shot is triggered, because it waits for the save to finish before reading results.
 */
package com.allelix.com.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.media.SoundPool;

import com.allelix.com.Devices;
import com.allelix.com.R;

/** Flash photos on both photo screens, with the back and the front camera. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = { DeviceCamera.class, ShotTest.SavedBitmap.class })
public class ShotTest {

	/** Records how each picture written out as JPEG was turned (DeviceCamera.turn). */
	@Implements(Bitmap.class)
	public static class SavedBitmap extends ShadowLegacyBitmap {
		/**
		 * Thread-safe because the picture can be compressed off the test thread while the test
		 * reads the list; it is static, so open() clears it.
		 */
		static final List<Integer> turns = new CopyOnWriteArrayList<>();

		/**
		 * Robolectric injects the Bitmap this shadow stands for, so the turn can be read from the
		 * real picture.
		 */
		@RealObject
		private Bitmap bitmap;

		/**
		 * Records the turn first and then delegates, so the legacy shadow still writes the output
		 * and returns its usual result.
		 */
		@Implementation
		protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
			turns.add(DeviceCamera.turn(bitmap));
			return super.compress(format, quality, stream);
		}
	}

	// The name "{0}" labels each run with its model string; rows hold model, screen class, photo
	// folder, and back- and front-camera pulse lengths in milliseconds.
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "GSmart GS202", PhotoMode.class, "allelix", new int[] { 1300, 300 }, new int[] { 1200, 600 } },
				{ "Pixel 8", PhotoModeSmall.class, "flashcam", new int[] { 1600, 1000 }, new int[] { 1200, 600 } } });
	}

	private final String model;
	private final Class<? extends Activity> screenClass;
	private final String folder;
	// Pulse lengths in milliseconds; pulses() checks both the count and each length against the
	// recorded tones.
	private final int[] backPulses, frontPulses;
	private final Application app = RuntimeEnvironment.getApplication();
	private Sensor accelerometer;
	private Activity screen;
	private List<byte[]> tones;

	public ShotTest(String model, Class<? extends Activity> screenClass, String folder,
			int[] backPulses, int[] frontPulses) {
		this.model = model;
		this.screenClass = screenClass;
		this.folder = folder;
		this.backPulses = backPulses;
		this.frontPulses = frontPulses;
	}

	// The statics are cleared before the screen is built, and the model and accelerometer are set
	// before that too, so anything the screen reads while starting sees this row's values.
	@Before
	public void open() {
		DeviceCamera.shots.clear();
		// Only undecodablePictureIsKeptAsTaken sets this, so it is reset for every other test.
		DeviceCamera.undecodable = null;
		SavedBitmap.turns.clear();
		ShadowBuild.setModel(model);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Devices.sensors().addSensor(accelerometer);
		screen = Devices.screen(screenClass).get();
		tones = Devices.tones();
	}

	// Returns the shadow's recorded list itself, which is why inserts().clear() in the third test
	// makes saved() wait for a fresh insert.
	private List<ShadowContentResolver.InsertStatement> inserts() {
		return shadowOf(app.getContentResolver()).getInsertStatements();
	}

	/** Waits for the shot to be saved and the button to be usable again; returns the saved file. */
	private File saved() throws InterruptedException {
		View button = screen.findViewById(R.id.button_shot);
		// Waits for both conditions: the single insert shows the save finished, and clickable
		// shows the button was handed back.
		Devices.until(() -> inserts().size() == 1 && button.isClickable());
		ContentValues values = inserts().get(0).getContentValues();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
		File photo = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder),
				photo.getParentFile());
		// Expects the folder name, a 4-digit group and a 6-digit group, as in
		// flashcam-1234-567890.jpg.
		assertTrue(photo.getName().matches(folder + "-\\d{4}-\\d{6}\\.jpg"));
		assertEquals(photo.getName(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// The recorded SIZE must equal the length on disk, so the insert has to follow the
		// completed write.
		assertEquals(photo.length(), (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
		// The sound pool is read by reflection from the screen's private field.
		SoundPool sounds = ReflectionHelpers.getField(screen, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera_click));
		return photo;
	}

	/** The 40x20 picture, saved 20x40, the last saved one turned by degrees. */
	private static void assertQuarterTurned(File photo, int degrees) {
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// Earlier shots in the same test also add turns, so only the last one belongs to this
		// photo.
		assertEquals(degrees, (int) SavedBitmap.turns.get(SavedBitmap.turns.size() - 1));
	}

	private void inPortraitBand() {
		// SmartPosition's portrait band (200 degrees) turns a back-camera picture by 90 degrees.
		Devices.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0.342f, -0.94f, 0 }).build());
	}

	// The tests use 0 for the back camera and 1 for the front; the wait covers the preview
	// reopening after the click.
	private void switchCamera(int cameraId) throws InterruptedException {
		screen.findViewById(R.id.button_swith).performClick();
		Devices.until(() -> Devices.preview(screen).getCameraId() == cameraId);
	}

	private void pulses(int[] ms) {
		// The count is checked first, so the loop can index both arrays; the expected 1300 ms
		// becomes 1.3 s and must match to within 1 ms.
		assertEquals(ms.length, tones.size());
		for (int i = 0; i < ms.length; i++) {
			assertEquals(ms[i] / 1000.0, Devices.seconds(tones.get(i)), 0.001);
		}
	}

	@Test
	public void backShotWithTorchSavesPictureTurnedByPosition() throws InterruptedException {
		inPortraitBand();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		screen.findViewById(R.id.button_settings).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.flmode).performClick();
		screen.findViewById(R.id.button_shot).performClick();
		// This Enter release arrives while the first shot is still being handled; shots holding a
		// single entry shows it took no second picture.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		File photo = saved();
		assertEquals(Arrays.asList(Camera.Parameters.FLASH_MODE_TORCH), DeviceCamera.shots);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF,
				Devices.preview(screen).getCamera().getParameters().getFlashMode());
		pulses(backPulses);
		assertQuarterTurned(photo, 90);
	}

	@Test
	public void frontShotByEnterKeySavesPictureTurned() throws InterruptedException {
		switchCamera(1);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The main thread runs tasks only until the picture's callback has started the save task,
		// which then hands the button back through the main thread.
		File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		// The loop stops at the first main-thread task after which the DCIM folder exists, leaving
		// later tasks unrun.
		while (!taken.exists()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The main thread is idle during the sleep, so the button staying unclickable shows that
		// the save cannot hand it back on its own.
		Thread.sleep(1000);
		assertFalse(screen.findViewById(R.id.button_shot).isClickable());
		File photo = saved();
		assertEquals(1, DeviceCamera.shots.size());
		pulses(frontPulses);
		assertQuarterTurned(photo, 270);
	}

	@Test
	public void backShotInConstantLightAfterFrontShotTurnsAsBackShot() throws InterruptedException {
		inPortraitBand();
		switchCamera(1);
		screen.findViewById(R.id.button_shot).performClick();
		assertQuarterTurned(saved(), 270);
		// Cleared so saved() again waits for exactly one insert.
		inserts().clear();
		switchCamera(0);
		screen.findViewById(R.id.switch_modes_flash).performClick();
		try {
			screen.findViewById(R.id.button_shot).performClick();
			assertQuarterTurned(saved(), 90);
		} finally {
			// Flips the switch back even when an assertion above fails.
			screen.findViewById(R.id.switch_modes_flash).performClick();
		}
	}

	@Test
	public void undecodablePictureIsKeptAsTaken() throws InterruptedException {
		DeviceCamera.undecodable = new byte[] { 1, 2, 3 };
		// With invalid data disallowed, the shadow factory cannot decode the 3 bytes, so a 3-byte
		// file shows they were written unchanged.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		screen.findViewById(R.id.button_shot).performClick();
		assertEquals(3, saved().length());
	}
}
