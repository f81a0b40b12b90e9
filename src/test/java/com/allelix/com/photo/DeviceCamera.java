package com.allelix.com.photo;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * The camera as a phone has it: takePicture calls back later, on the main thread, with a JPEG
 * (40x20).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	/** The flash mode at each takePicture. */
	static final List<String> shots = new CopyOnWriteArrayList<>();

	/** When set, what the pictures hold in place of the JPEG. */
	static byte[] undecodable;

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		shots.add(String.valueOf(camera.getParameters().getFlashMode()));
		byte[] picture = undecodable != null ? undecodable : picture();
		new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, camera));
	}

	static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return jpeg.toByteArray();
	}

	/**
	 * How decodeFile turned a picture: 0, 90, 180 or 270 degrees clockwise. The host keeps no
	 * pixels of a turned bitmap, only the matrix it came from.
	 */
	static int turn(Bitmap b) {
		Matrix matrix = shadowOf(b).getCreatedFromMatrix();
		if (matrix == null) {
			return 0;
		}
		float[] v = { 0, 0, 1, 0 };
		matrix.mapPoints(v);
		return (int) (Math.round(Math.toDegrees(Math.atan2(v[3] - v[1], v[2] - v[0]))) + 360) % 360;
	}
}
