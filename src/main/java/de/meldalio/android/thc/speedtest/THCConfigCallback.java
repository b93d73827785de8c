/*
 * Receives the downloaded configuration as JSON text, the report that none is available, or a
 * failure.
 */
package de.meldalio.android.thc.speedtest;

public interface THCConfigCallback {

	void onConfigDownloaded(String json);

	void onConfigNotAvailable();

	void onError(Throwable t);
}
