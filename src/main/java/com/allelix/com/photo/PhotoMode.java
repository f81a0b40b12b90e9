/*
 * Runs a camera screen that takes photos with timed sequences from a GeneratorPulseThread,
 * switches the flash torch, saves each JPEG under the DCIM folder and adds it to the media store.
 * A shot starts from the shot button or an Enter key-up, which disables the button and runs
 * shotStartBack or shotStartFace; these set camerid and call takePicture from worker threads.
 * photoCallback hands the bytes to SavePhotoTask, which rotates, saves and indexes the photo and
 * then re-enables the button on the main thread. Shared fields carry state across these steps:
 * camerid and stempOrientRounded steer rotation, INFLASHSTATUS decides torch switching, and
 * STATUSFLASHMODE picks between pulse shots and a constant generator tuned by the seek bar.
 * onResume creates the orientation tracker and headset receiver that onPause tears down, and
 * loadtime sets per-model delays in onCreate before any shot can read them.
 */
package com.allelix.com.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.Toast;

import com.allelix.com.MirivoApplication;
import com.allelix.com.R;
import com.allelix.com.func.CameraPreview;
import com.allelix.com.func.OnSwipeTouchListener;
import com.allelix.com.func.PositionListener;
import com.allelix.com.func.ServiceNoSleep;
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

/**
 * Acts as the listener for the shot, gallery, settings and switch buttons, the flash-mode switch
 * and the frequency seek bar, all registered in onCreate.
 */
