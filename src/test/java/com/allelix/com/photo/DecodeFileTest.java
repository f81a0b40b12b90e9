/*
 * Saves one JPEG and runs each photo screen's decodeFile on it with a preset rounded position. It
 * then checks, through DeviceCamera.turn, the rotation of the bitmap decodeFile returns.
 */
package com.allelix.com.photo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;

import com.allelix.com.Devices;

/** The turn decodeFile gives a saved picture, on both photo screens. */
@RunWith(RobolectricTestRunner.class)
public class DecodeFileTest {

	private void turns(Activity screen, BiFunction<String, Integer, Bitmap> decodeFile) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(DeviceCamera.picture());
		}
		// Each case holds the second decodeFile argument, the rounded position and the expected
		// clockwise turn; for example, 6 with position 3 gives 180.
		int[][] cases = { { 6, 1, 90 }, { 6, 2, 0 }, { 6, 3, 180 }, { 8, 1, 270 } };
		for (int[] c : cases) {
			// Set by reflection, so no sensor reading is needed to fix the position.
			ReflectionHelpers.setField(screen, "stempOrientRounded", c[1]);
			assertEquals("camerid " + c[0] + ", position " + c[1], c[2],
					DeviceCamera.turn(decodeFile.apply(file.getPath(), c[0])));
		}
	}

	@Test
	public void photoModeTurns() throws IOException {
		PhotoMode screen = Devices.screen(PhotoMode.class).get();
		// SavePhotoTask is an inner class, so it is built on the screen instance.
		turns(screen, screen.new SavePhotoTask()::decodeFile);
	}

	@Test
	public void photoModeSmallTurns() throws IOException {
		PhotoModeSmall screen = Devices.screen(PhotoModeSmall.class).get();
		turns(screen, screen.new SavePhotoTask()::decodeFile);
	}
}
