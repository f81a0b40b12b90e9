package com.allelix.lib.constantlight;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.allelix.lib.shot.GeneratorPulseThread;

/**
 * Keeps the flash unit lit: plays a continuous sine tone on the media stream from creation until
 * finish().
 */
public class GeneratorConstThread extends Thread {

	private static final int BLOCK = GeneratorPulseThread.SAMPLE_RATE / 50;

	private volatile int frequency;
	private volatile boolean running = true;

	public GeneratorConstThread(Context context, int frequency) {
		this.frequency = frequency;
		start();
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/** Stops the tone and returns once the AudioTrack is freed. */
	public void finish() {
		running = false;
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
				GeneratorPulseThread.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				Math.max(4 * BLOCK, GeneratorPulseThread.minBufferSize()), AudioTrack.MODE_STREAM);
		track.play();
		byte[] pcm = new byte[2 * BLOCK];
		double phase = 0;
		long start = System.currentTimeMillis();
		long written = 0;
		while (running) {
			phase = GeneratorPulseThread.sine(pcm, BLOCK, frequency, phase);
			track.write(pcm, 0, pcm.length);
			written += BLOCK;
			// write blocks while the track's buffer is full; keep at most about 100 ms ahead
			// where it does not.
			long ahead = written * 1000 / GeneratorPulseThread.SAMPLE_RATE
					- (System.currentTimeMillis() - start);
			if (ahead > 100) {
				try {
					Thread.sleep(ahead - 100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		track.stop();
		track.release();
	}
}
