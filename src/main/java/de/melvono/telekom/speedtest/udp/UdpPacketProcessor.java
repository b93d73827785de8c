package de.melvono.telekom.speedtest.udp;

import android.util.Log;

import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DefaultObserver;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Listen for the test package on the socket stream.
 */
public class UdpPacketProcessor extends DefaultObserver<DatagramPacket> {
    private AbstractRunner runner;
    private ObservableEmitter<? super UdpPacketRecord> subscriber;
    private static final String TAG = "UdpPacketProcessor";

    public UdpPacketProcessor(ObservableEmitter<? super UdpPacketRecord> subscriber, AbstractRunner runner) {
        this.subscriber = subscriber;
        this.runner = runner;
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "Completed processing all packets");
        if (!subscriber.isDisposed()) {
            subscriber.onComplete();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (!subscriber.isDisposed()) {
            subscriber.onError(e);
        }
    }

    @Override
    public void onNext(DatagramPacket next) {
        // Decodes only the received bytes, so the content is split on ';' and the id is taken from the
        // second segment.
        String packetStr = new String(next.getData(), next.getOffset(), next.getLength());
        processSegments(packetStr);
    }

    public void processSegments(String packetStr) {
        processSegments(packetStr.split(";"));
    }

    /**
     * Acknowledges the record whose id is given in the second segment and
     * stops the runner once its stop condition is met.
     */
    private void processSegments(String[] segments) {
        // First check segments size to see what is coming in
        if (segments.length < 2) {
            // If we are receiving some malformed package here, we can skip it
            Log.d(TAG, "Acknowledged upload segments is not of length 2, received: " + Arrays.toString(segments));
            return;
        }

        // Parse the packet id, falling back to 0 if it is not a number
        int packetId = 0;
        // Whitespace is trimmed before parsing.
        String packetStr = segments[1].trim();
        try {
            packetId = Integer.parseInt(packetStr);
        } catch (NumberFormatException e) {
        }

        // retrieve the matching record from the runner
        HashMap<Integer, UdpPacketRecord> records = runner.getRecords();
        // Ids with no record, including 0 from an unparsable id when no record 0 exists, are
        // dropped.
        if (!records.containsKey(packetId)) {
            Log.w(TAG, "Received packet without matching record: " + Arrays.toString(segments));
            return;
        }
        UdpPacketRecord record = records.get(packetId);
        // Skipping duplicates keeps the acknowledged count from going past the number of records.
        if (record.isAcknowledged()) {
            Log.d(TAG, "Received packet "+packetId+" multiple times..");
            return;
        }

        // The record is acknowledged and emitted before the stop check, so the last packet is
        // still delivered ahead of onComplete.
        runner.acknowledge(record);
        // The subscriber may already be disposed; emitting is skipped then, but the
        // acknowledgement still counts.
        if (!subscriber.isDisposed()) {
            subscriber.onNext(record);
        }

        // The runner's socket is closed before completion is signalled, which also ends the
        // listener's receive loop.
        if (runner.getStopCondition().isStopped()) {
            runner.stop();
            if (!subscriber.isDisposed()) {
                subscriber.onComplete();
            }
        }
    }
}
