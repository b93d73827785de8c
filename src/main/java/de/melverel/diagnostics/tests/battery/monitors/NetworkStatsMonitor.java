package de.melverel.diagnostics.tests.battery.monitors;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Bytes received and sent by one app (uid) over Wi-Fi or mobile data, from NetworkStatsManager
 * (API 23, needs usage access).
 */
@TargetApi(Build.VERSION_CODES.M)
public class NetworkStatsMonitor {

    private static final String TAG = "NetworkStatsMonitor";

    private final NetworkStatsManager networkStatsManager;
    private final int packageUid;

    public NetworkStatsMonitor(NetworkStatsManager networkStatsManager, int packageUid) {
        this.networkStatsManager = networkStatsManager;
        this.packageUid = packageUid;
    }

    /**
     * @return {start, end, rx bytes, tx bytes} of the app's Wi-Fi traffic between startTime and
     *         endTime; start and end are those of the recorded buckets, all 0 if there is none
     */
    public long[] getPackageRxTxBytesWifi(long startTime, long endTime) {
        return queryRxTx(ConnectivityManager.TYPE_WIFI, "", startTime, endTime);
    }

    /**
     * @return {start, end, rx bytes, tx bytes} of the app's mobile traffic between startTime and
     *         endTime; start and end are those of the recorded buckets, all 0 if there is none
     */
    public long[] getPackageRxTxBytesMobile(Context context, long startTime, long endTime) {
        return queryRxTx(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), startTime, endTime);
    }

    private long[] queryRxTx(int networkType, String subscriberId, long startTime, long endTime) {
        long[] result = new long[]{0, 0, 0, 0};
        NetworkStats networkStats = null;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(networkType, subscriberId, startTime, endTime, packageUid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                if (result[0] == 0 || bucket.getStartTimeStamp() < result[0])
                    result[0] = bucket.getStartTimeStamp();
                if (bucket.getEndTimeStamp() > result[1])
                    result[1] = bucket.getEndTimeStamp();
                result[2] += bucket.getRxBytes();
                result[3] += bucket.getTxBytes();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not query network stats for uid " + packageUid + ": " + e);
        } finally {
            if (networkStats != null)
                networkStats.close();
        }
        return result;
    }

    /**
     * The subscriber id selects the SIM for mobile stats. From API 29 apps may not read it; null
     * then asks for all mobile networks.
     */
    private static String getSubscriberId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getSubscriberId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
