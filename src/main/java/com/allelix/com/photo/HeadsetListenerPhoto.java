package com.allelix.com.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allelix.com.StartActivity;

/**
 * Takes the user from a photo screen back to StartActivity when the flash unit (headset) is pulled
 * out.
 */
public class HeadsetListenerPhoto extends BroadcastReceiver {

	private final Activity screen;

	HeadsetListenerPhoto(Activity screen) {
		this.screen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The sticky plug event (state 1) comes again on every resume and changes nothing.
		if (intent.getIntExtra("state", -1) == 0) {
			screen.startActivity(new Intent(screen, StartActivity.class));
			screen.finish();
		}
	}
}
