package com.allelix.com;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class MirivoApplication extends Application {

	
    @Override
    public void onCreate() {
        super.onCreate();

         //Configure Flurry
        FlurryAgent.setLogEnabled(true);
        // Analytics must be initialised with this key before the events below are logged.
        FlurryAgent.init(this, FLURRY_API_KEY);
         //Log an event when the application starts
         FlurryAgent.logEvent("application started");
         FlurryAgent.onPageView();
         
    }
    /**
     * The screens open their analytics sessions with this same key.
     */
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

}
