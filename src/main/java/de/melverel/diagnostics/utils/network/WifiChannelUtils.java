package de.melverel.diagnostics.utils.network;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class WifiChannelUtils {

    public static boolean bDrawCongestion = false;

    /**
     * Scores each selected channel by the signal of other access points on it and on nearby
     * frequencies, then picks the lowest total. temp.sc stays 0 when no suggestion can be made.
     */
    public static WifiSuggestedChannel GetSuggestedChannel(ArrayList<WifiInfoObject> wifiObjects,
                                                           boolean b24Ghz, boolean b5Ghz) {

        WifiSuggestedChannel temp = new WifiSuggestedChannel();
        temp.sc = 0;  // 0 suggested Channel for "Can not suggest"

        // 2.4Ghz channels 1-13, padded with two unused slots on each side
        ArrayList<WifiChannelObject> m_list24 = new ArrayList<WifiChannelObject>() {{
            // The two extra entries at each end keep the i-1, i-2, i+1 and i+2 lookups below
            // inside the list for channels 1 and 13.
            add(new WifiChannelObject(0, 2402, 0, 0));
            add(new WifiChannelObject(0, 2407, 0, 0));
            add(new WifiChannelObject(1, 2412, 0, 0));            /// Channel 1
            add(new WifiChannelObject(2, 2417, 0, 0));
            add(new WifiChannelObject(3, 2422, 0, 0));
            add(new WifiChannelObject(4, 2427, 0, 0));
            add(new WifiChannelObject(5, 2432, 0, 0));
            add(new WifiChannelObject(6, 2437, 0, 0));         /// Channel 6
            add(new WifiChannelObject(7, 2442, 0, 0));
            add(new WifiChannelObject(8, 2447, 0, 0));
            add(new WifiChannelObject(9, 2452, 0, 0));
            add(new WifiChannelObject(10, 2457, 0, 0));
            add(new WifiChannelObject(11, 2462, 0, 0));       /// Channel 11
            add(new WifiChannelObject(12, 2467, 0, 0));
            add(new WifiChannelObject(13, 2472, 0, 0));
            add(new WifiChannelObject(0, 2477, 0, 0));
            add(new WifiChannelObject(0, 2482, 0, 0));
        }};

        // 5Ghz channels 36-48 and 149-161
        ArrayList<WifiChannelObject> m_list5 = new ArrayList<WifiChannelObject>() {{
            add(new WifiChannelObject(36, 5180, 1, 0));             /// Channel 36
            add(new WifiChannelObject(40, 5200, 1, 0));             /// Channel 40
            add(new WifiChannelObject(44, 5220, 1, 0));             /// Channel 44
            add(new WifiChannelObject(48, 5240, 1, 0));             /// Channel 48

            add(new WifiChannelObject(149, 5745, 1, 0));            /// Channel 149
            add(new WifiChannelObject(153, 5765, 1, 0));            /// Channel 153
            add(new WifiChannelObject(157, 5785, 1, 0));            /// Channel 157
            add(new WifiChannelObject(161, 5805, 1, 0));            /// Channel 161
        }};

        final int m_full24 = m_list24.size();
        final int m_full5 = m_list5.size();

        temp.wc = new ArrayList<WifiChannelObject>();

        // select the requested bands
        // 2.4
        if (b24Ghz) {
            // The 2.4 GHz entries must come first in temp.wc, because the neighbour lookups rely
            // on that layout.
            for (int i = 0; i < m_full24; i++) {
                temp.wc.add(m_list24.get(i));
            }
        }

        // 5
        if (b5Ghz) {
            for (int i = 0; i < m_full5; i++) {
                temp.wc.add(m_list5.get(i));
            }
        }

        int sig = 0;  // signal

        // is any access point on one of the selected channels
        boolean bSSID = false;

        // Matches exact frequencies only; the outcome decides at the end whether temp.sc is kept.
        for (int i = 0; i < wifiObjects.size(); i++) {
            for (int j = 0; j < temp.wc.size(); j++) {
                if (temp.wc.get(j).f == (wifiObjects.get(i).getFrequency())) {
                    bSSID = true;
                    break;
                }
            }
        }

        // Stays 0 when wifiObjects is empty.
        temp.cc = 0;

        // set initial channel to that of first element
        if (wifiObjects.size() > 0) {
            temp.cc = wifiObjects.get(0).getChannel();
        }

        /// Look for the connected channel and set temp.cc with it
        boolean bCollide = true;
        // bCollide stays true when no access point is marked connected, and then the first one is
        // treated as ours.
        for (int i = 0; i < wifiObjects.size(); i++) {
            if (wifiObjects.get(i).isConnected) {
                temp.cc = wifiObjects.get(i).getChannel();
                bCollide = false;
                break;
            }
        }

        for (int i = 0; i < temp.wc.size(); i++) {
            /// reset value
            temp.wc.get(i).o = 0;

            // for every access point
            for (int j = 0; j < wifiObjects.size(); j++) {

                // are we connected (without a connected one, the first access point counts as ours)
                boolean bOwn = ((j == 0) && bCollide) || wifiObjects.get(j).isConnected;

                // we do NOT want to include our own connected access point
                if (!bOwn) {
                    Log.i("Hotspot", wifiObjects.get(j).getSSID());

                    // Maps -100 dBm to 0 and -70 dBm to 60; a same-frequency match then adds 60 *
                    // 3 / 100 = 1.8.
                    sig = (wifiObjects.get(j).getdBm() + 100) * 2;

                    if ((temp.wc.get(i).f) == (wifiObjects.get(j).getFrequency())) {
                        // for same frequency (the same channel), the signal score is 3 * signal.
                        temp.wc.get(i).o += (sig * 3.0d) / 100.0d;
                    } else if ((temp.wc.get(i).f) == ((wifiObjects.get(j).getFrequency()) - 5) ||
                            (temp.wc.get(i).f) == ((wifiObjects.get(j).getFrequency()) + 5)) {
                        // for adjacency channel, the signal score is 2 * signal.
                        temp.wc.get(i).o += ((sig * 2.0d) / 100.0d);
                    } else if ((temp.wc.get(i).f) == ((wifiObjects.get(j).getFrequency()) - 10) ||
                            (temp.wc.get(i).f) == ((wifiObjects.get(j).getFrequency()) + 10)) {
                        // for next-adjacency channel, the signal score is signal.
                        temp.wc.get(i).o += (sig) / 100.0d;
                    }
                }
            }

            // A sum of 0 gives -Infinity and any sum below 1 gives a negative log; both are
            // clamped to 0. A sum of 1.8 gives about 0.59.
            temp.wc.get(i).o = Math.log(temp.wc.get(i).o);

            if (temp.wc.get(i).o < 0) {
                temp.wc.get(i).o = 0;  //log
            }
        }

        String congestions = "";

        /// only for debug: log all congestion values
        for (int i = 0; i < temp.wc.size(); i++) {
            congestions = congestions + ((temp.wc.get(i).o)) + ",";
            if (temp.wc.get(i).o != 0.0f) {
                // Only ever set to true; nothing here resets it between calls.
                bDrawCongestion = true; /// draw congestion
            }
        }

        Log.i("Congestions", "[" + temp.wc.size() + "]: " + congestions);

        boolean bAddressPair = bSSID;

        double m_nominate_congetstion = 0.0f; //max congestion
        double m_trange_congestion = 100.0f;
        // Starting at 100 means a channel whose total exceeds 100 is never suggested.
        double m_best_congestion = 100.0f; // lowest congestion found so far

        // this loop calculates the nominated suggested channel value
        for (int i = 0; i < temp.wc.size(); i++) {
            m_trange_congestion = 100.0f;

            // Entries with c == 0 are never suggested, but their o still feeds the neighbour sums.
            if (temp.wc.get(i).c == 0) {
                continue;
            }

            if (temp.wc.get(i).o > m_nominate_congetstion) {
                m_nominate_congetstion = temp.wc.get(i).o;
            }

            m_trange_congestion = temp.wc.get(i).o;

            // A 2.4 GHz entry sums five entries. For example, channel 1 adds the two entries
            // before it and channels 2 and 3.
            if (temp.wc.get(i).t == 0) { /// 2.4Ghz: include the neighbouring channels
                m_trange_congestion += temp.wc.get(i - 1).o;
                m_trange_congestion += temp.wc.get(i - 2).o;
                m_trange_congestion += temp.wc.get(i + 1).o;
                m_trange_congestion += temp.wc.get(i + 2).o;
            }

            // On a tie the earlier channel wins unless the later one is temp.cc, so the current
            // channel is kept when nothing is strictly better.
            if (m_trange_congestion < m_best_congestion || ((m_trange_congestion <= m_best_congestion) && (temp.cc == (temp.wc.get(i).c)))) {
                m_best_congestion = m_trange_congestion;
                temp.sc = temp.wc.get(i).c; /// suggested channel

                // Suggested Channel Status
                if (temp.wc.get(i).o == 0.0f) {
                    // Status uses the channel's own score, not the neighbour sum: 0 gives 0, up to
                    // 5 gives 1, above 5 gives 2.
                    temp.scs = 0;
                } else if (temp.wc.get(i).o <= 5.0f) {
                    temp.scs = 1;
                } else {
                    temp.scs = 2;
                }
            }

            // Current (connected channel) Channel Status
            if (temp.cc == (temp.wc.get(i).c)) {
                if (temp.wc.get(i).o == 0.0f) {
                    temp.ccs = 0;
                } else if (temp.wc.get(i).o <= 5.0f) {
                    temp.ccs = 1;
                } else {
                    temp.ccs = 2;
                }
            }
        }

        // With no access point on any selected frequency, 0 is reported.
        if (!bAddressPair) {
            temp.sc = 0;
        }

        return temp;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // isConnected
    //
    public static boolean isConnected(Context context, String hotspot_name) {

        // Quotes are removed before an exact, case-sensitive comparison, and a null hotspot_name
        // never matches.
        if (NetworkUtils.getCurrentSSID(context).replaceAll("\"", "").equals(hotspot_name))
            return true;
        else
            return false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // convertFrequencyToChannel
    //
    public static int convertFrequencyToChannel(int freq) {
        // For example, 2437 MHz gives 6 and 5180 MHz gives 36. Frequencies outside both ranges
        // give -1.
        if (freq >= 2412 && freq <= 2484) {
            return (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return (freq - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }
}
