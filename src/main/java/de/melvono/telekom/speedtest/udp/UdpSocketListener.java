/*
 * Reads datagrams from the runner's socket on its own thread and passes each one to an RxJava
 * emitter. It stops when the socket closes or the runner's stop condition holds, and then
 * completes the emitter.
 */
package de.melvono.telekom.speedtest.udp;

import android.util.Log;

import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpSocketListener implements Runnable {
    private static final String TAG = "UdpSocketListener";
    private ObservableEmitter<? super DatagramPacket> subscriber;
    private AbstractRunner runner;
    private DatagramSocket socket;

    public UdpSocketListener(AbstractRunner runner, DatagramSocket socket, ObservableEmitter<? super DatagramPacket> subscriber) {
        this.subscriber = subscriber;
        this.runner = runner;
        this.socket = socket;
    }

    @Override
    public void run() {
        DatagramSocket socket = getSocket();
        // The buffer holds one configured packet size, and DatagramPacket truncates longer
        // datagrams. The same packet object is reused and emitted for every receive, so consumers
        // must read it before the next receive.
        byte[] buffer = new byte[getRunner().getConfig().getPacketSize()];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while(!socket.isClosed()) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Receive errors are not fatal, keep listening
                Log.d(TAG, "DatagramSocket Receive:", e);
            }

            // This is checked after every receive, failed ones included, so a stop is noticed
            // before the packet is emitted.
            if (getRunner().getStopCondition().isStopped()) {
                Log.d(TAG, "Stop condition activated: " + getRunner().getStopCondition().getClass().getName());
                break;
            }

            subscriber.onNext(packet);
        }

        // Reached both after a break and after the socket is closed.
        subscriber.onComplete();
    }

    public ObservableEmitter<? super DatagramPacket> getSubscriber() {
        return subscriber;
    }

    public AbstractRunner getRunner() {
        return runner;
    }

    public DatagramSocket getSocket() {
        return socket;
    }
}
