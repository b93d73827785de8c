package de.melvono.telekom.speedtest.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.melvono.telekom.speedtest.RealClockTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Runs the example (UdpExample.main) under Robolectric, which gives it android.util.Log; it starts
 * the local speed-test server on 127.0.0.1:9999 itself. Its output is passed through.
 */
@RunWith(RealClockTestRunner.class)
@Config(application = Application.class)
public class UdpExampleTest {

    @Test
    public void exampleRunsAgainstTheLocalServer() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeStream(out, printed), true, "UTF-8"));
        try {
            UdpExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        String[] lines = printed.toString(StandardCharsets.UTF_8.name()).trim().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("UdpDownloadRunner: 1000 of 1000 packets acknowledged, 412000 bytes"));
        assertTrue(lines[1], lines[1].startsWith("UdpUploadRunner: 1000 of 1000 packets acknowledged, 412000 bytes"));
        assertTrue(lines[2], lines[2].startsWith("UdpRoundTripRunner: 1000 of 1000 packets acknowledged, 412000 bytes"));
        for (String line : lines) {
            // the time up to the last reply, not up to when the example asked (after a 1 s wait)
            int ms = Integer.parseInt(line.replaceAll(".* in (\\d+) ms$", "$1"));
            assertTrue(line, ms > 0 && ms < 1000);
        }
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream first;
        private final java.io.OutputStream second;

        TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }

        @Override
        public void flush() throws java.io.IOException {
            first.flush();
            second.flush();
        }
    }
}
