package com.allelix.lib.shot;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Fires the flash unit in the headset jack: one sine tone pulse on the media stream.
 */
public class GeneratorPulseThread {

	public static final int SAMPLE_RATE = 44100;

	public GeneratorPulseThread(Context context) {
	}

	/** Plays frequency (Hz) for ms milliseconds and returns once it is played. */
	public void xgenerate(int frequency, int ms) {
		int samples = SAMPLE_RATE * ms / 1000;
		byte[] pcm = new byte[2 * samples];
		sine(pcm, samples, frequency, 0);
		long end = System.currentTimeMillis() + ms;
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(pcm.length, minBufferSize()), AudioTrack.MODE_STREAM);
		track.play();
		track.write(pcm, 0, pcm.length);
		long left = end - System.currentTimeMillis();
		if (left > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		track.stop();
		track.release();
	}

	public static int minBufferSize() {
		return AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
	}

	/**
	 * Writes samples of a full-scale sine as 16-bit little-endian PCM, starting at phase (radians),
	 * and returns the phase that follows, so that the next block goes on without a break.
	 */
	public static double sine(byte[] pcm, int samples, int frequency, double phase) {
		double step = 2 * Math.PI * frequency / SAMPLE_RATE;
		for (int i = 0; i < samples; i++) {
			short value = (short) (Math.sin(phase) * Short.MAX_VALUE);
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
			phase += step;
		}
		return phase % (2 * Math.PI);
	}
}
