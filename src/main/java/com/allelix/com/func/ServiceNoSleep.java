/*
 * Background service in which each handled intent starts an AsyncTask, and that task builds a
 * GeneratorPulseThread and calls xgenerate(1300, 100) on it.
 */
package com.allelix.com.func;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.allelix.lib.shot.GeneratorPulseThread;

public class ServiceNoSleep extends IntentService {
	
	final String LOG_TAG = "myLogs";
	private GeneratorPulseThread pulsegenerator;

	public ServiceNoSleep() {
		super("myname");
	}

	public void onCreate() {
		super.onCreate();
	}

	
	protected void onHandleIntent(Intent intent) {
		
		Log.d(LOG_TAG, "onHandleIntent end Test");
		
		// The pulse runs on the AsyncTask's own thread, so onHandleIntent returns without waiting
		// for it.
		new NoSleep().execute();
	    
	}

	class NoSleep extends AsyncTask<String[], String, String> {
		
	    @Override
	    protected String doInBackground(String[]... params) {
	    	Log.d(LOG_TAG, "onHandleIntent end TestTEST");
	    	
	    	Beep();
			return null;
	    }

	  }
	  
	  void Beep() {
		  // Each call replaces the field with a new generator.
		  pulsegenerator = new GeneratorPulseThread(this);
		  pulsegenerator.xgenerate(1300, 100);
	 }
	  
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
		
	}

}
