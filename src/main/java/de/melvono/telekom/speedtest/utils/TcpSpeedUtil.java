package de.melvono.telekom.speedtest.utils;

import de.melvono.telekom.speedtest.BandwidthSample;
import de.melvono.telekom.speedtest.SpeedSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcpSpeedUtil {
    public static final double MILLIS_PER_SECOND = 1000d;

    /**
     * Returns bits per second over a trimmed middle band of per-interval speeds. An empty list
     * gives 0.
     */
    public static double samplesSpeedAverage(List<BandwidthSample> bytesSamples) {
        if (bytesSamples.size() < 1) {
            return 0;
        }

        // Sort Samples
        List<BandwidthSample> entries = new ArrayList<>(bytesSamples);
        // Time order matters because each SpeedSample is built against its predecessor. The first
        // one gets null.
        Collections.sort(entries, (o1, o2) -> Long.valueOf(o1.time).compareTo(Long.valueOf(o2.time)));

        // Calculated relative values
        List<SpeedSample> speedSamples = new ArrayList<>();
        BandwidthSample lastSample = null;
        for (BandwidthSample sample : entries) {
            speedSamples.add(new SpeedSample(sample, lastSample));
            lastSample = sample;
        }

        // Sort by speed
        List<SpeedSample> sortedSamples = new ArrayList<>(speedSamples);
        Collections.sort(sortedSamples, (o1, o2) -> Double.valueOf(o1.deltaSpeed).compareTo(Double.valueOf(o2.deltaSpeed)));


        double total = sortedSamples.size();

        // From 30%, rounded.
        int min =  (int) Math.round(total * 0.3);
        // Up to the top 10%, rounded down.
        int max =  (int) (total - Math.floor(total * 0.1));

        // For small sample sets, remember the non-zero samples above the upper limit.
        List<SpeedSample> nonZeroSamples = new ArrayList<>(sortedSamples.size());

        // Select accepted elements
        List<SpeedSample> acceptedSamples = new ArrayList<>(sortedSamples.size());
        for  (int i = 0; i < sortedSamples.size(); i++) {
            if ((i >= min) && (i < max)) {
                acceptedSamples.add(sortedSamples.get(i));
            }
            // Samples above the band are kept only if they carry bytes, for use as a fallback.
            if ((i >= max) && (sortedSamples.get(i).deltaBytes > 0)) {
                nonZeroSamples.add(sortedSamples.get(i));
            }
        }

        // Average all samples bytes and time
        long allBytes = 0;
        double allTime = 0;
        for (SpeedSample sp: acceptedSamples) {
            allBytes += sp.deltaBytes;
            allTime += sp.deltaTime / MILLIS_PER_SECOND;
        }

        // If the accepted samples carry no bytes,
        // fall back to the first non-zero sample above the upper limit.
        if ((allBytes <= 0) && (nonZeroSamples.size() > 0)) {
            allBytes +=  nonZeroSamples.get(0).deltaBytes;
            allTime +=  nonZeroSamples.get(0).deltaTime / MILLIS_PER_SECOND;
        }


        // Bytes become bits over the summed seconds, e.g. 1,000,000 bytes in 2 s gives 4,000,000.
        return (allBytes * 8L) / allTime;
    }
}
