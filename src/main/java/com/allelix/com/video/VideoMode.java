/*
 * Shows a CameraPreview and toggles recording with button_video. A press while recorder is null
 * builds a MediaRecorder on the preview's camera, and the next press stops it and hands the camera
 * back. recorder being non-null is the only recording flag, and it also drives the button's
 * selected state. onPause ends any recording before the preview releases the camera, and onStart
 * and onStop open and close the analytics sessions.
 */
package com.allelix.com.video;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.allelix.com.MirivoApplication;
import com.allelix.com.R;
import com.allelix.com.func.CameraPreview;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Video screen: button_video starts recording the preview camera with sound, and stops it.
 */
public class VideoMode extends Activity implements View.OnClickListener {

	private CameraPreview mPreview;
	private MediaRecorder recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videomode);
		mPreview = new CameraPreview(this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		findViewById(R.id.button_video).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (recorder == null) {
			startRecording();
		} else {
			stopRecording();
		}
		// Selected only while recording, so after a failed start the button stays unselected.
		v.setSelected(recorder != null);
	}

	private void startRecording() {
		File baseDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "allelix");
		baseDir.mkdirs();
		SimpleDateFormat formatter = new SimpleDateFormat("MMdd-HHmmss");
		File video = new File(baseDir, "allelix-" + formatter.format(new Date()) + ".mp4");
		Camera camera = mPreview.getCamera();
		// The camera must be unlocked for MediaRecorder to use it; both the failure path and
		// stopRecording lock it again.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		// MediaRecorder needs its sources set before the output format, and the format set before
		// the encoders, output file and prepare; calling these out of order makes them throw.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(video.getPath());
		recorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		// 90 degrees matches the portrait rotation CameraPreview starts with.
		recorder.setOrientationHint(90);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("VideoMode", "recording failed", e);
			recorder.release();
			recorder = null;
			camera.lock();
		}
	}

	private void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		mPreview.getCamera().lock();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Recording is stopped first, while the camera is still open; mPreview.onPause then
		// releases the camera.
		if (recorder != null) {
			stopRecording();
		}
		mPreview.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPreview.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		FlurryAgent.onStartSession(this, MirivoApplication.FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		FlurryAgent.onEndSession(this);
	}
}
