package de.melvono.telekom.speedtest.udp;

/**
 * Settings of one UDP run: where to, how many packets of which size, and how long to wait.
 */
public class UdpTestConfig {

    private final String host;
    private final int port;
    private final int packetSize;
    private final int numberOfPackets;
    private final int timeout;

    /**
     * @param host            host name or IP address of the UDP server
     * @param port            UDP port of the server, 1 to 65535
     * @param packetSize      bytes per packet, 1 or more
     * @param numberOfPackets packets to send or receive, 1 or more
     * @param timeout         milliseconds to wait for the replies once the packets are out, 0 or
     *                        more
     * @throws ConfigurationException when a value is outside these bounds
     */
    public UdpTestConfig(String host, int port, int packetSize, int numberOfPackets, int timeout) throws ConfigurationException {
        if (host == null || host.isEmpty()) {
            throw new ConfigurationException("No host given");
        }
        if (port < 1 || port > 65535) {
            throw new ConfigurationException("Port must be between 1 and 65535, was " + port);
        }
        if (packetSize < 1) {
            throw new ConfigurationException("Packet size must be 1 or higher, was " + packetSize);
        }
        if (numberOfPackets < 1) {
            throw new ConfigurationException("Number of packets must be 1 or higher, was " + numberOfPackets);
        }
        if (timeout < 0) {
            throw new ConfigurationException("Timeout must not be negative, was " + timeout);
        }
        this.host = host;
        this.port = port;
        this.packetSize = packetSize;
        this.numberOfPackets = numberOfPackets;
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getNumberOfPackets() {
        return numberOfPackets;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * A value of the configuration is out of bounds.
     */
    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }
}
