package de.melverel.diagnostics.utils.audio.frequencyproducer;

/**
 * Told when a tone started by ZenTone has stopped, whether it ran out or was stopped.
 */
public interface ToneStoppedListener {
    void onToneStopped();
}
