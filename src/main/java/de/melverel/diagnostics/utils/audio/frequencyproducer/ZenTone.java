package de.melverel.diagnostics.utils.audio.frequencyproducer;

import android.os.Handler;

/**
 * ZenTone generates/plays a frequency tone signal.
 */
public class ZenTone {

	private final static ZenTone INSTANCE = new ZenTone();
	
	private PlayToneThread playToneThread;
	/**
	 * A no-argument Handler binds to the Looper of the thread that loads this class, so the first
	 * use must happen on a thread that has a Looper.
	 */
	private final Handler stopThread = new Handler();
	private boolean isThreadRunning = false;
	
	private ZenTone() {}
	
	public static ZenTone getInstance() {
		return INSTANCE;
	}
 
	/**
	 * Plays a tone unless one is already running.
	 *
	 * @param repeat repeat the tone? true/false
	 */
	public void generate(Boolean repeat, int freq, int seconds, float volume, ToneStoppedListener doneObserver) {
		// While a tone is playing, further calls are ignored until stop() clears the flag.
		if (!isThreadRunning) {
			stop();
			playToneThread = new PlayToneThread(repeat, freq, seconds, volume,doneObserver);
			playToneThread.start();
			isThreadRunning = true;
			// Force stop after user-defined interval.
			stopThread.removeCallbacksAndMessages(null);
			stopThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					ZenTone.this.stop();
				}
			}, 1000*seconds);
		}
	}

	public void stop() {
		if (playToneThread != null) {
			playToneThread.stopTone();
			playToneThread.interrupt();
			playToneThread = null;
			isThreadRunning = false;
		}
	}

}
