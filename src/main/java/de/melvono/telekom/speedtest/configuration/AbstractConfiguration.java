package de.melvono.telekom.speedtest.configuration;

import de.melvono.telekom.speedtest.configuration.listener.Listener;

/**
 * Simple configuration class holding the url to use, the timeout and the listener.
 */
public abstract class AbstractConfiguration {

    /**
     * Milliseconds between UI updates, used by the three-argument constructor.
     */
    public static final int DEFAULT_UI_UPDATE_INTERVAL = 200;
    private final String url;
    private final int timeout;
    private final int uiUpdateInterval;
    private final Listener listener;

    /**
     *
     * @param url The url for download tests/measurements
     * @param timeout timeout for download
     * @param uiUpdateInterval Interval for UI updates in milliseconds
     * @param listener listener for the speedtest
     */
    public AbstractConfiguration(String url, int timeout, int uiUpdateInterval, Listener listener) {
        this.url = url;
        this.timeout = timeout;
        this.uiUpdateInterval = uiUpdateInterval;
        this.listener = listener;
    }

    /**
     * Uses DEFAULT_UI_UPDATE_INTERVAL, so UI updates come every 200 ms.
     */
    public AbstractConfiguration(String url, int timeout, Listener listener) {
        this(url, timeout, DEFAULT_UI_UPDATE_INTERVAL, listener);
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getUiUpdateInterval() {
        return uiUpdateInterval;
    }

    /**
     * Subclasses override this with a narrower return type. The cast they use holds because their
     * constructors only accept their own listener type.
     */
    public Listener getListener() {
        return listener;
    }
}
