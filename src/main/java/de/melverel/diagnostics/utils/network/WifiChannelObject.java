package de.melverel.diagnostics.utils.network;

import java.io.Serializable;

/**
 * One Wi-Fi channel as scored by WifiChannelUtils.GetSuggestedChannel.
 */
public class WifiChannelObject implements Serializable {

    /**
     * Channel number; 0 marks a padding entry that is never suggested.
     */
    public int c;
    /**
     * Centre frequency in MHz.
     */
    public int f;
    /**
     * Band: 0 = 2.4 GHz, 1 = 5 GHz.
     */
    public int t;
    /**
     * Congestion score (log of the weighted signals of other access points, at least 0).
     */
    public double o;

    public WifiChannelObject(int c, int f, int t, double o) {
        this.c = c;
        this.f = f;
        this.t = t;
        this.o = o;
    }
}
