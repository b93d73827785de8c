/*
 * Holds UDP test parameters. The host travels through the base class as its url, while port,
 * packet count, packet size and timeout live here. The Builder gathers values through chained
 * setters, and build() passes them to the constructor without checks, so unset values stay 0 or
 * null.
 */
package de.melvono.telekom.speedtest.configuration;

import de.melvono.telekom.speedtest.configuration.listener.UdpTestListener;

/**
 * Configuration holding the udp params
 */
public final class UdpConfiguration extends AbstractConfiguration {

    private final int port;
    private final int numberOfPackets;
    private final int packetSize;
    /**
     * Shadows the base timeout: the constructor hands 0 to the base class and keeps the real value
     * here, which the overridden getTimeout() returns.
     */
    private final int timeout;

    /**
     * @param ipAddress     IP-Address of the Connection
     * @param port          Port of the connection
     * @param numberOfPackets Number of packets to send / receive
     * @param packetSize Size of the packets to send
     * @param timeout Duration of the timeout
     * @param listener listener for the speedtest
     */
    public UdpConfiguration(String ipAddress, int port, int numberOfPackets, int packetSize, int timeout, UdpTestListener listener) {
        // The ipAddress is stored as the base url and read back by getIpAddress(); the base
        // timeout and UI update interval are both 0.
        super(ipAddress, 0, 0, listener);

        this.port = port;
        this.numberOfPackets = numberOfPackets;
        this.packetSize = packetSize;
        this.timeout = timeout;
    }

    public String getIpAddress() {
        return super.getUrl();
    }

    public int getPort() {
        return port;
    }

    public int getNumberOfPackets() { return numberOfPackets; }

    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public UdpTestListener getListener() {
        // The cast holds for every instance, since the constructor only accepts a UdpTestListener.
        return (UdpTestListener) super.getListener();
    }

    @Override
    public String toString() {
        // Unlike PingConfiguration's version, the listener is left out of the text.
        return "UdpConfiguration{" +
                "host=" + getIpAddress() +
                ", port=" + port +
                ", numberOfPackets=" + numberOfPackets +
                ", packetSize=" + packetSize +
                ", timeout=" + timeout +
                '}';
    }

    public static class Builder {
        String ipAddress;

        int numberOfPackets;
        int port;
        int packetSize;
        /**
         * Becomes the timeout argument in build().
         */
        int connectionTimeout;

        UdpTestListener udpTestListener;

        public Builder(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder numberOfPackets(int numberOfPackets) {
            this.numberOfPackets = numberOfPackets;
            return this;
        }

        public Builder packetSize(int packetSize) {
            this.packetSize = packetSize;
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder listener(UdpTestListener udpTestListener) {
            this.udpTestListener = udpTestListener;
            return this;
        }

        public UdpConfiguration build() {
            return new UdpConfiguration(ipAddress, port, numberOfPackets, packetSize, connectionTimeout, udpTestListener);
        }
    }
}
