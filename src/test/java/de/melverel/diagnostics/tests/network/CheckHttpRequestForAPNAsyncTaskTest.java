package de.melverel.diagnostics.tests.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melvono.telekom.speedtest.server.SpeedTestServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The APN check's HTTP request: only an answer 200 (or 302) tells that the data connection works.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckHttpRequestForAPNAsyncTaskTest {

    private SpeedTestServer server;

    @Before
    public void setUp() throws IOException {
        server = new SpeedTestServer(0).start();
    }

    @After
    public void tearDown() {
        server.close();
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = "http://www.google.com";
    }

    @Test
    public void onlyAnAnswerOkCountsAsAWorkingConnection() {
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = server.getPageUrl("apn");
        assertTrue(new CheckHttpRequestForAPNAsyncTask(2000).doInBackground());

        // 404
        CheckHttpRequestForAPNAsyncTask.sCheckUrl = "http://127.0.0.1:" + server.getPort() + "/nothing";
        assertFalse(new CheckHttpRequestForAPNAsyncTask(2000).doInBackground());

        server.close();
        assertFalse(new CheckHttpRequestForAPNAsyncTask(2000).doInBackground());
    }
}
