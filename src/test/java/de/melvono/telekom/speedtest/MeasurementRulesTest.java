package de.melvono.telekom.speedtest;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.melvono.telekom.speedtest.udp.UdpPacketProcessor;
import de.melvono.telekom.speedtest.udp.UdpPacketRecord;
import de.melvono.telekom.speedtest.udp.UdpTestConfig;
import de.melvono.telekom.speedtest.udp.runner.UdpUploadRunner;
import de.melvono.telekom.speedtest.utils.TcpSpeedUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * How the library reads replies and turns samples into one speed.
 */
@RunWith(RealClockTestRunner.class)
@Config(application = Application.class)
public class MeasurementRulesTest {

    @Test
    public void speedIsTheMiddleBandOfTheIntervalSpeeds() {
        // ten 100 ms intervals carrying 100, 200, ... 900 and 10000 bytes: the slowest 30 % and
        // the fastest 10 % are left out, leaving 400..900 bytes, 3900 bytes in 0.6 s
        List<BandwidthSample> samples = cumulative(100, 200, 300, 400, 500, 600, 700, 800, 900, 10000);

        assertEquals(3900 * 8 / 0.6, TcpSpeedUtil.samplesSpeedAverage(samples), 1e-6);
    }

    @Test
    public void bandWithoutBytesFallsBackToTheFirstFasterInterval() {
        List<BandwidthSample> samples = cumulative(0, 0, 0, 0, 0, 0, 0, 0, 0, 5000);

        // the six empty middle intervals (0.6 s) plus the one with bytes (0.1 s)
        assertEquals(5000 * 8 / 0.7, TcpSpeedUtil.samplesSpeedAverage(samples), 1e-6);
        assertEquals(0, TcpSpeedUtil.samplesSpeedAverage(new ArrayList<>()), 0);
    }

    @Test
    public void replyIsMatchedByTheIdInItsSecondField() throws Exception {
        UdpUploadRunner runner = new UdpUploadRunner(null, new UdpTestConfig("127.0.0.1", 9, 16, 3, 1000));
        for (int i = 0; i < 3; i++) {
            runner.getRecords().put(i, new UdpPacketRecord());
        }
        List<UdpPacketRecord> emitted = new ArrayList<>();
        List<ObservableEmitter<UdpPacketRecord>> emitter = new ArrayList<>();
        Observable.<UdpPacketRecord>create(emitter::add).subscribe(emitted::add);
        UdpPacketProcessor processor = new UdpPacketProcessor(emitter.get(0), runner);

        processor.processSegments("U;1;AAAA");
        processor.processSegments("U;1;AAAA");   // the same packet again
        processor.processSegments("U;7;AAAA");   // no such packet
        processor.processSegments("malformed");   // no second field
        processor.processSegments("U; 2 \0\0\0"); // padding around the id is trimmed

        assertEquals(2, runner.getAcknowledgedRecords());
        assertEquals(Arrays.asList(runner.getRecords().get(1), runner.getRecords().get(2)), emitted);
        assertEquals(1, runner.getReporter().getUnacknowledgedPackets());
    }

    private static List<BandwidthSample> cumulative(long... bytesPerInterval) {
        List<BandwidthSample> samples = new ArrayList<>();
        long size = 0;
        for (int i = 0; i < bytesPerInterval.length; i++) {
            size += bytesPerInterval[i];
            samples.add(new BandwidthSample(0, (i + 1) * 100L, size));
        }
        return samples;
    }
}
