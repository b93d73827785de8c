package de.melvono.telekom.speedtest;

import de.melvono.telekom.speedtest.udp.UdpPacketRecord;
import de.melvono.telekom.speedtest.udp.reporter.UdpReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregated Data Object which contains all informations about UDP Test.
 */
public final class UdpTestResult {
    private final double mSpeed;
    private final int mPacketCount;
    private final int mPacketSize;
    private final int mPacketLoss;
    private final int mPacketCorruption;
    private final int mPacketOutOfOrderUpload;
    private final int mPacketOutOfOrderDownload;

    private final float mAvgPacketTime;
    private final List<UdpPacket> mUdpPackets;
    private final int[] mPacketRoundTripTimes;
    private final int mBufferSize;

    UdpTestResult(UdpReporter reporter) {
        this.mPacketCount = reporter.getNumberOfPackets();
        this.mPacketSize = reporter.getPacketSize();
        this.mPacketLoss = reporter.getUnacknowledgedPackets();
        // type 0 = download, 1 = upload
        if(reporter.getType() == 0) {
            this.mPacketOutOfOrderDownload =
                    reporter.getPacketsOutOfOrder().size();
            this.mPacketOutOfOrderUpload = 0;
            this.mPacketCorruption = 0;
        } else if (reporter.getType() == 1) {
            this.mPacketOutOfOrderUpload =
                    reporter.getPacketsOutOfOrder().size();
            this.mPacketOutOfOrderDownload = 0;
            this.mPacketCorruption = 0;
        } else {
            this.mPacketCorruption = reporter.getPacketsOutOfOrder().size();
            this.mPacketOutOfOrderUpload = 0;
            this.mPacketOutOfOrderDownload = 0;
        }

        List<UdpPacketRecord> records = reporter.getAllRecords();
        // Only acknowledged records become packets, so this list can be shorter than records. Its
        // indexes do not line up with mPacketRoundTripTimes.
        this.mUdpPackets = packetsForRecords(records);
        this.mSpeed = reporter.getSpeed();

        // There is one slot per record, placed by indexOf. Unacknowledged records keep the default
        // 0.
        int[] RoundTripTimes = new int[records.size()];
        for (UdpPacketRecord record : records) {
            if (record.isAcknowledged()) {
                // This is the millisecond difference, narrowed to int.
                RoundTripTimes[records.indexOf(record)] = (int) (record.getAcknowledgeTime().getTime() - record.getCreationDate().getTime());
            }
        }
        this.mPacketRoundTripTimes = RoundTripTimes;

        float temp = 0;
        for (int roundTripTime : mPacketRoundTripTimes) {
            temp = temp + roundTripTime;
        }

        // The divisor counts only acknowledged records. Example: {20, 0, 40} with the 0 unacknowledged
        // gives 60 / 2 = 30. With no records or an all-zero sum, the average is 0.
        if (mPacketRoundTripTimes.length > 0 && temp > 0) {
            this.mAvgPacketTime = temp / mUdpPackets.size();
        } else {
            this.mAvgPacketTime = 0;
        }

        this.mBufferSize = reporter.getBufferSize();
    }

    private static List<UdpPacket> packetsForRecords(List<UdpPacketRecord> records) {
        List<UdpPacket> packets = new ArrayList<>();
        for (UdpPacketRecord record : records) {
            if (record.isAcknowledged()) {
                // Both data arrays are null, so isCorrupted() is false and getDataSent() throws
                // for these packets.
                packets.add(new UdpPacket(null, record.getCreationDate().getTime(),
                    null, record.getAcknowledgeTime().getTime(), record.getServerTime()));
            }
        }
        return packets;
    }

    /**
     *
     * @return int How many udp packets were sent.
     */
    public int getPacketCount() {
        return mPacketCount;
    }

    /**
     *
     * @return int Size of the udp packets which were sent.
     */
    public int getPacketSize() {
        return mPacketSize;
    }

    /**
     *
     * @return int How many udp packets were lost.
     */
    public int getPacketLoss() {
        return mPacketLoss;
    }

    /**
     *
     * @return int How many udp packets were corrupted.
     */
    public int getPacketCorruption() {
        return mPacketCorruption;
    }

    /**
     *
     * @return int How many udp packets were out of order in the upload.
     */
    public int getPacketOutOfOrderUpload() {
        return mPacketOutOfOrderUpload;
    }

    public int getPacketOutOfOrderDownload() {
        return mPacketOutOfOrderDownload;
    }

    /**
     *
     * @return int[] Return the round trip times for packets sent/received. Packets which were not
     * acknowledged have a round trip time of 0.
     */
    public int[] getPacketRoundTripTimes() {
        // This returns the internal array, so changes by the caller show up here.
        return mPacketRoundTripTimes;
    }

    /**
     *
     * @return List of UdpPacket Return a list of the acknowledged udp packets as data objects.
     */
    public List<UdpPacket> getUdpPackets() {
        // This returns the internal list, not a copy.
        return mUdpPackets;
    }

    /**
     *
     * @return double Returns the udp speed.
     */
    public double getSpeed() {
        return mSpeed;
    }

    /**
     * Return the average number of milliseconds to have a udp packet round trip to the server.
     *
     * @return float Number of milliseconds to send udp packet to the server.
     */
    public float getAvgPacketTime() {
        return mAvgPacketTime;
    }

    /**
     * Return the buffer size of the UDP test.
     *
     * @return int buffer size in bytes.
     */
    public int getBufferSize() {
        return mBufferSize;
    }
}
