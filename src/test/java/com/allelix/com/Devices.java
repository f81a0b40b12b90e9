package com.allelix.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.allelix.com.func.CameraPreview;
import com.allelix.lib.shot.GeneratorPulseThread;

/** The device's part that the host doesn't play by itself, and what the tests read back. */
public final class Devices {

	private Devices() {
	}

	/** A back camera (0) and a front camera (1). */
	public static void cameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** The sticky headset plug broadcast with the given state. */
	public static void headset(Context context, int state) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	/** A screen started, shown, and with its preview surface created as the window system does. */
	public static <T extends Activity> ActivityController<T> screen(Class<T> screen) {
		cameras();
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		surface(controller.get());
		return controller;
	}

	/** The host's sensors, where the tests add one and send its readings. */
	public static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	public static CameraPreview preview(Activity screen) {
		return (CameraPreview) ((FrameLayout) screen.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	public static void surface(Activity screen) {
		FakeSurfaceHolder holder = shadowOf(preview(screen)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Runs the main looper until done holds, for 20 s at most. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Each write of PCM to an AudioTrack from now on. */
	public static List<byte[]> tones() {
		List<byte[]> writes = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.add(data));
		return writes;
	}

	/** The frequency of 16-bit little-endian PCM, from its zero crossings. */
	public static double frequency(byte[] pcm) {
		int crossings = 0;
		for (int i = 2; i < pcm.length; i += 2) {
			boolean before = (short) ((pcm[i - 1] << 8) | (pcm[i - 2] & 0xff)) < 0;
			boolean now = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff)) < 0;
			if (before != now) {
				crossings++;
			}
		}
		return crossings / 2.0 / seconds(pcm);
	}

	public static double seconds(byte[] pcm) {
		return pcm.length / 2.0 / GeneratorPulseThread.SAMPLE_RATE;
	}
}
