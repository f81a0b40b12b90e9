/*
 * Feeds every touch event to a GestureDetector and turns each fling into at most one swipe
 * callback. The larger of the horizontal and vertical travel picks the axis, and its sign picks
 * the side. The four callbacks do nothing unless a subclass overrides them.
 */
package com.allelix.com.func;

import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Calls the swipe method of a fling's main direction; the screens override the ones they use.
 */
public class OnSwipeTouchListener implements OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector = new GestureDetector(new SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event keeps the detector tracking the gesture so it can report the
			// fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (Math.abs(dx) > Math.abs(dy)) {
				// A fling needs at least 100 px of travel and 100 px/s along its main axis;
				// otherwise there is no callback and the method returns false.
				if (Math.abs(dx) < SWIPE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) {
					return false;
				}
				if (dx > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
			} else {
				if (Math.abs(dy) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) {
					return false;
				}
				// Screen y grows downward, so positive dy is a swipe toward the bottom.
				if (dy > 0) {
					onSwipeBottom();
				} else {
					onSwipeTop();
				}
			}
			return true;
		}
	});

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
