/*
 * Drives one UDP measurement. run() stamps the start time and returns an Observable whose
 * subscription opens, optionally binds, and connects a DatagramSocket, then hands the emitter to
 * the subclass's start(). Subclasses fill records keyed by packet id, replies mark them through
 * acknowledge(), and getElapsedTime() reads that progress. createListener() starts a thread from
 * the ListenerFactory to read the socket, and stop() closes the socket. The stop condition
 * defaults to a TimeoutStopCondition built from the config timeout.
 */
package de.melvono.telekom.speedtest.udp;

import android.annotation.SuppressLint;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import de.melvono.telekom.speedtest.udp.exception.AlreadyRunningException;
import de.melvono.telekom.speedtest.udp.reporter.UdpReporter;
import de.melvono.telekom.speedtest.udp.stopCondition.StopCondition;
import de.melvono.telekom.speedtest.udp.stopCondition.TimeoutStopCondition;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRunner {
    public static final int DOWNLOAD = 0;
    public static final int UPLOAD = 1;
    public static final int ROUNDTRIP = 2;
    protected DatagramSocket socket;
    /**
     * By default each call creates a UdpSocketListener; setListenerFactory swaps it for
     * subscriptions made afterwards.
     */
    private ListenerFactory listenerFactory = UdpSocketListener::new;
    private Date startTime;
    private UdpTestConfig config;
    @SuppressLint("UseSparseArrays")
    protected HashMap<Integer, UdpPacketRecord> records = new HashMap<>();
    /**
     * Counts acknowledge() calls; getElapsedTime() compares it with records.size() to detect that
     * every record was answered.
     */
    protected int acknowledgedPackets = 0;
    protected UdpReporter reporter;
    private Network network;
    private StopCondition stopCondition;

    /**
     * Marks getType() results, meant to be DOWNLOAD, UPLOAD or ROUNDTRIP; the annotation is kept
     * only in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public AbstractRunner(Network network, UdpTestConfig config) {
        this.reporter = new UdpReporter(this);
        this.network = network;
        this.config = config;
        // This is the default rule; setStopCondition replaces it, and the listener and processor
        // read whichever one is current.
        this.stopCondition = new TimeoutStopCondition(this,this.config.getTimeout());
    }

    /**
     * Execute the test, returns an observable.
     * Possible events thrown:
     * - On all packets completed
     * - On network error
     */
    public Observable<UdpPacketRecord> run() throws AlreadyRunningException {
        // A runner is single use. startTime is never reset, so a second run() throws even after
        // the first run has finished.
        if (startTime != null) {
            throw new AlreadyRunningException();
        }
        startTime = new Date();

        final AbstractRunner runner = this;
        // The body runs on each subscription, not when run() is called. A later subscriber reuses
        // the socket already set and calls start() again.
        return Observable.create(subscriber -> {
            // A socket injected through setSocket skips creation, address resolution, network
            // binding and connect.
            if (getSocket() == null) {
                try {
                    runner.setSocket(new DatagramSocket());
                    InetAddress address = InetAddress.getByName(runner.getConfig().getHost());

                    Log.d(runner.getTag(), "Resolved InetAddress="+address.toString());
                    if (runner.network != null) {
                        // Network.bindSocket(DatagramSocket) exists only from API 22; on older
                        // versions the socket stays on the default network.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            runner.network.bindSocket(runner.socket);
                        } else {
                            Log.e(runner.getTag(), "Android SDK version do not support network binding");
                        }
                    }
                    // Connecting fixes the peer, so the socket exchanges datagrams only with this
                    // host and port.
                    runner.socket.connect(address, runner.getConfig().getPort());
                } catch (IOException e) {
                    Log.e(runner.getTag(), "AbstractRunner run() " + e.getMessage());
                    // start() is then skipped, so the subscriber receives only this error.
                    subscriber.onError(e);
                    return;
                }
            }

            runner.start(subscriber);
        });
    }

    /**
     * Run the socket topic listener. Override this function if you have additional listeners that are needed.
     */
    protected Observable<DatagramPacket> createListener(final DatagramSocket socket) {
        final AbstractRunner runner = this;
        return Observable.create(subscriber -> {
            // Each subscription starts a separate thread that runs the factory's Runnable and
            // emits received packets to this subscriber.
            new Thread(runner.getListenerFactory().createListener(runner, socket, subscriber)).start();
        });
    }

    /**
     * Milliseconds since run() was called, or 0 before run(). Once every record is acknowledged,
     * it is the time up to the latest acknowledgement.
     */
    public int getElapsedTime() {
        if (startTime == null) {
            return 0;
        }

        Date timeStamp = new Date();
        // The isEmpty check keeps a run with no records from counting as complete, since 0
        // acknowledgements would equal a size of 0.
        if (getAcknowledgedRecords() == getRecords().size() && !getRecords().isEmpty()) {
            timeStamp = null;
            for (Map.Entry<Integer, UdpPacketRecord> entry : this.records.entrySet()) {
                UdpPacketRecord record = entry.getValue();

                // Every record is acknowledged in this branch, so the first entry seeds the value
                // and later entries only replace it if they are later.
                if (timeStamp == null || record.isAcknowledged() && record.getAcknowledgeTime().after(timeStamp)) {
                    timeStamp = record.getAcknowledgeTime();
                }
            }
        }

        // Example: with a start at 0 ms and acknowledgements at 300 and 750 ms, the result is 750
        // however late it is called; before completion it is the time up to now.
        return (int)(timeStamp.getTime() - startTime.getTime());
    }


    public void stop() {
        Log.w(getTag(), "Stopping called....");
        // Closing makes the listener thread's blocked receive() fail, so its loop then sees the
        // closed socket and completes.
        if (!socket.isClosed()) {
            socket.disconnect();
            socket.close();
        }
    }

    public abstract void start(ObservableEmitter<? super UdpPacketRecord> subscriber);

    public abstract String getTag();

    public @Type abstract int getType();

    public int getAcknowledgedRecords() {
        return acknowledgedPackets;
    }

    public Collection<UdpPacketRecord> getAllRecords() {
        return records.values();
    }

    public UdpTestConfig getConfig() {
        return config;
    }

    public HashMap<Integer, UdpPacketRecord> getRecords() {
        return records;
    }

    public UdpReporter getReporter() {
        return reporter;
    }

    /**
     * Pass only records that are not yet acknowledged: each call adds one to the counter, and a
     * repeat would let it exceed records.size(). UdpPacketProcessor checks isAcknowledged() first.
     */
    public void acknowledge(UdpPacketRecord record) {
        record.acknowledge();
        acknowledgedPackets++;
    }

    public ListenerFactory getListenerFactory() {
        return listenerFactory;
    }

    public void setListenerFactory(ListenerFactory listenerFactory) {
        this.listenerFactory = listenerFactory;
    }

    public StopCondition getStopCondition() {
        return stopCondition;
    }

    public void setStopCondition(StopCondition stopCondition) {
        this.stopCondition = stopCondition;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    public interface ListenerFactory {
        Runnable createListener(AbstractRunner runner, DatagramSocket socket, ObservableEmitter<? super DatagramPacket> subscriber);
    }
}
