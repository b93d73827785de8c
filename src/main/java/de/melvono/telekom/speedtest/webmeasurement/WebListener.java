package de.melvono.telekom.speedtest.webmeasurement;

/**
 * Notified of the web page measurement, page by page.
 */
public interface WebListener {

    /**
     * The measurement cannot run or was cancelled.
     */
    void onError(String message);

    /**
     * A page started loading, at the given time in milliseconds since the epoch.
     */
    void onStart(String url, long timeStarted);

    /**
     * Loading progress of a page in percent.
     */
    void onProgress(String url, int progress);

    /**
     * A page finished loading, at the given time in milliseconds since the epoch.
     */
    void onPageFinished(String url, long timeFinished);

    /**
     * A page failed to load or timed out.
     */
    void onPageError(String url, String message);

    /**
     * All pages are done; the value is computed from the load times in milliseconds.
     */
    void onComplete(long loadTime);
}
