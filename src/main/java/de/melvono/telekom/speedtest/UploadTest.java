/*
 * Measures upload throughput by POSTing one zero-filled buffer over and over to the configured
 * host with OkHttp until TcpTest reports the test stopped. The request body's writeTo first waits
 * on the shared latch through initStartTime, then credits each written chunk via addDownloaded, so
 * TcpTest's scheduled samples and UI updates see upload progress. A failed call sets failed and
 * rethrows, which reaches TcpTest's error handling through the Observable created in start.
 */
package de.melvono.telekom.speedtest;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import de.melvono.telekom.speedtest.configuration.TcpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

class UploadTest
        extends TcpTest {
    public static final String TAG = "UploadTest";

    private final int MAX_UPLOAD_BUFFER_SIZE;
    private final int FILE_SIZE;

    UploadTest(TcpConfiguration configuration, final TcpTestCallback callback) {
        super(configuration, callback);
        this.MAX_UPLOAD_BUFFER_SIZE = configuration.getUploadBufferSize();
        this.FILE_SIZE = configuration.getUploadBufferSize();
    }

    public UploadTest(TcpConfiguration configuration, final TcpTestCallback callback, int[] measurementTimes) {
        super(configuration, callback, measurementTimes);
        this.MAX_UPLOAD_BUFFER_SIZE = configuration.getUploadBufferSize();
        this.FILE_SIZE = configuration.getUploadBufferSize();
    }

    @Override
    protected boolean singleTest(final Network network, final CountDownLatch latch) throws Exception {
        Log.d(TAG, "singleTest() called");
        final byte[] buff = new byte[MAX_UPLOAD_BUFFER_SIZE];
        final byte[] buffer = new byte[MAX_UPLOAD_BUFFER_SIZE];

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(this.timeout, TimeUnit.MILLISECONDS)
                .readTimeout(this.timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(this.timeout, TimeUnit.MILLISECONDS);

        RequestBody req = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MultipartBody.FORM;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream is = new ByteArrayInputStream(buffer);
                     OutputStream os = sink.outputStream()) {

                    // Counts down and waits on the latch shared with other tests (up to timeout),
                    // then sets startTime, so timing begins only after connection setup.
                    initStartTime(latch);

                    int loop = 0;
                    // read until file is completely sent or canceled
                    while (is.available() > 0 && !isStopped()) {
                        // Bytes are credited one pass late: the first pass adds 0, and the chunk
                        // written just before stopping is not added.
                        int readByte = loop; // counts the bytes of the previous write
                        addDownloaded(readByte);
                        loop = is.read(buff); // Read into buffer
                        os.write(buff);//try to get net speed <== can slow-down performance
                        os.flush();
                        // buffer and buff have the same size, so each read drains the stream;
                        // reset returns to position 0, restoring full availability. For example, a
                        // 1000-byte buffer reads 1000, available drops to 0, reset brings it back
                        // to 1000, so the loop ends only through isStopped.
                        if (is.available() < MAX_UPLOAD_BUFFER_SIZE)
                            is.reset();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // writeTo may only throw IOException, so the interrupt flag is restored and
                    // the cause wrapped.
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        };

        Request request = new Request.Builder()
                .url(host)
                .post(req)
                .build();

        if (network != null) {
            // Binding to a specific Network needs API 21; below that the default route is used.
            if (Build.VERSION.SDK_INT >= 21) {
                clientBuilder.socketFactory(network.getSocketFactory());
            } else {
                Log.e(TAG, "Android SDK version do not support network binding.");
            }
        }

        OkHttpClient client = clientBuilder.build();


        Response response;

        try {
            response = client.newCall(request).execute();
            if (response != null) {
                response.close();
                // The status code is kept after close, so a non-2xx reply still becomes an
                // IOException.
                if (!response.isSuccessful())
                    throw new IOException("Upload failed with HTTP status " + response.code());
            }
        } catch (Exception e) {
            // Setting failed stops TcpTest's UI updater from reporting samples; the rethrow
            // surfaces in the Observable's onError.
            failed = true;
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }

        return true; // return true when request completed regularly
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
