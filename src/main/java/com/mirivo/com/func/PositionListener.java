/*
 * Callback interface whose one method receives an orientation as an integer.
 */
package com.mirivo.com.func;

public interface PositionListener {
    void onSensorChanged(int orientation);
}
