/*
 * Runs a camera screen with a live preview, drives light generator threads around each shot, and
 * saves each captured JPEG to DCIM/flashcam. A shot starts from the shot button or an Enter key
 * release. The button is disabled first, then shotStartBack or shotStartFace times preflash, flash
 * and takePicture across several threads, using the millisecond values set by loadtime.
 * photoCallback passes the bytes to SavePhotoTask, which writes the file, rotates it using camerid
 * and the phone position held in stempOrientRounded, registers it in MediaStore and re-enables the
 * button. STATUSFLASHMODE, INFLASHSTATUS and INFLASHSTATUSFULL are flags shared by the flash
 * switch, the popup switches and the shot methods, and onResume creates the position listener and
 * headset receiver that onPause releases.
 */
package com.allelix.com.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.allelix.com.MirivoApplication;
import com.allelix.com.R;
import com.allelix.com.func.CameraPreview;
import com.allelix.com.func.OnSwipeTouchListener;
import com.allelix.com.func.PositionListener;
import com.allelix.com.func.SmartPosition;
import com.allelix.com.video.VideoMode;
import com.allelix.lib.constantlight.GeneratorConstThread;
import com.allelix.lib.shot.GeneratorPulseThread;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoModeSmall extends Activity implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener

{

	// pulsegenerator
	private GeneratorPulseThread pulsegenerator;

	/**
	 * Request code passed with the gallery viewer intent started from onClick.
	 */
	private static final int RESULT_LOAD_IMAGE = 0;

	public String brand;

	/**
	 * Preview view added to camera_preview in onCreate; every camera parameter change and capture
	 * in this class goes through its getCamera().
	 */
	private CameraPreview mPreview;

	/**
	 * Constant-light generator, null while off; the flash switch creates or stops it, and onPause
	 * and onDestroy finish it.
	 */
	private GeneratorConstThread generator;

	/**
	 * Slider mapping used everywhere: frequency = progress + fmin, with the slider max set to fmax
	 * - fmin = 8000, so the range is 1300 to 9300; progress 4000 gives 5300.
	 */
	public static final int fmin = 1300;
	public static final int fmax = 9300;

	private SeekBar slbar;
	private Switch switcher;

	/**
	 * Headset plug receiver, recreated and registered in each onResume and unregistered in
	 * onPause.
	 */
	private HeadsetListenerPhotoSmall mListener;

	public String model;

	// zoooom
	private float oldDist = 1f;
	/**
	 * Pinch state: oldDist is the finger spacing when the second finger lands, and mode is 1 only
	 * while a pinch that started more than 10 px apart is in progress.
	 */
	private PointF mid = new PointF();
	private int mode = 0;

	/**
	 * True while at most one finger is down; swipes and the camera switch button act only when it
	 * is true, so they are ignored during a pinch.
	 */
	private boolean down = true;

	/**
	 * Compared with mPreview.getCameraId() to choose the back or face shot sequence; the popup
	 * flash switches act only while it is 0.
	 */
	private int currentCameraId = 0;

	private SmartPosition mSmartPosition;

	/**
	 * Phone position recorded right after takePicture on back-camera shots; decodeFile reads it
	 * later on the save thread to choose the rotation.
	 */
	private int stempOrientRounded = SmartPosition.PORTRAIT;

	/**
	 * Timings in milliseconds set by loadtime: bpr is the back preflash length, bpf the dark gap
	 * after it, bpps the capture delay; fpr and fsh are the face preflash and flash lengths.
	 */
	private int bpr;
	private int bpf;
	private int bpps;
	private int fpr;
	private int fsh;

	/**
	 * Settings popup built once in onCreate from the settings layout and reused by every showPopup
	 * call.
	 */
	PopupWindow popupWindow;

	Switch flmode, fmode;

	FrameLayout preview;

	/**
	 * Plays the shutter sound in photoCallback once the preview has stopped.
	 */
	SoundPool soundPool;
	private int shutterSound;

	/**
	 * 1 while a shot is in progress; dispatchKeyEvent starts a shot only when it is 0, and
	 * SavePhotoTask resets it through buttonShotActivity.
	 */
	private int butstate = 0;

	/**
	 * 1 selects pulse flash mode, in which the shot methods run preflash and flash; 0 selects
	 * constant mode, with the slider shown. onCheckedChanged flips it.
	 */
	private int STATUSFLASHMODE = 1;

	/**
	 * 1 while the popup fmode switch keeps the torch on continuously.
	 */
	private int INFLASHSTATUSFULL = 0;
	/**
	 * 1 when flmode asks the shot methods to turn the camera torch on and off in step with the
	 * pulses.
	 */
	private int INFLASHSTATUS = 0;

	/**
	 * 6 for a back shot and 8 for a face shot; set when a shot starts and read by the save thread
	 * when it passes the value to decodeFile.
	 */
	private int camerid = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.photomode);

		// Must run before any shot; until it does, every timing field is 0.
		loadtime();

		mPreview = new CameraPreview(PhotoModeSmall.this);

		preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		// Top and bottom swipes call upsidedownit and left and right swipes call flipit, each on a
		// new thread and only when no pinch is active.
		mPreview.setOnTouchListener(new OnSwipeTouchListener() {
			public void onSwipeTop() {

				if (down == true)

				{

					Thread t = new Thread() {
						public void run() {

							mPreview.upsidedownit();

						}
					};

					t.start();

				}

			}

			public void onSwipeRight() {

				if (down == true)

				{

					Thread t = new Thread() {
						public void run() {

							mPreview.flipit();

						}
					};

					t.start();

				}

			}

			public void onSwipeLeft() {

				if (down == true)

				{

					Thread t = new Thread() {
						public void run() {

							mPreview.flipit();

						}
					};

					t.start();

				}

			}

			public void onSwipeBottom() {

				if (down == true)

				{

					Thread t = new Thread() {
						public void run() {

							mPreview.upsidedownit();

						}
					};

					t.start();

				}

			}

		});

		// One stream at most, on the notification stream; load is asynchronous, so the sound plays
		// only once loading has finished.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		shutterSound = soundPool.load(this, R.raw.camera_click, 0);

		// shot
		Button button_shot = (Button) findViewById(R.id.button_shot);
		button_shot.setOnClickListener(this);

		// gallery
		RelativeLayout button_gallery = (RelativeLayout) findViewById(R.id.button_gallery);
		button_gallery.setOnClickListener(this);

		// settings
		RelativeLayout button_settings = (RelativeLayout) findViewById(R.id.button_settings);
		button_settings.setOnClickListener(this);

		// modes select
		Switch swmodcam = (Switch) findViewById(R.id.switch_modes_camera);
		swmodcam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchmodes();
			}
		});

		// slider
		slbar = (SeekBar) findViewById(R.id.seekBar1);
		// Max progress is the width of the frequency range, so progress 0 maps to fmin.
		slbar.setMax(fmax - fmin);

		// switch (flash)
		switcher = (Switch) findViewById(R.id.switch_modes_flash);
		switcher.setOnCheckedChangeListener(this);

		// seek bar
		slbar.setOnSeekBarChangeListener(this);

		// rotate back/face camera
		RelativeLayout button_swith = (RelativeLayout) findViewById(R.id.button_swith);
		// Same flipit call as the horizontal swipes, also skipped during a pinch.
		button_swith.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (down == true)

				{
					Thread t = new Thread() {
						public void run() {

							mPreview.flipit();

						}
					};
					t.start();

				}

			}

		});

		// popup
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.settings, null);
		popupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// flash mode switchers
		flmode = (Switch) popupView.findViewById(R.id.flmode);
		fmode = (Switch) popupView.findViewById(R.id.fmode);
		// INFLASHSTATUS, not isChecked, decides the new state: the flag is toggled and setChecked
		// forces the switch to match it.
		flmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (currentCameraId == 0) {

					if (INFLASHSTATUS == 0) {
						flmode.setChecked(true);
						INFLASHSTATUS = 1;
					}

					else {
						flmode.setChecked(false);
						INFLASHSTATUS = 0;
					}

				}

			}
		});
		fmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (currentCameraId == 0) {

					// Unlike flmode, this applies right away, switching the camera torch on or off
					// as INFLASHSTATUSFULL toggles.
					Camera.Parameters params = mPreview.getCamera().getParameters();

					if (INFLASHSTATUSFULL == 0) {

						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

						fmode.setChecked(true);
						INFLASHSTATUSFULL = 1;
					} else {
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						fmode.setChecked(false);
						INFLASHSTATUSFULL = 0;
					}

					mPreview.getCamera().setParameters(params);

				}

			}
		});

	}

	/**
	 * Opens VideoMode on any change of the mode switch, whether checked or unchecked; this
	 * activity stays on the back stack.
	 */
	private void switchmodes() {
		Intent intent = new Intent(this, VideoMode.class);
		startActivity(intent);
	}

	/**
	 * ACTION_MASK strips the pointer index so second-finger events match ACTION_POINTER_DOWN and
	 * UP. The event is always consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			down = true;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			down = false;

			// Spacing at pinch start; zoom factors are always measured against it, not against the
			// previous move.
			oldDist = spacing(event);

			// The 10 px threshold keeps a near-zero spacing out of the divisor used on moves.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = 1;
			}

			break;

		case MotionEvent.ACTION_POINTER_UP:

			down = false;
			mode = 0;

			break;
		case MotionEvent.ACTION_UP:

			down = true;

			mode = 0;

			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Ratio to the starting spacing: fingers going from 200 px to 300 px apart
					// pass 1.5 to zoomin, on every move event.
					float m = newDist / oldDist;

					mPreview.zoomin(m);

				}

			}
			break;

		}

		return true;

	}

	/**
	 * Straight-line distance between the first two pointers; dx 30 and dy 40 give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onDestroy()

	{
		super.onDestroy();

		// Stops the preview, finishes any constant generator and releases the sound pool when the
		// activity is destroyed.
		mPreview.onStop();

		if (generator != null) {

			generator.finish();

		}

		soundPool.release();

	}

	@Override
	public void onPause()

	{
		super.onPause();

		mPreview.onPause();

		if (generator != null) {

			generator.finish();

		}

		// Pairs with the registerReceiver call in onResume; the receiver object is replaced on
		// every resume.
		unregisterReceiver(mListener);

		mSmartPosition.stopListening();

	}

	@Override
	public void onResume()

	{
		super.onResume();

		// Creates a new SmartPosition on every resume, which onPause stops.
		startPosition();

		mListener = new HeadsetListenerPhotoSmall(PhotoModeSmall.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		registerReceiver(mListener, filter);

		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Compared with the raw music-stream volume index, not a fraction of the device maximum.
		int mediaMax = 8;

		if (volume < mediaMax) {
			Toast.makeText(
					this,
					"Please volume media up to MAX",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {

		if (view == slbar) {
			if (generator != null) {
				// Frequency follows the slider live, but only while a constant generator exists.
				generator.setFrequency(slbar.getProgress() + fmin);
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar view) {
		if (view == slbar) {
			if (generator != null) {
				generator.setFrequency(slbar.getProgress() + fmin);
			}
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar view) {
		if (view == slbar) {
			if (generator != null) {
				generator.setFrequency(slbar.getProgress() + fmin);
			}
		}

	}

	/**
	 * In flash mode only flmode can be clicked, and in constant mode only fmode.
	 */
	public void showPopup(View anchorView) {

		if (STATUSFLASHMODE == 1) {
			fmode.setClickable(false);
			flmode.setClickable(true);
		} else {
			fmode.setClickable(true);
			flmode.setClickable(false);
		}

		popupWindow.setFocusable(true);
		// A background drawable combined with focusable lets a touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable());

		int[] location = new int[2];
		// Get the anchor view's location on screen
		anchorView.getLocationOnScreen(location);

		// Places the popup to the left of the anchor and just below it: an 80x80 anchor at
		// (600,100) puts it at (504,180).
		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY,
				(location[0] - anchorView.getWidth() - 16),
				location[1] + anchorView.getHeight());

	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		switch (viewId) {

		case R.id.button_gallery:

			Intent i = new Intent(Intent.ACTION_VIEW,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);

			break;

		case R.id.button_shot:

			buttonShotnoActivity();

			// The back sequence runs when the preview's camera id equals currentCameraId; any
			// other id runs the face sequence.
			if (currentCameraId == mPreview.getCameraId()) {
				shotStartBack();
			} else {
				shotStartFace();
			}
			break;

		case R.id.button_settings:

			// The settings popup opens only on devices that report a camera flash.
			boolean hasFlash = getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

			if (hasFlash) {

				showPopup(v);

			}
			break;

		}

	}

	// SHOT BACK CAM
	private void shotStartBack()

	{

		// Back camera, in flash mode and in constant light alike: decodeFile turns the picture by
		// the phone's position.
		camerid = 6;

		// In constant mode all pulse steps are skipped and only the capture thread below runs.
		if (STATUSFLASHMODE == 1) {

			pulsegenerator = new GeneratorPulseThread(this);

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(params);
			}

			mPreview.autofocus();

			// preflash
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					// Preflash pulse runs on a background-priority thread while the calling thread
					// sleeps for the same bpr value.
					pulsegenerator.xgenerate(8000, bpr);
				}
			}).start();
			try {
				// These sleeps block the calling thread, which is the main thread when started
				// from onClick or a key: about 1600 + 80 ms here.
				Thread.sleep(bpr);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mPreview.getCamera().setParameters(params);
			}

			try {
				Thread.sleep(bpf);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Torch back on for the main flash, after the bpf dark gap.
			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(params);
			}

			// flash
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

					// Main flash pulse starts after the preflash and gap; the capture thread
					// starts right after it.
					pulsegenerator.xgenerate(9900, 1000);
				}
			}).start();

		}

		// capture
		new Thread(new Runnable() {
			public void run() {

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

				try {
					// Waits bpps (350 ms) so the picture is taken while the main flash pulse is
					// running.
					Thread.sleep(bpps);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mPreview.getCamera().takePicture(null, null, photoCallback);
				// Read after takePicture returns and before photoCallback's save runs, so
				// decodeFile sees this shot's position.
				stempOrientRounded = mSmartPosition.getOrientationRounded();

			}
		}).start();

	}

	// SHOT FACE CAM
	private void shotStartFace()

	{
		camerid = 8;

		if (STATUSFLASHMODE == 1) {

			pulsegenerator = new GeneratorPulseThread(this);

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(params);
			}

			// preflash
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					// Face preflash uses fpr (1200 ms) for both the pulse and the following sleep.
					pulsegenerator.xgenerate(6000, fpr);
				}
			}).start();

			try {
				Thread.sleep(fpr);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mPreview.getCamera().setParameters(params);
			}

			try {
				// Fixed 50 ms dark gap, in place of the back sequence's bpf.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(params);
			}

			// flash
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					try {
						// The face flash pulse starts 200 ms after this thread starts, and the
						// capture thread fires 500 ms after its own start, so the picture falls
						// 300 ms into the flash.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pulsegenerator.xgenerate(9000, fsh);
				}
			}).start();

		}

		// capture
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mPreview.getCamera().takePicture(null, null, photoCallback);

			}
		}).start();

	}

	// WAIT ALL PROCESS
	public void buttonShotActivity() {

		Button button_shot = (Button) findViewById(R.id.button_shot);

		button_shot.setClickable(true);

		butstate = 0;

	}

	/**
	 * Blocks further clicks and, through butstate, further Enter keys until buttonShotActivity
	 * runs.
	 */
	public void buttonShotnoActivity() {

		Button button_shot = (Button) findViewById(R.id.button_shot);

		button_shot.setClickable(false);

		butstate = 1;

	}

	// SWITCHER LISTENER
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isSwitched) {

		if (STATUSFLASHMODE == 1) {

			slbar.setVisibility(View.VISIBLE);

			if (view == switcher) {

				if (isSwitched == false) {

					if (generator != null) {
						generator.finish();
					}

					generator = new GeneratorConstThread(this, slbar.getProgress() + fmin);

				}

				else

				{
					if (generator != null) {
						generator.finish();
						generator = null;
					}

				}

			}

			STATUSFLASHMODE = 0;

		}

		else

		{

			slbar.setVisibility(View.GONE);

			generator.finish();
			generator = null;

			STATUSFLASHMODE = 1;

			if (INFLASHSTATUSFULL == 1) {
				Camera.Parameters params = mPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				INFLASHSTATUSFULL = 0;

			mPreview.getCamera().setParameters(params);
			
			}
			
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean consumed;

		// Intercept up keypress
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP) && (butstate == 0)) {
			buttonShotnoActivity();

			if (currentCameraId == mPreview.getCameraId()) {
				shotStartBack();
			} else {
				shotStartFace();
			}
			consumed = true;
		} else {
			consumed = super.dispatchKeyEvent(event);
		}

		return consumed;
	}

	// PHOTO CALLBACK
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, final Camera camera) {

			new SavePhotoTask().execute(data);

			if (INFLASHSTATUS == 1) {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			}

			mPreview.getCamera().stopPreview();

			preview.setBackgroundColor(getResources().getColor(R.color.black));

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			new Thread(new Runnable() {
				public void run() {

					// Volume 0.5 on the left channel and 0 on the right, no loop, normal rate.
					soundPool.play(shutterSound, 0.5f, 0, 0, 0, 1.0f);

				}
			}).start();

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mPreview.getCamera().startPreview();

		}

	};

	// SHOT MODE
	private void loadtime() {

		// Fixed timings in milliseconds for both shot sequences; both shot methods read them.
		fpr = 1200;
		fsh = 600;
		bpr = 1600;
		bpf = 80;
		bpps = 350;

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions open here and close in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		FlurryAgent.onStartSession(this, MirivoApplication.FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		FlurryAgent.onEndSession(this);
	}

	private void startPosition() {
		// Create listener
		mSmartPosition = new SmartPosition(this, new PositionListener() {

					@Override
					public void onSensorChanged(
							int mOrientationRounded) {

					}

				}

		);

		mSmartPosition.startListening();

	}

	/**
	 * Handles one JPEG per execute call, in jpeg[0], and always returns null.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... jpeg) {
			final String root = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).toString();

			File parentDirectory = new File(root + "/flashcam");
			parentDirectory.mkdirs();

			final String fileName = "flashcam-";
			final String fileExtension = ".jpg";

			// Names files by month, day and time to the second: a shot on 3 March at 14:05:09
			// becomes flashcam-0303-140509.jpg, and two shots in the same second share one path,
			// so the later one overwrites the earlier.
			SimpleDateFormat s = new SimpleDateFormat("MMdd-HHmmss");
			Date now = new Date();
			final File photo = new File(parentDirectory + File.separator
					+ fileName + s.format(now) + fileExtension);

			// Save photo
			try {
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				fos.write(jpeg[0]);
				fos.close();
			} catch (IOException e) {
				// A failed write is only logged; the steps below still run against the same path.
				Log.e("Glowbox photo save", "Exception in photoCallback", e);
			}

			// Decodes and rotates the saved file on its own thread, then overwrites the same path
			// as JPEG quality 90. A picture that doesn't decode is kept as taken.
			Thread rewrite = new Thread(new Runnable() {
				public void run() {

					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

					Bitmap bmp = decodeFile(photo.getPath(), camerid);

					if (bmp == null) {
						return;
					}

					try {
						FileOutputStream out = new FileOutputStream(photo.getPath());
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			rewrite.start();

			// Registration in MediaStore waits for the rewrite to finish, so the _size read below
			// is the rewritten file's.
			try {
				rewrite.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			mSmartPosition.getOrientationRounded();

			Date taken = new Date();

			ContentValues values = new ContentValues(10);
			values.put(MediaStore.Images.ImageColumns.TITLE, photo.getName());
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photo.getName());
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken.getTime());
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, taken.getTime());
			values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, taken.getTime());
			// Bucket id and name are the lower-cased parent path and the lower-cased folder name.
			values.put(MediaStore.Images.ImageColumns.BUCKET_ID, photo.getParentFile().toString().toLowerCase());
			values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, photo.getParentFile().getName().toLowerCase());
			// Read after rewrite.join, so this is the size of the re-encoded file.
			values.put("_size", photo.length());
			values.put(MediaStore.Images.ImageColumns.DATA, photo.getAbsolutePath());

			ContentResolver contentResolver = PhotoModeSmall.this
					.getApplicationContext().getContentResolver();
			// Adds the row pointing at the file's absolute path, so the gallery can show it.
			contentResolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Re-enables the shot button and resets butstate after a further 500 ms, on the main
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					buttonShotActivity();
				}
			});

			return null;
		}

		/**
		 * Starts from the file's EXIF orientation, defaulting to normal. For back shots, portrait
		 * forces 90, landscape-left forces normal and upside-down forces 180, while other
		 * positions keep the EXIF value. Face shots always use 270. A portrait back shot of
		 * 1280x720 comes out 720x1280. Any exception returns null, so the file stays as written.
		 */
		public Bitmap decodeFile(String path, int camerid) {

			try {

				Bitmap bm;

				if (path == null) {
					return null;
				}

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				int scale = 0;

				int IMAGE_MAX_THUMB_SIZE = 70;

				while (true) {

					if (width_tmp / 2 < IMAGE_MAX_THUMB_SIZE
							|| height_tmp / 2 < IMAGE_MAX_THUMB_SIZE) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale++;
				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bm = BitmapFactory.decodeFile(path, o2);

				ExifInterface ei = new ExifInterface(path);

				int orientation = ei.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				if (camerid == 6) {

					if (stempOrientRounded == SmartPosition.PORTRAIT) {
						orientation = ExifInterface.ORIENTATION_ROTATE_90;
					}

					if (stempOrientRounded == SmartPosition.LANDSCAPE_LEFT) {
						orientation = ExifInterface.ORIENTATION_NORMAL;
					}

					if (stempOrientRounded == SmartPosition.UPSIDE_DOWN) {
						orientation = ExifInterface.ORIENTATION_ROTATE_180;

					}

				}

				if (camerid == 8) {
					orientation = ExifInterface.ORIENTATION_ROTATE_270;
				}

				// Only 90, 180 and 270 rotate; any other orientation value returns the decoded
				// bitmap unchanged.
				Matrix m = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					m.postRotate(180);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), m, true);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					m.postRotate(90);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), m, true);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					m.postRotate(270);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), m, true);
				}

				return bm;

			}

			catch (Exception e)

			{

				return null;

			}

		}

	}

}
