/*
 * Holds ping test parameters on top of the shared url, timeout and listener, and normalises the
 * counts in the constructor so the getters return adjusted values. The nested Builder collects
 * values through chained setters, and build() passes them unchanged to the constructor, so the
 * same checks and adjustments apply to built instances.
 */
package de.melvono.telekom.speedtest.configuration;

import de.melvono.telekom.speedtest.configuration.listener.PingTestListener;

/**
 * Configuration holding the ping params
 */
public final class PingConfiguration extends AbstractConfiguration {

    /**
     * Total pings including ignored ones; the constructor rejects anything below 1.
     */
    private final int numberOfPings;
    /**
     * Never negative, because the constructor raises any value below 0 to 0, e.g. -3 is stored as
     * 0; it is not capped by numberOfPings.
     */
    private final int numberOfPingsToIgnore;
    /**
     * Never above numberOfPings, e.g. 10 required with 5 pings is stored as 5.
     */
    private final int numberOfPingsRequired;

    /**
     *
     * @param url URL to ping
     * @param numberOfPings The total number of pings, including those to ignore, must be 1 or higher
     * @param numberOfPingsToIgnore Number of pings to ignore
     * @param numberOfPingsRequired Min required number of successful pings to accept the test
     * @param timeout max wait timeout for ping response
     * @param listener listener for the speedtest
     */
    public PingConfiguration(String url, int numberOfPings, int numberOfPingsToIgnore,
                             int numberOfPingsRequired, int timeout, PingTestListener listener) {
        super(url, timeout, listener);

        if (numberOfPings < 1) {
            throw new IllegalArgumentException("NumberOfPings must be 1 or higher");
        }

        this.numberOfPings = numberOfPings;
        this.numberOfPingsToIgnore = Math.max(numberOfPingsToIgnore, 0);
        this.numberOfPingsRequired = Math.min(numberOfPingsRequired, numberOfPings);
    }

    public int getNumberOfPings() {
        return numberOfPings;
    }

    public int getNumberOfPingsToIgnore() {
        return numberOfPingsToIgnore;
    }

    public int getNumberOfPingsRequired() {
        return numberOfPingsRequired;
    }

    @Override
    public PingTestListener getListener() {
        // The cast holds for every instance, since the constructor only accepts a
        // PingTestListener.
        return (PingTestListener)super.getListener();
    }

    @Override
    public String toString() {
        return "PingConfiguration{" +
                "url='" + getUrl() + "', " +
                "numberOfPings=" + numberOfPings +
                ", numberOfPingsToIgnore=" + numberOfPingsToIgnore +
                ", numberOfPingsRequired=" + numberOfPingsRequired +
                ", timeout=" + getTimeout() +
                ", listener=" + getListener() +
                '}';
    }

    /**
     * Unset fields keep Java defaults of 0 and null. Because numberOfPings defaults to 0, build()
     * throws IllegalArgumentException unless numberOfPings(...) was given at least 1.
     */
    public static class Builder {
        String url;

        int numberOfPings;
        int numberOfPingsToIgnore;
        int numberOfPingsRequired;
        int timeout;

        PingTestListener pingTestListener;

        public Builder (String url) {
            this.url = url;
        }

        public Builder numberOfPings(int numberOfPings) {
            this.numberOfPings = numberOfPings;
            return this;
        }

        public Builder numberOfPingsToIgnore(int numberOfPingsToIgnore) {
            this.numberOfPingsToIgnore = numberOfPingsToIgnore;
            return this;
        }

        public Builder numberOfPingsRequired(int numberOfPingsRequired) {
            this.numberOfPingsRequired = numberOfPingsRequired;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder listener(PingTestListener pingTestListener) {
            this.pingTestListener = pingTestListener;
            return this;
        }

        /**
         * Hands the raw values to the constructor, which validates and clamps them.
         */
        public PingConfiguration build() {
            return new PingConfiguration(url, numberOfPings, numberOfPingsToIgnore,
                    numberOfPingsRequired, timeout, pingTestListener);
        }
    }
}
