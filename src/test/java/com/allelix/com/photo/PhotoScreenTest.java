/*
 * Runs the same checks on PhotoMode and PhotoModeSmall, each under the model that routes to it.
 * The checks cover the preview camera over pause and resume, camera flip and turn by button and
 * swipe, pinch zoom, the constant tone and its seek bar, and the flash settings popup. They also
 * cover the gallery and video buttons, the return to the splash on unplug, and the low volume
 * warning. Events go through dispatchTouchEvent on the whole screen, and waits run the main looper
 * through Devices.until.
 */
package com.allelix.com.photo;

import static com.allelix.com.Devices.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;

import com.allelix.com.Devices;
import com.allelix.com.R;
import com.allelix.com.StartActivity;
import com.allelix.com.func.CameraPreview;
import com.allelix.com.video.VideoMode;

/** The jobs of both photo screens, but the shots. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "GT-I9100", PhotoMode.class },
				{ "Pixel 8", PhotoModeSmall.class } });
	}

	private final String model;
	private final Class<? extends Activity> screenClass;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private CameraPreview preview;

	public PhotoScreenTest(String model, Class<? extends Activity> screenClass) {
		this.model = model;
		this.screenClass = screenClass;
	}

	@Before
	public void open() {
		// The model and then the volume are set before the screen is built, so both are in place
		// when it is created.
		ShadowBuild.setModel(model);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		// Volume 8 keeps the warning toast away: lowMediaVolumeWarnsOnResume finds none after this
		// setup and one at 7. Devices.screen adds the cameras and creates the preview surface.
		controller = Devices.screen(screenClass);
		screen = controller.get();
		preview = Devices.preview(screen);
	}

	/**
	 * The event clock shared by stroke and fingers only moves forward, so each gesture's times
	 * follow the last one's.
	 */
	private long time = SystemClock.uptimeMillis();

	/** One finger from (x1, y1) to (x2, y2), on whatever the screen has there. */
	private void stroke(float x1, float y1, float x2, float y2) {
		long down = time;
		screen.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Three moves at quarter points, 10 ms apart. A stroke from 50 to 290 passes x 110, 170
		// and 230 and lifts at 290 after 40 ms, far above the 100 px and 100 px/s a swipe needs.
		for (int i = 1; i <= 3; i++) {
			time += 10;
			screen.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		time += 10;
		screen.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, x2, y2, 0));
		time += 1000;
	}

	/**
	 * Two pointers, ids 0 and 1, on y 200 at x 100 and at 100 plus spacing, so spacing is the
	 * distance between the fingers.
	 */
	private MotionEvent fingers(long down, int action, float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + i * spacing;
			coords[i].y = 200;
		}
		time += 10;
		return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void waitFor(int cameraId) throws InterruptedException {
		// Polls rather than checking once, running the main looper between tries for up to 20 s.
		Devices.until(() -> preview.getCameraId() == cameraId);
	}

	@Test
	public void previewShowsBackCameraReleasedOnPauseBackOnResume() {
		assertEquals(0, preview.getCameraId());
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
		assertEquals(90, shadowOf(preview.getCamera()).getDisplayOrientation());
		Camera before = preview.getCamera();
		ShadowSensorManager sensors = Devices.sensors();
		// Pausing releases the camera, clears the preview's reference and drops every sensor
		// listener.
		controller.pause();
		assertTrue(shadowOf(before).isReleased());
		assertNull(preview.getCamera());
		assertTrue(sensors.getListeners().isEmpty());
		controller.resume();
		// Resume is followed by a new surface, whose callback reopens the camera through
		// startPreview.
		Devices.surface(screen);
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void switchButtonFlipsCamera() throws InterruptedException {
		screen.findViewById(R.id.button_swith).performClick();
		waitFor(1);
		assertTrue(shadowOf(preview.getCamera()).isPreviewing());
	}

	@Test
	public void sideSwipeFlipsAndUpDownSwipeTurnsPreview() throws InterruptedException {
		// A swipe right flips to camera 1 and a swipe left flips back, since flipit toggles either
		// way; a swipe up then down turns the display from 90 to 270 and back.
		stroke(50, 200, 290, 200);
		waitFor(1);
		stroke(290, 200, 50, 200);
		waitFor(0);
		stroke(150, 350, 150, 60);
		Devices.until(() -> shadowOf(preview.getCamera()).getDisplayOrientation() == 270);
		stroke(150, 60, 150, 350);
		Devices.until(() -> shadowOf(preview.getCamera()).getDisplayOrientation() == 90);
	}

	@Test
	public void pinchZoomsWithinCameraRange() {
		Camera.Parameters params = preview.getCamera().getParameters();
		// Zoom is switched on with max 2, so both limits are reached in a few moves.
		params.set("zoom-supported", "true");
		params.set("max-zoom", 2);
		preview.getCamera().setParameters(params);
		long down = time;
		screen.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The second finger comes down 100 px from the first, with pointer index 1 in the action;
		// that spacing is the pinch start.
		screen.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		// A spacing of 150 over 100 gives ratio 1.5, one step from zoom 0 to 1.
		screen.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 150));
		assertEquals(1, preview.getCamera().getParameters().getZoom());
		// Three more steps up stop at max 2.
		for (int i = 0; i < 3; i++) {
			screen.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 150));
		}
		assertEquals(2, preview.getCamera().getParameters().getZoom());
		// Ratio 0.5: two steps down reach 0, and the other two change nothing.
		for (int i = 0; i < 4; i++) {
			screen.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 50));
		}
		assertEquals(0, preview.getCamera().getParameters().getZoom());
	}

	@Test
	public void flashSwitchOffPlaysConstantToneThatSeekBarTunes() throws InterruptedException {
		List<byte[]> tones = Devices.tones();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekBar1);
		Switch flash = (Switch) screen.findViewById(R.id.switch_modes_flash);
		assertEquals(View.GONE, bar.getVisibility());
		// Set while the bar is hidden; the tone started next must use it.
		bar.setProgress(700);
		flash.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Waits for three writes and reads the second. Devices.frequency counts half cycles, so
		// one miscounted crossing in a write of s seconds moves the result by 1/(2s) Hz.
		Devices.until(() -> tones.size() > 2);
		assertEquals(2000, frequency(tones.get(1)), 40);
		bar.setProgress(2700);
		// Waiting for two writes past this count lets the last write be checked at the new
		// frequency.
		int changed = tones.size();
		Devices.until(() -> tones.size() > changed + 2);
		assertEquals(4000, frequency(tones.get(tones.size() - 1)), 80);
		flash.performClick();
		int stopped = tones.size();
		// No new writes in 300 ms show that the tone has stopped.
		Thread.sleep(300);
		assertEquals(stopped, tones.size());
		assertEquals(View.GONE, bar.getVisibility());
	}

	/**
	 * Returns the latest popup window, or null when none has been shown.
	 */
	private PopupWindow settings() {
		screen.findViewById(R.id.button_settings).performClick();
		return shadowOf(app).getLatestPopupWindow();
	}

	@Test
	public void settingsPopupOpensOnlyWithFlash() {
		// Without FEATURE_CAMERA_FLASH, the settings button shows no popup.
		assertNull(settings());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		assertTrue(settings().isShowing());
	}

	@Test
	public void torchSwitchInConstantLightGoesOffWithIt() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Constant light is turned on first, since the torch switch is checked in that mode.
		screen.findViewById(R.id.switch_modes_flash).performClick();
		View torch = settings().getContentView().findViewById(R.id.fmode);
		assertTrue(torch.isClickable());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.getCamera().getParameters().getFlashMode());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCamera().getParameters().getFlashMode());
		// The third press turns the torch on again; switching constant light off must then leave
		// the flash mode OFF.
		torch.performClick();
		screen.findViewById(R.id.switch_modes_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCamera().getParameters().getFlashMode());
	}

	@Test
	public void galleryButtonViewsMediaStoreImages() {
		screen.findViewById(R.id.button_gallery).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.getData());
	}

	@Test
	public void cameraModeSwitchOpensVideoMode() {
		screen.findViewById(R.id.switch_modes_camera).performClick();
		assertEquals(VideoMode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unpluggingFlashUnitReturnsToSplash() {
		// The sticky plugged state arrives again and must change nothing.
		Devices.headset(app, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// A plain unplug broadcast with state 0 sends the screen back to the splash and finishes
		// it.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void lowMediaVolumeWarnsOnResume() {
		assertNull(ShadowToast.getLatestToast());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		Robolectric.buildActivity(screenClass).setup();
		assertEquals("Please volume media up to MAX", ShadowToast.getTextOfLatestToast());
	}
}
