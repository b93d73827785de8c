package de.melverel.diagnostics.utils.network;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of WifiChannelUtils.GetSuggestedChannel. Status values: 0 = free, 1 = some congestion,
 * 2 = congested.
 */
public class WifiSuggestedChannel implements Serializable {

    /**
     * Suggested channel; 0 when no suggestion can be made.
     */
    public int sc;
    /**
     * Current (connected) channel.
     */
    public int cc;
    /**
     * Status of the suggested channel.
     */
    public int scs;
    /**
     * Status of the current channel.
     */
    public int ccs;
    /**
     * All scored channels of the selected bands, 2.4 GHz ones first.
     */
    public ArrayList<WifiChannelObject> wc;
}
