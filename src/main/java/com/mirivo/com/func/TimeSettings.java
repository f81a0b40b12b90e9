package com.mirivo.com.func;

/**
 * All six timing fields start at zero and stay there until a preset such as s3 assigns them.
 */
public class TimeSettings {

    private int fpr; //flash prefiring length
    private int fsh; //flash length
    private int bpr; //backlight prefiring length
    private int bpf; //first backlight prefiring delay
    private int bfl; //backlight length

    private int bpps; //backlight post-prefiring length

    void loadtime() {
    }

    /**
     * Overwrites all six timings together; in this preset the backlight prefiring (2200) is longer
     * than the flash prefiring (1900).
     */
    private void s3() {
        fpr=1900; //flash prefiring length
        fsh=600; //flash length
        bpr=2200; //backlight prefiring length
        bpf=60; //first backlight prefiring delay
        bfl=900; //backlight length
        bpps=550; //backlight post-prefiring length
    }

    private void defsettings() {
        int[][] defaultTimes = {{1900, 100}, {2200, 50, 900, 500}};
        int[][] s3Times = {{1900, 100}, {1900, 50, 900, 500}};
    }

    public void loadsettings() {
    }

    public void savesettings() {
    }
}
