/*
 * Extends the error callback with a start hook that takes a THCSpeedTest and an argument-free
 * finish hook.
 */
package de.meldalio.android.thc.speedtest;

public interface THCCombinedTestCallback extends THCTestErrorCallback {

	void onTestStarted(THCSpeedTest speedTest);

	void onFinish();

}
