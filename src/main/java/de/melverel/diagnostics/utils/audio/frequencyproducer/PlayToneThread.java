package de.melverel.diagnostics.utils.audio.frequencyproducer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a sine tone of one frequency through an AudioTrack (music stream, 16 bit mono PCM).
 * The tone lasts the given seconds, or until stopTone() when it repeats. The listener is told
 * once the tone has stopped.
 */
public class PlayToneThread extends Thread {

    private static final int SAMPLE_RATE = 44100;

    private final boolean repeat;
    private final int freq;
    private final int seconds;
    private final float volume;
    private final ToneStoppedListener toneStoppedListener;

    private volatile boolean isPlaying = true;
    private AudioTrack audioTrack;

    /**
     * @param repeat  repeat the tone until stopTone() is called
     * @param freq    frequency in Hz
     * @param seconds length of the tone in seconds
     * @param volume  volume 0..1
     * @param toneStoppedListener told when the tone has stopped, may be null
     */
    public PlayToneThread(Boolean repeat, int freq, int seconds, float volume, ToneStoppedListener toneStoppedListener) {
        this.repeat = repeat != null && repeat;
        this.freq = freq;
        this.seconds = seconds;
        this.volume = volume;
        this.toneStoppedListener = toneStoppedListener;
    }

    @Override
    public void run() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // one second per write, at least the minimum buffer
            int chunkSamples = SAMPLE_RATE;
            int bufferSize = Math.max(minBufferSize, chunkSamples * 2);

            synchronized (this) {
                if (!isPlaying)
                    return;
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.setStereoVolume(volume, volume);
                audioTrack.play();
            }

            long totalSamples = (long) seconds * SAMPLE_RATE;
            long written = 0;
            short[] samples = new short[chunkSamples];
            double phaseStep = 2.0 * Math.PI * freq / SAMPLE_RATE;
            double phase = 0;

            while (isPlaying && (repeat || written < totalSamples)) {
                int n = repeat ? chunkSamples : (int) Math.min(chunkSamples, totalSamples - written);
                for (int i = 0; i < n; i++) {
                    samples[i] = (short) (Math.sin(phase) * Short.MAX_VALUE);
                    phase += phaseStep;
                    if (phase > 2.0 * Math.PI)
                        phase -= 2.0 * Math.PI;
                }
                int result = audioTrack.write(samples, 0, n);
                if (result < 0)
                    break;
                written += n;
            }
            // let the buffered rest play out
            while (isPlaying && !repeat && audioTrack.getPlaybackHeadPosition() < written)
                Thread.sleep(20);
        } catch (InterruptedException e) {
            // stopped by ZenTone.stop()
        } catch (Exception e) {
            // AudioTrack could not be created or played; the tone ends
        } finally {
            releaseTrack();
            if (toneStoppedListener != null)
                toneStoppedListener.onToneStopped();
        }
    }

    /**
     * Stops the tone; the thread ends and tells the listener.
     */
    public void stopTone() {
        isPlaying = false;
        synchronized (this) {
            if (audioTrack != null) {
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                } catch (IllegalStateException e) {
                    // track not playing
                }
            }
        }
    }

    private synchronized void releaseTrack() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                // track not initialized
            }
            audioTrack.release();
            audioTrack = null;
        }
    }
}
