/*
 * Converts accelerometer readings into a tilt angle in degrees and a rounded orientation code, and
 * reports that code to a PositionListener. startListening registers this object with the
 * SensorManager. Each reading then updates mOrientationDeg, maps certain angle bands to a rounded
 * code, and calls the listener only when that code changes. stopListening unregisters it.
 */
package com.allelix.com.func;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer (gravity) readings into an angle in degrees and a rounded orientation code.
 */
public class SmartPosition implements SensorEventListener {
	
	private static final int _DATA_X = 0;
	private static final int _DATA_Y = 1;
	private static final int _DATA_Z = 2;
	 /** Values for {@link #getOrientationRounded()} */
	public static final int PORTRAIT = 1;
    public static final int LANDSCAPE_LEFT = 2;
    public static final int UPSIDE_DOWN = 3;
    public static final int LANDSCAPE_RIGHT = 4;
    
    /** Position Unknown
     * Value = 1
     */
    private int ORIENTATION_UNKNOWN = 1;
    /** Orientation Rounded 1 - 4. */
    public int mOrientationRounded;
    
    /**Position Temp value for using  */
    int tempOrientRounded = 0;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private PositionListener mPositionListener;
	/** Orientation in degrees. */
    public int mOrientationDeg;
// Constructor Position
	public SmartPosition(Context context, PositionListener l) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without an accelerometer.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mPositionListener = l;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] gData = event.values;
        int orientation = ORIENTATION_UNKNOWN;
        
        float X = -gData[_DATA_X];
        float Y = -gData[_DATA_Y];
        float Z = -gData[_DATA_Z]; 
		// This is the squared length of the in-plane gravity. The angle is used only when 4(X²+Y²)
		// >= Z², that is, when the in-plane part is at least half the Z part. A device lying flat
		// therefore keeps orientation at ORIENTATION_UNKNOWN (1).
		float magnitude = X * X + Y * Y;
        // Don't trust the angle if the magnitude is small compared to the y value

        if (magnitude * 4 >= Z * Z) {
            float OneEightyOverPi = 57.29577957855f;
            float angle = (float)Math.atan2(-Y, X) * OneEightyOverPi;
            // Example: values (0, -9.8, 0) give X 0 and Y 9.8, and atan2(-9.8, 0) is -90°, so
            // orientation = 90 + 90 = 180. That lands in the 161-190 band as LANDSCAPE_LEFT.
            orientation = 90 - Math.round(angle);
            // normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
        }
        
        // Bands: 191-244 gives PORTRAIT, 161-190 gives LANDSCAPE_LEFT, and 245-269 and 56-89 give
        // UPSIDE_DOWN. Any other angle leaves tempOrientRounded at its last value.
        if (orientation != mOrientationDeg) {
            mOrientationDeg = orientation;
            // Tilting the phone
                if (orientation == -1) {
                    tempOrientRounded = LANDSCAPE_LEFT;
                }
                // round to the closest rotation

                if (orientation > 190 && orientation < 245 ) {
                    tempOrientRounded = PORTRAIT;
                }
                if (orientation > 160 && orientation < 191 ) {
                	tempOrientRounded = LANDSCAPE_LEFT;
                }
                if (orientation > 244 && orientation < 270) {
                	tempOrientRounded = UPSIDE_DOWN;
                }
                if (orientation > 55 && orientation < 90) {
                	tempOrientRounded = UPSIDE_DOWN;
                }
            
    }
        // Both fields start at 0, so the listener hears nothing until a reading first falls in a
        // band; mPositionListener must be non-null by then.
        if (mOrientationRounded != tempOrientRounded) {
        	mOrientationRounded = tempOrientRounded;
        	mPositionListener.onSensorChanged(mOrientationRounded);
        }
    }

    public void startListening() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
    	 mSensorManager.unregisterListener(this);
    }

    public int getOrientationRounded(){
        return mOrientationRounded;
    }
}
