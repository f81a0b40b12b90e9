/*
 * Checks the video screen's record button as a toggle under Robolectric. The first click starts a
 * MediaRecorder on the preview's camera, writing an .mp4 into the DCIM allelix folder. The second
 * click releases the recorder and clears the screen's field. A third click then starts a new
 * recorder, which pausing the screen must release.
 */
package com.allelix.com.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import com.allelix.com.Devices;
import com.allelix.com.R;

@RunWith(RobolectricTestRunner.class)
public class VideoModeTest {

	@Test
	public void videoButtonRecordsUntilPressedAgain() {
		ActivityController<VideoMode> controller = Devices.screen(VideoMode.class);
		VideoMode screen = controller.get();
		View button = screen.findViewById(R.id.button_video);
		button.performClick();
		// The recorder is read from the screen's private field, because the shadow reports its
		// state, camera and output path.
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(Devices.preview(screen).getCamera(), shadow.getCamera());
		File video = new File(shadow.getOutputPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "allelix"),
				video.getParentFile());
		assertTrue(video.getName().matches("allelix-\\d{4}-\\d{6}\\.mp4"));
		button.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		// A null field shows the screen drops the released recorder, so the next click must build
		// a new one.
		assertNull(ReflectionHelpers.getField(screen, "recorder"));
		button.performClick();
		MediaRecorder second = ReflectionHelpers.getField(screen, "recorder");
		// Pausing while recording must release the second recorder as well.
		controller.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());
	}
}
