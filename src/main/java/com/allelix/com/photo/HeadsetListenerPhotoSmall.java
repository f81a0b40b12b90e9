/*
 * Reuses HeadsetListenerPhoto's unplug handling, with a constructor that accepts only a
 * PhotoModeSmall screen.
 */
package com.allelix.com.photo;

/**
 * HeadsetListenerPhoto for PhotoModeSmall.
 */
public class HeadsetListenerPhotoSmall extends HeadsetListenerPhoto {

	HeadsetListenerPhotoSmall(PhotoModeSmall screen) {
		super(screen);
	}
}
