package com.allelix.com.func;

/**
 * Callback for rotation changes, handed to SmartPosition's constructor.
 */
public interface PositionListener {
	/**
     * Listener can get notified when the rotation changed.
     * @param orientation see Constants
     */
    public void onSensorChanged(int orientation);
}
