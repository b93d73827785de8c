package de.melvono.telekom.speedtest.udp.runner;

import android.net.Network;

import de.melvono.telekom.speedtest.udp.UdpTestConfig;

/**
 * Sends the packets like the upload runner, marked "R;<nr>;", and takes each packet's round trip
 * time from its send time to the server's reply carrying the same number.
 */
public class UdpRoundTripRunner extends UdpUploadRunner {

	private static final String TAG = UdpRoundTripRunner.class.getSimpleName();

	public UdpRoundTripRunner(Network network, UdpTestConfig config) {
		super(network, config);
	}

	/**
	 * Builds "R;<nr>;" padded with 'A' up to packetSize characters.
	 */
	@Override
	protected StringBuilder generatePacketData(int packetNr) {
		StringBuilder bldr = super.generatePacketData(packetNr);
		bldr.setCharAt(0, 'R');
		return bldr;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int getType() {
		return ROUNDTRIP;
	}
}
