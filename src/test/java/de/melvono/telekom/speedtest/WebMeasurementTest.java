package de.melvono.telekom.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.melvono.telekom.speedtest.server.SpeedTestServer;
import de.melvono.telekom.speedtest.webmeasurement.WebListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Web page measurement of ScanManager: the pages come from the local speed-test server through a
 * WebView that really fetches them (Robolectric's WebView loads nothing).
 */
@RunWith(RealClockTestRunner.class)
@Config(application = Application.class)
public class WebMeasurementTest {

    private SpeedTestServer server;
    private final Recorder recorder = new Recorder();

    @Before
    public void startServer() throws Exception {
        server = new SpeedTestServer(0).start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void timesEachPageTheServerServes() throws Exception {
        String first = server.getPageUrl("first");
        String second = server.getPageUrl("second");
        LoadingWebView webView = new LoadingWebView(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis();
        new ScanManager().startWebMeasurement(webView, new String[]{first, second}, 20000, recorder);
        runMainLooperUntil(() -> recorder.completed != null);
        long elapsed = System.currentTimeMillis() - start;

        assertEquals(List.of("start " + first, "finished " + first, "start " + second, "finished " + second),
                recorder.events);
        long totalLoadTime = 0;
        for (String url : new String[]{first, second}) {
            long loadTime = recorder.finished.get(url) - recorder.started.get(url);
            assertTrue(loadTime >= 0 && loadTime <= elapsed);
            totalLoadTime += loadTime;
        }
        // the result is the pages' average load time
        assertEquals(totalLoadTime / 2, (long) recorder.completed);
        // the pages the view got are the bytes the server sent
        assertEquals(server.getHttpBytesSent(), webView.bytesLoaded);
    }

    @Test
    public void pageThatDoesNotLoadTimesOut() throws Exception {
        // accepts connections (through its backlog) but never answers
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String first = server.getPageUrl("first");
            String stalled = "http://127.0.0.1:" + silent.getLocalPort() + "/page/stalled";
            new ScanManager().startWebMeasurement(new LoadingWebView(RuntimeEnvironment.getApplication()),
                    new String[]{first, stalled}, 3000, recorder);
            runMainLooperUntil(() -> recorder.started.containsKey(stalled));
            // the view's clock moves on by the page timeout
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

            assertEquals(List.of("start " + first, "finished " + first, "start " + stalled,
                    "error " + stalled + " Connection timeout"), recorder.events);
            // the measurement still ends, with the load time of the page that came
            runMainLooperUntil(() -> recorder.completed != null);
            assertEquals(recorder.finished.get(first) - recorder.started.get(first), (long) recorder.completed);
        }
    }

    @Test
    public void viewThatIsNoWebViewIsRefused() {
        new ScanManager().startWebMeasurement(null, new String[]{server.getPageUrl("first")}, 20000, recorder);

        assertEquals(List.of("error Incorrect View!"), recorder.events);
    }

    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("no result in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * A WebView that loads: it fetches the page on a thread of its own and reports to its clients
     * on the main thread, as a WebView on a device does.
     */
    private static class LoadingWebView extends WebView {
        private final Handler main = new Handler(Looper.getMainLooper());
        volatile long bytesLoaded;
        private String loading;

        LoadingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            loading = url;
            WebViewClient client = getWebViewClient();
            client.onPageStarted(this, url, null);
            Thread loader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try (InputStream in = new URL(url).openStream()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytesLoaded += n;
                    }
                } catch (IOException e) {
                    return;
                }
                main.post(() -> {
                    getWebChromeClient().onProgressChanged(this, 100);
                    client.onPageFinished(this, url);
                });
            });
            loader.setDaemon(true);
            loader.start();
        }

        /** A stopped load still ends with onPageFinished, as on a device. */
        @Override
        public void stopLoading() {
            WebViewClient client = getWebViewClient();
            String url = loading;
            main.post(() -> client.onPageFinished(this, url));
        }
    }

    private static class Recorder implements WebListener {
        final List<String> events = new ArrayList<>();
        final Map<String, Long> started = new ConcurrentHashMap<>();
        final Map<String, Long> finished = new ConcurrentHashMap<>();
        volatile Long completed;

        @Override
        public void onError(String message) {
            events.add("error " + message);
        }

        @Override
        public void onStart(String url, long timeStarted) {
            events.add("start " + url);
            started.put(url, timeStarted);
        }

        @Override
        public void onProgress(String url, int progress) {
        }

        @Override
        public void onPageFinished(String url, long timeFinished) {
            events.add("finished " + url);
            finished.put(url, timeFinished);
        }

        @Override
        public void onPageError(String url, String message) {
            events.add("error " + url + " " + message);
        }

        @Override
        public void onComplete(long loadTime) {
            completed = loadTime;
        }
    }
}
