/*
 * Holds flash and headset timing values in private ints, which the private s3 method fills with
 * fixed numbers; defsettings builds similar value pairs in local arrays.
 */
package com.allelix.com.func;

public class TimeSettings {
	// flash Presets
	private int fpr;
	private int fsh;
		
	// phone headset
	private int bpr;
	private int bpf;
	private int bfl;
	private int bpps;
	
	void loadtime(){
	
	}

	private void s3() {
		fpr = 1900;
		fsh = 600;

		bpr = 2200;
		bpf = 60;
		bfl = 900;
		bpps = 550;

	}
	private void defsettings(){
		int phone[][] = {{1900, 100}, {2200, 50, 900, 500}};
		int headset_setting[][] = {{1900, 100}, {1900, 50, 900, 500}};
		
	}
	
	
	public void loadsettings(){
		
	}
	
	public void savesettings(){
		
	}

}
