package de.melvono.telekom.speedtest;

import java.util.Arrays;

/**
 * Data Object which contains all informations about a UDP DatagramPacket.
 */
public final class UdpPacket {
	/** receive-time for lost packets*/
	public static final long LOST = Long.MAX_VALUE;

	private final byte[] dataSent;
	private final long timeSent;
    private final long timeReceived;
	private final byte[] dataReceived;
	private final long serverTimestamp;

	/**
	 *
     * @param dataSent byte[] 
     * @param timeSent long
     * @param dataReceived byte[]
     * @param timeReceived   long
     * @param serverTimestamp long
	 */
	public UdpPacket(byte[] dataSent, long timeSent, byte[] dataReceived,
                     long timeReceived, long serverTimestamp) {
        this.dataSent = dataSent;
        this.timeSent = timeSent;
        this.timeReceived = timeReceived;
        this.dataReceived = dataReceived;
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * Return the byte data which was sent to see if it corresponds with the data returned.
     *
     * @return byte[] Byte data that has been send to the server.
     */
    public byte[] getDataSent() {
        // The caller gets a copy, so changing it leaves this packet intact. Arrays.copyOf throws
        // NullPointerException if the packet was built with null dataSent.
        return Arrays.copyOf(this.dataSent, this.dataSent.length);
    }

    /**
     * Return the byte data which was returned from the server.
     *
     * @return byte[] Byte data that has been receieved from the server.
     */
    public byte[] getDataReceived() {
        // This returns the stored array itself, not a copy.
        return dataReceived;
    }

    /**
     *
     * @return long Return the time which the packet was sent.
     */
    public long getTimeSent() {
		return timeSent;
	}

    /**
     *
     * @return long Return the time which the packet was received.
     */
	public long getTimeReceived() {
		return timeReceived;
	}

    /**
     *
     * @return boolean Return true if the packet didn't make it back from the server. (It was lost).
     */
	public boolean isLost() {
		// A lost packet is marked only by the LOST sentinel in timeReceived.
		return timeReceived == LOST;
	}

    /**
     *
     * @return boolean Returns true if the packet was corrupted. (Data received differs from data sent).
     */
	public boolean isCorrupted() {
		// Arrays.equals treats two null arrays as equal, so packets built without data never count
		// as corrupted.
		return !Arrays.equals(dataSent, dataReceived);
	}

	/**
	 * When loss occoured the RoundTripTime will be Long.MAX_VALUE
	 *
	 * @return long
	 */
	public long getRoundTripTime() {
	    // Lost packets return the sentinel instead of a meaningless LOST minus timeSent
	    // difference.
	    if(isLost()) return Long.MAX_VALUE;
	    else return timeReceived - timeSent;
	}

    /**
     * Return the timestamp reported by the server for this packet.
     *
     * @return long
     */
    public long getServerTimestamp() {
		return serverTimestamp;
	}

    /**
     * Equals function for UdpPacket.
     * @param o
     * @return boolean
     */
	@Override
	public boolean equals(Object o) {
		if (this == o) 
            return true;
		if (o == null || getClass() != o.getClass()) return false;

		UdpPacket udpPacket = (UdpPacket) o;

		if (timeSent != udpPacket.timeSent) return false;
		if (timeReceived != udpPacket.timeReceived) return false;
		if (serverTimestamp != udpPacket.serverTimestamp) return false;
		// Arrays are compared by content, which matches the Arrays.hashCode use in hashCode().
		if (!Arrays.equals(dataSent, udpPacket.dataSent)) return false;
		return Arrays.equals(dataReceived, udpPacket.dataReceived);
	}

    /**
     * Introspect the udpPacket for the hashCode.
     * @return int
     */
	@Override
	public int hashCode() {
		int result = Arrays.hashCode(dataSent);
		result = 31 * result + Arrays.hashCode(dataReceived);
		// This folds the 64-bit value into an int, the same way Long.hashCode does.
		result = 31 * result + (int) (timeSent ^ (timeSent >>> 32));
		result = 31 * result + (int) (timeReceived ^ (timeReceived >>> 32));
		result = 31 * result + (int) (serverTimestamp ^ (serverTimestamp >>> 32));
		return result;
	}
}
