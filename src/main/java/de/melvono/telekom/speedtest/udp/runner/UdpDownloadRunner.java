/*
 * Runs the download side of the UDP test. It subscribes a UdpPacketProcessor to the socket
 * listener, then sends a single request naming the packet count and size. It creates one empty
 * record per expected packet, and arms the stop condition only after all of that. Incoming
 * datagrams reach the emitter through the processor.
 */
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

public class UdpDownloadRunner extends AbstractRunner {

	private static final String TAG = UdpDownloadRunner.class.getSimpleName();

	public UdpDownloadRunner(Network network, UdpTestConfig config) {
		super(network, config);
	}

	@Override
	public void start(ObservableEmitter<? super UdpPacketRecord> emitter) {
		UdpPacketProcessor observer = new UdpPacketProcessor(emitter, this);
		Observable<DatagramPacket> observable = createListener(socket);

		// The listener is subscribed before the request goes out, so replies are already being
		// read when they arrive.
		observable.subscribe(observer);
		deliverPacket(emitter);
		getStopCondition().setUp();
	}

	private void deliverPacket(ObservableEmitter<? super UdpPacketRecord> emitter) {
		InetAddress address;

		try {
			// If the host lookup fails, the error goes to the emitter and nothing is recorded or
			// sent.
			address = InetAddress.getByName(getConfig().getHost());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			emitter.onError(e);
			return;
		}

		int packetSize = getConfig().getPacketSize();
		int numberOfPackets = getConfig().getNumberOfPackets();

		// For 100 packets of 1400 bytes this is "D;100;1400". The datagram is only as long as this
		// text.
		String packetData = "D;" + numberOfPackets + ";" + packetSize;

		byte[] buff = packetData.getBytes();
		DatagramPacket pkt = new DatagramPacket(buff, 0, buff.length, address, getConfig().getPort());


		// Records keyed 0 to n-1 exist before the request is sent. Without them, the acknowledged
		// stop condition would compare 0 with 0 and report stopped at once.
		for (int i = 0; i < numberOfPackets; i++) {
			getRecords().put(i, new UdpPacketRecord());
		}

		try {
			socket.send(pkt);
		} catch (IOException e) {
			// A send failure is only logged. The records stay unacknowledged until the stop
			// condition ends the run.
			Log.w(TAG, "Failed to send packet, won't be acknowledged: " + new String(buff));
		}
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int getType() {
		// 0 marks download; the upload runner returns 1.
		return 0;
	}
}
