/*
 * Turns the live state of an AbstractRunner into figures for display: bytes moved, throughput,
 * unacknowledged and out-of-order packets, and configuration values. Nothing is cached, so each
 * call reads the runner again and results change while a run is still in progress.
 */
package de.melvono.telekom.speedtest.udp.reporter;

import de.melvono.telekom.speedtest.udp.AbstractRunner;
import de.melvono.telekom.speedtest.udp.UdpPacketRecord;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class UdpReporter {

	private AbstractRunner runner;

	public UdpReporter(AbstractRunner runner) {
		this.runner = runner;
	}

	public long getBytesTransferred() {
		// Only acknowledged packets count, each at the configured packet size. The cast to long
		// comes before the multiplication, so the product is computed in long.
		long bytes = (long) runner.getAcknowledgedRecords() * runner.getConfig().getPacketSize();
		return bytes;
	}

	public long getSpeed() {
		// Elapsed time is divided by 1000 with integer division, so 2500 becomes 2. With 10000
		// bytes transferred, that gives a speed of 5000.
		return calculateSpeed(runner.getElapsedTime() / 1000, (int) getBytesTransferred());
	}

	public long getSpeed(UdpPacketRecord ev) {
		// Both times are cut to whole seconds before subtracting, so a packet acknowledged within
		// the same second gives a delta of 0.
		int start = (int) (ev.getCreationDate().getTime() / 1000);
		int end = (int) (ev.getAcknowledgeTime().getTime() / 1000);
		int bytes = runner.getConfig().getPacketSize();
		return calculateSpeed(end - start, bytes);
	}

	private long calculateSpeed(int deltaSec, int bytesTransferred) {
		// A delta of zero or less returns the byte count unchanged instead of dividing by it. For
		// example, 1000 bytes over 4 seconds gives 250.
		return deltaSec > 0 ? bytesTransferred / deltaSec : bytesTransferred;
	}

	public int getUnacknowledgedPackets() {
		int result = runner.getRecords().size() - runner.getAcknowledgedRecords();
		return result;
	}

	public List<UdpPacketRecord> getAllRecords() {
		List<UdpPacketRecord> re = new ArrayList<>(runner.getAllRecords());
		return re;
	}

	public List<UdpPacketRecord> getPacketsOutOfOrder() {
		List<UdpPacketRecord> re = new ArrayList<>();
		long lastTime = -1;
		// Walks the records from the highest index down and keeps the last accepted server time.
		// An acknowledged packet with a later server time is flagged and leaves that reference in
		// place. For example, server times 10, 30 and 20 at indices 0 to 2: 20 is kept first, 30
		// is flagged, and 10 becomes the new reference.
		for (int i = runner.getRecords().size() -1; i >= 0; i--) {
			UdpPacketRecord ev = runner.getRecords().get(i);
			if (!ev.isAcknowledged()) {
				continue;
			}
			if (lastTime != -1 && ev.getServerTime() > lastTime) {
				re.add(ev);
			} else {
				lastTime = ev.getServerTime();
			}
		}
		return re;
	}

	public int getPacketSize() {
		return runner.getConfig().getPacketSize();
	}

	public int getNumberOfPackets() {
		return runner.getConfig().getNumberOfPackets();
	}

	public int getBufferSize() {
		// A missing socket and a SocketException both report 0.
		if (runner.getSocket() != null) {
			try {
				return runner.getSocket().getSendBufferSize();
			} catch (SocketException e) {
				return 0;
			}
		}
		return 0;
	}

	public int getType() {
		return runner.getType();
	}
}
