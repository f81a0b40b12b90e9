/*
 * Wraps one android.hardware.Camera behind a preview surface: the constructor opens camera
 * cameraId, and surfaceCreated attaches the holder, applies rotation and starts the preview.
 * onStop stops and releases the camera and sets mCamera to null. startPreview reopens the camera
 * from cameraId whenever it finds null, which is what lets flipit swap cameras and lets the
 * preview come back after a pause. The synchronized methods share mCamera, cameraId and rotation
 * under the view's lock.
 */
package com.allelix.com.func;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that shows and holds the camera: back (0) or front (1).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private int cameraId = 0;
	// Portrait; upsidedownit turns it by 180 degrees.
	private int rotation = 90;

	public CameraPreview(Context context) {
		super(context);
		mCamera = Camera.open(cameraId);
		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return mCamera;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private synchronized void startPreview() {
		if (mCamera == null) {
			mCamera = Camera.open(cameraId);
		}
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.setDisplayOrientation(rotation);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e("CameraPreview", "preview failed", e);
		}
	}

	public synchronized void flipit() {
		if (Camera.getNumberOfCameras() > 1) {
			// Releasing first leaves mCamera null, so startPreview below opens a fresh camera
			// instead of reusing the old one.
			onStop();
			// Toggles 0 to 1 and 1 to 0, so the reopen picks the other camera.
			cameraId = 1 - cameraId;
			startPreview();
		}
	}

	public synchronized void upsidedownit() {
		// 90 becomes 270 and 270 becomes 90.
		rotation = (rotation + 180) % 360;
		mCamera.setDisplayOrientation(rotation);
	}

	/** ratio: finger spacing over the spacing at pinch start; one zoom step per call. */
	public synchronized void zoomin(float ratio) {
		Camera.Parameters params = mCamera.getParameters();
		if (!params.isZoomSupported()) {
			return;
		}
		int zoom = params.getZoom();
		// With max zoom 2, ratio 1.5 at zoom 1 sets 2; at zoom 2 it falls to the last branch and
		// changes nothing, and setParameters is skipped.
		if (ratio > 1 && zoom < params.getMaxZoom()) {
			params.setZoom(zoom + 1);
		} else if (ratio < 1 && zoom > 0) {
			params.setZoom(zoom - 1);
		} else {
			return;
		}
		mCamera.setParameters(params);
	}

	public void autofocus() {
		mCamera.autoFocus(null);
	}

	public void onPause() {
		onStop();
	}

	public synchronized void onStop() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
