package de.melvono.telekom.speedtest.udp.runner;

import android.net.Network;
import android.util.Log;

import de.melvono.telekom.speedtest.udp.AbstractRunner;
import de.melvono.telekom.speedtest.udp.UdpPacketProcessor;
import de.melvono.telekom.speedtest.udp.UdpPacketRecord;
import de.melvono.telekom.speedtest.udp.UdpTestConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class UdpUploadRunner extends AbstractRunner {

	private static final String TAG = UdpUploadRunner.class.getSimpleName();

	public UdpUploadRunner(Network network, UdpTestConfig config) {
		super(network, config);
	}

	@Override
	public void start(ObservableEmitter<? super UdpPacketRecord> emitter) {
		UdpPacketProcessor observer = new UdpPacketProcessor(emitter, this);
		Observable<DatagramPacket> observable = createListener(socket);

		observable.subscribe(observer);
		// Same order as the download runner: listen first, then send, then start the stop
		// condition.
		deliverPackets(emitter);
		getStopCondition().setUp();
	}

	private void deliverPackets(ObservableEmitter<? super UdpPacketRecord> emitter) {
		InetAddress address;

		try {
			address = InetAddress.getByName(getConfig().getHost());
		} catch (IOException e) {
			Log.e(TAG, "UdpUploadRunner deliverPackets() " + e.getMessage());
			emitter.onError(e);
			return;
		}

		int packetSize = getConfig().getPacketSize();
		int numberOfPackets = getConfig().getNumberOfPackets();

		// All records exist before the first send, so replies that arrive while later packets are
		// still going out cannot make every record look acknowledged and end the run early.
		for (int i = 0; i < numberOfPackets; i++) {
			getRecords().put(i, new UdpPacketRecord());
		}

		for (int i = 0; i < numberOfPackets; i++) {
			StringBuilder packetData = generatePacketData(i);
			byte[] buff = packetData.toString().getBytes();
			// Uses packetSize as the length, not buff.length. generatePacketData pads to at least
			// packetSize ASCII characters, so the buffer always covers it. A header longer than
			// packetSize is cut off.
			DatagramPacket pkt = new DatagramPacket(buff, 0, packetSize, address, getConfig().getPort());
			// The record for index i is made anew right before its packet goes out, so its creation
			// time is the send time.
			getRecords().put(i, new UdpPacketRecord());
			try {
				socket.send(pkt);
			} catch (IOException e) {
				Log.w(TAG, "Failed to send packet, won't be acknowledged: " + new String(buff));
			}

			// Checked after every send, so sending ends early once the condition reports done.
			if (getStopCondition().isStopped()) {
				break;
			}
		}
	}

	/**
	 * Builds "U;<nr>;" padded with 'A' up to packetSize characters, e.g. packet 7 at size 10 gives
	 * "U;7;AAAAAA". No padding is added if the header already reaches the size.
	 */
	protected StringBuilder generatePacketData(int packetNr) {
		int packetSize = getConfig().getPacketSize();
		StringBuilder bldr;

		bldr = new StringBuilder(packetSize);
		bldr.append("U;");
		bldr.append(packetNr);
		bldr.append(";");

		while (bldr.length() < packetSize) {
			bldr.append("A");
		}

		return bldr;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int getType() {
		return 1;
	}
}
