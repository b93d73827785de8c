/*
 * Tracks one sent packet. Construction stamps the creation time, and acknowledge() stamps the
 * acknowledgement time whose presence marks the packet as acknowledged. The server time stays 0
 * unless the overload that takes it is used.
 */
package de.melvono.telekom.speedtest.udp;

import java.util.Date;

public class UdpPacketRecord {
    private Date creationTime;
    private Date acknowledgeTime;
    private long serverTime;

    public UdpPacketRecord() {
        this.creationTime = new Date();
    }

    public void acknowledge() {
        this.acknowledgeTime = new Date();
    }

    public void acknowledge(long serverTime) {
        acknowledge();
        this.serverTime = serverTime;
    }

    public boolean isAcknowledged() {
        return getAcknowledgeTime() != null;
    }

    public Date getCreationDate() {
        return creationTime;
    }

    public Date getAcknowledgeTime() {
        return acknowledgeTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}
