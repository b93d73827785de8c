/*
 * Empty common base type shared by the ping, round-trip and transfer result classes.
 */
package de.meldalio.android.thc.speedtest.model.ui;

public abstract class THCResult {
}
