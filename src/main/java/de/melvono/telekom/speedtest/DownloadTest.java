/*
 * Measures download throughput by streaming one HTTP GET of the configured host through OkHttp and
 * adding each read to the inherited byte counter. singleTest builds a client with the timeout,
 * bound to the given network when possible. It reads into one buffer until the body ends, the
 * announced length is reached or the test is stopped.
 */
package de.melvono.telekom.speedtest;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import de.melvono.telekom.speedtest.configuration.TcpConfiguration;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DownloadTest extends TcpTest {
    public static final String TAG = "DownloadTest";

    /**
     * Reused for every read; its configured size caps how many bytes one read returns.
     */
    public final byte[] DEFAULT_BUFFER;

    DownloadTest(TcpConfiguration configuration, TcpTestCallback observer) {
        super(configuration, observer);
        this.DEFAULT_BUFFER = new byte[configuration.getDownloadBufferSize()];
    }

    public DownloadTest(TcpConfiguration configuration, TcpTestCallback observer, int[] measurementTimes) {
        super(configuration, observer, measurementTimes);
        this.DEFAULT_BUFFER = new byte[configuration.getDownloadBufferSize()];
    }

    @Override
    protected boolean singleTest(Network network, CountDownLatch allFinishedSignal) throws Exception {
        Log.d(TAG, "singleTest() called");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        Request request = new Request.Builder().url(host).build();
        // Binding sockets to a network needs API 21; older devices log and use the default
        // network.
        if(network != null){
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                builder.socketFactory(network.getSocketFactory());
            } else {
                Log.e(TAG, "Android SDK version do not support network binding.");
            }
        }
        OkHttpClient client = builder.build();

        try (Response response = client.newCall(request).execute()) {
            try (InputStream is = response.body().byteStream()) {
                // OkHttp reports -1 when the length is unknown, and the loop then reads until end
                // of stream.
                long totalSize = response.body().contentLength();
                // bytes of the previous read, counted before the next one
                int length = 0;
                this.initStartTime(allFinishedSignal);
                while ((totalSize < 0 || getDownloaded() < totalSize) && !isStopped()) {
                    // The previous read is counted at the top of the loop, so the first pass adds
                    // 0. For example, reads of 8192 then -1 add 0, then 8192, then return.
                    addDownloaded(length);
                    length = is.read(DEFAULT_BUFFER);
                    if (length == -1)
                        return true;
                }
                return true;
            } catch (Exception e) {
                exception = e;
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
        } catch (Exception e) {
            failed = true;
            this.countDownLatch(allFinishedSignal);
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }

    }

    @Override
    public String getTag() {
        return TAG;
    }
}