public class PhotoMode extends Activity implements OnCheckedChangeListener, OnSeekBarChangeListener, OnClickListener {
	private CameraPreview mPreview;
	private GeneratorPulseThread pulsegenerator;
	private SmartPosition mSmartPosition;
	private HeadsetListenerPhoto mListener;
	FrameLayout preview;
	public String brand, model;	
	/**
	 * Orientation sampled just after takePicture on the back-camera path; decodeFile reads it to
	 * choose the rotation.
	 */
	private int stempOrientRounded = SmartPosition.PORTRAIT;
	/**
	 * Finger spacing when the pinch began; zoom ratios are measured against it, not against the
	 * previous move.
	 */
	private float oldDist = 1f;
	private PointF mid = new PointF();
	/**
	 * 1 while a pinch is armed, which needs a second finger more than 10 px away; otherwise 0.
	 */
	private int mode = 0;
	private boolean down = true;
	/**
	 * STATUSFLASHMODE 1 means shots run the pulse sequence and the seek bar is hidden, 0 means the
	 * constant generator mode; INFLASHSTATUS 1 adds torch switching around pulses;
	 * INFLASHSTATUSFULL 1 means fmode holds the torch on; camerid 6 or 8 picks the rotation rule
	 * in decodeFile; butstate 1 blocks the Enter-key shot.
	 */
	private int currentCameraId = 0, butstate = 0, STATUSFLASHMODE = 1,
			INFLASHSTATUSFULL = 0, INFLASHSTATUS = 0, camerid = 1,
			backpreview = 6000, backflash = 8000;
	private SeekBar slbar;
	private Switch switcher;
	/**
	 * Seek-bar progress 0..8000 maps to 1300..9300 by adding fmin.
	 */
	public final static int fmin = 1300, fmax = 9300;
	private GeneratorConstThread generator;
	PopupWindow popupWindow;
	Switch flmode, fmode;
	/**
	 * Per-model delays in ms set by loadtime; for a model it doesn't list they stay 0.
	 */
	private int fpr, fsh, bpr, bpf, bpps;
	SoundPool soundPool;
	private int shutterSound;
	private static final int RESULT_LOAD_IMAGE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photomode);
		Intent intent2 = new Intent(PhotoMode.this, ServiceNoSleep.class);
		startService(intent2);
		// Must run before any shot, because shotStartBack and shotStartFace read the delays it
		// sets.
		loadtime();
		mPreview = new CameraPreview(this);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		// Each swipe runs the flip on a new thread, and only while down is true, so a two-finger
		// gesture doesn't flip the preview.
		mPreview.setOnTouchListener(new OnSwipeTouchListener() {
			public void onSwipeRight() {
				if (down) {
					Thread t = new Thread() {
						public void run() {
							mPreview.flipit();
						}
					};
					t.start();
				}
			}

			public void onSwipeLeft() {
				if (down) {
					Thread t = new Thread() {
						public void run() {
							mPreview.flipit();
						}
					};
					t.start();
				}
			}

			public void onSwipeTop() {
				if (down) {
					Thread t = new Thread() {
						public void run() {
							mPreview.upsidedownit();
						}
					};
					t.start();
				}
			}

			public void onSwipeBottom() {
				if (down) {
					Thread t = new Thread() {
						public void run() {
							mPreview.upsidedownit();
						}
					};
					t.start();
				}
			}
		});
		// One stream at a time on the notification stream; load returns at once and decodes in the
		// background.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		shutterSound = soundPool.load(this, R.raw.camera_click, 0);
		Button button_shot = (Button) findViewById(R.id.button_shot);
		button_shot.setOnClickListener(this);
		RelativeLayout button_gallery = (RelativeLayout) findViewById(R.id.button_gallery);
		button_gallery.setOnClickListener(this);
		RelativeLayout button_settings = (RelativeLayout) findViewById(R.id.button_settings);
		button_settings.setOnClickListener(this);
		Switch swmodcam = (Switch) findViewById(R.id.switch_modes_camera);
		swmodcam.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchmodes();
			}
		});
		slbar = (SeekBar) findViewById(R.id.seekBar1);
		// Progress runs 0..8000, so progress + fmin spans fmin..fmax.
		slbar.setMax(fmax - fmin);
		switcher = (Switch) findViewById(R.id.switch_modes_flash);
		switcher.setOnCheckedChangeListener(this);
		slbar.setOnSeekBarChangeListener(this);
		RelativeLayout button_swith = (RelativeLayout) findViewById(R.id.button_swith);
		button_swith.setOnClickListener(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.settings, null);
		popupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flmode = (Switch) popupView.findViewById(R.id.flmode);
		fmode = (Switch) popupView.findViewById(R.id.fmode);
		// Ignores isChecked and flips INFLASHSTATUS, then sets the switch to match the flag, only
		// when currentCameraId is 0.
		flmode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (currentCameraId == 0) {
					if (INFLASHSTATUS == 0) {
						flmode.setChecked(true);
						INFLASHSTATUS = 1;
					} else {
						flmode.setChecked(false);
						INFLASHSTATUS = 0;
					}
				}
			}
		});
		// Turns the torch on or off at once by flipping INFLASHSTATUSFULL, ignoring isChecked;
		// leaving constant mode in onCheckedChanged turns it off again.
		fmode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (currentCameraId == 0) {
					Parameters param = mPreview.getCamera().getParameters();
					if (INFLASHSTATUSFULL == 0) {
						param.setFlashMode(Parameters.FLASH_MODE_TORCH);
						fmode.setChecked(true);
						INFLASHSTATUSFULL = 1;
					} else {
						param.setFlashMode(Parameters.FLASH_MODE_OFF);
						fmode.setChecked(false);
						INFLASHSTATUSFULL = 0;
					}
					mPreview.getCamera().setParameters(param);
				}
			}
		});
	}

	/**
	 * Runs on every change of the mode switch, in either direction.
	 */
	private void switchmodes() {
		Intent intent2 = new Intent(PhotoMode.this, VideoMode.class);
		startActivity(intent2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// down starts true and is false from a second finger's touch until a touch-up. The swipe
		// flips check it, so a pinch never flips the preview.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			down = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			down = false;
			// Spacing at pinch start; at 10 px or less the pinch isn't armed and moves don't zoom.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = 1;
			}
			break;
		case MotionEvent.ACTION_UP:
			down = true;
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			down = false;
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Example: fingers 200 px apart at the start and 300 px now give m = 1.5; the
					// ratio stays relative to the start because oldDist isn't updated on move.
					float m = newDist / oldDist;
					mPreview.zoomin(m);
				}
			}
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		// Euclidean distance of the first two pointers, e.g. offsets 30 and 40 give 50; it is
		// reached only with two pointers down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		// Averages both pointers, e.g. x 100 and 300 give 200.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the preview, the constant generator if any, and frees the sound pool.
		mPreview.onStop();
		if (generator != null) {
			generator.finish();
		}
		soundPool.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPreview.onPause();
		if (generator != null) {
			generator.finish();
		}
		// Undoes the receiver and tracker created in onResume; these calls must stay paired with
		// it.
		unregisterReceiver(mListener);
		mSmartPosition.stopListening();
	}

	@Override
	public void onResume() {
		super.onResume();
		startPosition();
		mListener = new HeadsetListenerPhoto(PhotoMode.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(mListener, filter);
		// Warns when the music stream volume is below 8.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (current < 8) {
			Toast.makeText(PhotoMode.this, "Please volume media up to MAX",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
		// Reads slbar's progress rather than the argument and adds fmin, e.g. progress 2000 sets
		// 3300; does nothing while no constant generator exists.
		if (view == slbar & generator != null) {
			generator.setFrequency(slbar.getProgress() + fmin);
		}
	}

	public void onStartTrackingTouch(SeekBar view) {
		if (view == slbar & generator != null) {
			generator.setFrequency(slbar.getProgress() + fmin);
		}
	}

	public void onStopTrackingTouch(SeekBar view) {
		if (view == slbar & generator != null) {
			generator.setFrequency(slbar.getProgress() + fmin);
		}
	}

	public void showPopup(View anchorView) {
		// In pulse mode only flmode can be clicked, and in constant mode only fmode.
		if (STATUSFLASHMODE == 1) {
			fmode.setClickable(false);
			flmode.setClickable(true);
		} else {
			fmode.setClickable(true);
			flmode.setClickable(false);
		}
		popupWindow.setFocusable(true);
		// Setting a background lets taps outside dismiss the focusable popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		// Places the popup left of the anchor and below it, e.g. an 80x80 anchor at (600, 100)
		// gives (504, 180).
		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0]
				- anchorView.getWidth() - 16, location[1]
				+ anchorView.getHeight());
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch (i) {
		// Disables the button first, so a second press or Enter key-up can't start another shot
		// until SavePhotoTask re-enables it.
		case R.id.button_shot:
			buttonShotnoActivity();
			// currentCameraId holds 0, so the back-camera sequence runs when the preview reports
			// camera 0 and the front one otherwise.
			if (currentCameraId == mPreview.getCameraId()) {
				shotStartBack();
			} else {
				shotStartFace();
			}
			break;

		case R.id.button_settings:
			// The popup opens only on devices that report a camera flash.
			boolean state = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH);
			if (state) {
				showPopup(v);
			}
			break;

		case R.id.button_gallery:
			Intent i1 = new Intent(Intent.ACTION_VIEW,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i1, RESULT_LOAD_IMAGE);
			break;

		case R.id.button_swith:
			if (down) {
				Thread t = new Thread() {
					public void run() {
						mPreview.flipit();
					}
				};
				t.start();
			}
			break;
		}
	}

	private void shotStartBack() {
		// Tells decodeFile to use the back-camera rotation rule.
		camerid = 6;
		if (STATUSFLASHMODE == 1) {
			pulsegenerator = new GeneratorPulseThread(PhotoMode.this);
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(param);
			}
			mPreview.autofocus();
			// The first xgenerate call runs on a worker while this thread times the torch changes
			// around it.
			new Thread(new Runnable() {
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					pulsegenerator.xgenerate(9400, bpr);
				}
			}).start();
			// These sleeps run on the calling thread, the main thread for clicks and keys, so the
			// UI waits bpr + bpf ms, e.g. 1500 + 60.
			try {
				Thread.sleep(bpr);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				mPreview.getCamera().setParameters(param);
			}
			try {
				Thread.sleep(bpf);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Turns the torch back on before the second xgenerate call.
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(param);
			}
			new Thread(new Runnable() {
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					pulsegenerator.xgenerate(15750, 300);
				}
			}).start();
		}
		// Runs in every mode: waits bpps ms, then takes the picture and records orientation right
		// after takePicture returns.
		new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				try {
					Thread.sleep(bpps);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				FlurryAgent.logEvent("Photo using back camera");
				mPreview.getCamera().takePicture(null, null, photoCallback);
				stempOrientRounded = mSmartPosition.getOrientationRounded();
			}
		}).start();
	}

	private void shotStartFace() {
		// Tells decodeFile to rotate this shot by 270 degrees.
		camerid = 8;
		if (STATUSFLASHMODE == 1) {
			pulsegenerator = new GeneratorPulseThread(PhotoMode.this);
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(param);
			}
			new Thread(new Runnable() {
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					// Uses backpreview and fpr, which loadtime may change per model.
					pulsegenerator.xgenerate(backpreview, fpr);
				}
			}).start();
			try {
				Thread.sleep(fpr);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				mPreview.getCamera().setParameters(param);
			}
			try {
				// A fixed 50 ms gap with the torch off, in place of bpf on the back path.
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mPreview.getCamera().setParameters(param);
			}
			new Thread(new Runnable() {
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					try {
						// The second xgenerate call starts 200 ms after its thread begins and uses
						// backflash and fsh.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pulsegenerator.xgenerate(backflash, fsh);
				}
			}).start();
		}
		// Waits a fixed 500 ms rather than bpps; no orientation is sampled because front shots
		// always get the 270 rule.
		new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPreview.getCamera().takePicture(null, null, photoCallback);
				FlurryAgent.logEvent("Photo using front camera");
			}
		}).start();
	}

	/**
	 * Called from SavePhotoTask on the main thread once a save completes.
	 */
	public void buttonShotActivity() {
		Button button = (Button) findViewById(R.id.button_shot);
		button.setClickable(true);
		butstate = 0;
	}

	/**
	 * butstate 1 also stops dispatchKeyEvent from starting an Enter-key shot.
	 */
	public void buttonShotnoActivity() {
		Button button = (Button) findViewById(R.id.button_shot);
		button.setClickable(false);
		butstate = 1;
	}

	/**
	 * Each change flips STATUSFLASHMODE whatever isSwitched is: leaving pulse mode shows the bar
	 * and, for switcher, restarts or stops the constant generator; returning hides the bar, ends
	 * the generator and turns off a torch held by fmode.
	 */
	public void onCheckedChanged(CompoundButton view, boolean isSwitched) {
		if (STATUSFLASHMODE == 1) {
			slbar.setVisibility(View.VISIBLE);
			if (view == switcher) {
				if (isSwitched == false) {
					if (generator != null) {
						generator.finish();
					}
					// Any earlier generator is finished first, so at most one runs, started at the
					// current bar frequency.
					generator = new GeneratorConstThread(PhotoMode.this,
							slbar.getProgress() + fmin);
				} else {
					if (generator != null) {
						generator.finish();
						generator = null;
					}
				}
			}
			STATUSFLASHMODE = 0;
		} else {
			slbar.setVisibility(View.GONE);
			generator.finish();
			generator = null;
			STATUSFLASHMODE = 1;
			if (INFLASHSTATUSFULL == 1) {
				Camera.Parameters param = mPreview.getCamera().getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				INFLASHSTATUSFULL = 0;
				mPreview.getCamera().setParameters(param);
			}
		}
	}

	@SuppressLint("InlinedApi")
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// An Enter key-up while butstate is 0 starts a shot and consumes the event; every other
		// key goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_UP && butstate == 0) {
			buttonShotnoActivity();
			if (currentCameraId == mPreview.getCameraId()) {
				shotStartBack();
			} else {
				shotStartFace();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/** Photo Call Back */

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {

		public void onPictureTaken(final byte[] data, Camera camera) {
			// Saving starts first with the raw bytes, before the preview is stopped and restarted.
			new SavePhotoTask().execute(data);
			if (INFLASHSTATUS == 1) {
				Camera.Parameters param = camera.getParameters();
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);
			}
			// The preview area shows black while the preview is stopped.
			mPreview.getCamera().stopPreview();
			preview.setBackgroundColor(getResources().getColor(R.color.black));
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			new Thread(new Runnable() {
				public void run() {
					// Left volume 0.5, right 0, priority 0, no loop, normal rate.
					soundPool.play(
							shutterSound, 0.5f,
							0.0f, 0, 0, 1.0f);
				}
			}).start();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The preview restarts about 600 ms after it stopped.
			mPreview.getCamera().startPreview();
		}
	};

	/** Photo Save Task */

	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... jpeg) {
			String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
			File baseDir = new File(root + "/allelix");
			// The folder may already exist; the file is written either way.
			baseDir.mkdirs();
			final String fileName = "allelix-";
			final String fileExtension = ".jpg";
			SimpleDateFormat formatter = new SimpleDateFormat("MMdd-HHmmss");
			Date now = new Date();
			// The name has no year and only second resolution, so two shots in the same second
			// write the same file, for example allelix-0314-153012.jpg.
			final File photo = new File(baseDir + File.separator + fileName + formatter.format(now) + fileExtension);
			try {
				// Writes the camera's JPEG first so ExifInterface in decodeFile can read its
				// orientation.
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				fos.write(jpeg[0]);
				fos.close();
			} catch (IOException e) {
				Log.e("Mirivo photo save", "Exception in photoCallback", e);
			}
			// Overwrites the saved JPEG with the rotated bitmap at quality 90. The rotation is in
			// the pixels now, because Bitmap.compress writes no EXIF orientation. A picture that
			// doesn't decode is kept as taken.
			Thread rewrite = new Thread(new Runnable() {
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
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
			// Waits for the rewrite, so photo.length() for the media entry is the final size.
			try {
				rewrite.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mSmartPosition.getOrientationRounded();
			Date date = new Date();
			ContentValues values = new ContentValues(10);
			// Title and display name are both the file name, e.g. allelix-0314-153012.jpg.
			values.put(MediaStore.MediaColumns.TITLE, photo.getName());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, photo.getName());
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date.getTime());
			values.put(MediaStore.Images.Media.DATE_ADDED, date.getTime());
			values.put(MediaStore.Images.Media.DATE_MODIFIED, date.getTime());
			// Bucket fields use the lowercased folder path and folder name.
			values.put(MediaStore.Images.ImageColumns.BUCKET_ID, photo
					.getParentFile().toString().toLowerCase());
			values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					photo.getParentFile().getName().toLowerCase());
			values.put(MediaStore.MediaColumns.SIZE, photo.length());
			values.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
			final ContentResolver contentResolver = PhotoMode.this
					.getApplicationContext().getContentResolver();
			contentResolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// Adds 500 ms before the button comes back.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Re-enables the shot button and resets butstate to 0, on the main thread, which ends
			// the guard set by buttonShotnoActivity.
			runOnUiThread(new Runnable() {
				public void run() {
					buttonShotActivity();
				}
			});
			return null;
		}

		/**
		 * Decodes the saved JPEG and rotates it by a rule picked from camerid, stempOrientRounded
		 * and the file's EXIF orientation; returns null for a null path or any exception.
		 */
		public Bitmap decodeFile(String filePath, int camerid) {
			if (filePath == null) {
				return null;
			} else {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The loop below starts from the width and height held in options.
					options.inJustDecodeBounds = true;
					int width_tmp = options.outWidth, height_tmp = options.outHeight;
					int scale = 0;
					// Halves both sides while each half stays at least 70, counting halvings in
					// scale; e.g. 300x200 becomes 150x100 with scale 1, then stops since 100 / 2
					// is below 70.
					while (true) {
						if (width_tmp / 2 < 70 || height_tmp / 2 < 70) {
							break;
						} else {
							width_tmp /= 2;
							height_tmp /= 2;
							scale++;
						}
					}
					options = new BitmapFactory.Options();
					// Sample sizes of 1 or less decode at full size.
					options.inSampleSize = scale;
					Bitmap b = BitmapFactory.decodeFile(filePath, options);
					ExifInterface exif = new ExifInterface(filePath);
					// A JPEG without the tag counts as normal orientation.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					// For back shots the sampled orientation overrides EXIF: portrait gives 90,
					// landscape-left none, upside-down 180; any other value keeps the EXIF value.
					if (camerid == 6) {
						if (stempOrientRounded == SmartPosition.PORTRAIT)
							orientation = ExifInterface.ORIENTATION_ROTATE_90;
						if (stempOrientRounded == SmartPosition.LANDSCAPE_LEFT)
							orientation = ExifInterface.ORIENTATION_NORMAL;
						if (stempOrientRounded == SmartPosition.UPSIDE_DOWN)
							orientation = ExifInterface.ORIENTATION_ROTATE_180;
					}
					if (camerid == 8) {
						orientation = ExifInterface.ORIENTATION_ROTATE_270;
					}
					Matrix matrix = new Matrix();
					// Rotating by 90 or 270 swaps the sides, e.g. 4000x3000 becomes 3000x4000;
					// filtering smooths the result.
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						matrix.postRotate(180);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
								b.getHeight(), matrix, true);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						matrix.postRotate(90);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
								b.getHeight(), matrix, true);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						matrix.postRotate(270);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
								b.getHeight(), matrix, true);
					}
					// Normal and any other orientation values return the bitmap unrotated.
					return b;
				} catch (Exception e) {
					// A failed decode leaves b null, so a rotation throws here and the caller
					// keeps the file as taken.
					return null;
				}
			}
		}
	};

	/** Per-device timing values (ms) for the flash pulses and the shot delay. */
	private void loadtime() {
		// Matches Build.MODEL exactly; the listed models are distinct, so at most one block
		// applies.
		model = Build.MODEL;
		if ("SPH-L710".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1500;
			bpf = 60;
			bpps = 500;
		}
		if ("HTC One X".equals(model)) {
			fpr = 800;
			fsh = 600;
			bpr = 1500;
			bpf = 50;
			bpps = 300;
		}
		if ("GT-I9500".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1600;
			bpf = 60;
			bpps = 400;
		}
		if ("GSmart GS202".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1300;
			bpf = 50;
			bpps = 10;
		}
		if ("GT-I9100".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1600;
			bpf = 80;
			bpps = 400;
		}
		if ("HTC One dual sim".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1600;
			bpf = 50;
			bpps = 300;
		}
		if ("C6602".equals(model)) {
			fpr = 1200;
			fsh = 600;
			bpr = 1500;
			bpf = 120;
			bpps = 200;
		}
		if ("SM-G900H".equals(model)) {
			fpr = 1200;
			fsh = 700;
			bpr = 1200;
			bpf = 200;
			bpps = 275;
			// Only two models also change backpreview or backflash; the others keep 6000 and 8000.
			backpreview = 5500;
			backflash = 6500;
		}
		if ("QMV7A".equals(model)) {
			fpr = 1300;
			fsh = 600;
			bpr = 1300;
			bpf = 80;
			bpps = 300;
		}
		if ("C6802".equals(model)) {
			fpr = 1000;
			fsh = 400;
			bpr = 1200;
			bpf = 80;
			bpps = 340;
		}
		if ("SM-T520".equals(model)) {
			fpr = 1200;
			fsh = 400;
			bpr = 1200;
			bpf = 80;
			bpps = 270;
			backflash = 7200;
		}
	}

	private void startPosition() {
		// The listener does nothing; the orientation is read on demand with getOrientationRounded.
		mSmartPosition = new SmartPosition(PhotoMode.this,
				new PositionListener() {
					public void onSensorChanged(int orientationRounded) {
					}
				});
		mSmartPosition.startListening();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions opened here are closed in onStop.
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
