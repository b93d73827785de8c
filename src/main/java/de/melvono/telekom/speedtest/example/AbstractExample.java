package de.melvono.telekom.speedtest.example;

import android.util.Log;

import de.melvono.telekom.speedtest.udp.AbstractRunner;
import de.melvono.telekom.speedtest.udp.UdpPacketRecord;
import de.melvono.telekom.speedtest.udp.UdpTestConfig;

import io.reactivex.observers.DefaultObserver;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractExample {
    /**
     * A single static flag shared by every call. Each call sets it, and completion or error clears
     * it.
     */
    private static volatile boolean isRunning = true;
    private static final String TAG = "AbstractExample";

    public static void reportProgress(final AbstractRunner runner) throws Exception {
        isRunning = true;
        final AtomicBoolean running = new AtomicBoolean(true);
        runner.run().subscribe(new DefaultObserver<UdpPacketRecord>() {
            @Override
            public void onComplete() {
                Log.d(TAG, "Completed");
                running.set(false);
                isRunning = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                running.set(false);
                isRunning = false;
            }

            @Override
            public void onNext(UdpPacketRecord record) {
                // Converts the runner's elapsed milliseconds to whole seconds, e.g. 2500 ms logs
                // as 2s.
                int seconds = runner.getElapsedTime() / 1000;
                long transferred = runner.getReporter().getBytesTransferred();
                // Divides by 1000 to log the value in the kb/s unit shown in the message.
                double speed = runner.getReporter().getSpeed() / 1000.0;
                Log.d(TAG, "Packet received, time elapsed: " + seconds + "s, transferred: " + transferred + ", " + speed + " kb/s");
            }
        });
        // Blocks the calling thread, checking once per second until the observer clears the flag.
        while(running.get()) { Thread.sleep(1000); }
    }

    public static UdpTestConfig getConfig() throws UdpTestConfig.ConfigurationException {
        // Targets the loopback address, so the peer must run on the same device. The timeout is in
        // milliseconds, as everywhere UdpTestConfig is built: 10 s to wait for the replies.
        return new UdpTestConfig("127.0.0.1", 9999, 412, 1000, 10000);
    }
}
