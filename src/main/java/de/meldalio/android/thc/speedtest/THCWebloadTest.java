/*
 * Groups the items of one web load test with its start and end times, and lets the caller cancel
 * the run through the scan manager. getUrls() and getPositionOfUrlInArray() share the item order,
 * so an index from one addresses the other.
 */
package de.meldalio.android.thc.speedtest;

import de.melvono.telekom.speedtest.ScanManager;

public class THCWebloadTest {

    private ScanManager mScanManager;
    private THCWebloadItem[] thcWebloadItems;
    private long startTime;
    private long endTime;

    /**
     * Keeps the caller's array itself, not a copy. The end time stays 0 until setEndTime() is
     * called.
     */
    public THCWebloadTest(ScanManager scanManager, THCWebloadItem[] thcWebloadItems, long startTime) {
        mScanManager = scanManager;
        this.thcWebloadItems = thcWebloadItems;
        this.startTime = startTime;
    }

    public THCWebloadItem[] getThcWebloadItems() {
        return thcWebloadItems;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setThcWebloadItems(THCWebloadItem[] thcWebloadItems) {
        this.thcWebloadItems = thcWebloadItems;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String[] getUrls() {
        String[] urls = new String[thcWebloadItems.length];
        for (int i = 0; i < thcWebloadItems.length; i++) {
            urls[i] = thcWebloadItems[i].getTHCWebsite().getUrl();
        }
        return urls;
    }

    /**
     * Searches in order with equals and returns the first matching index, or -1 if none matches.
     * The url must not be null.
     */
    public int getPositionOfUrlInArray(String url) {
        for (int i = 0; i < thcWebloadItems.length; i++) {
            if (url.equals(thcWebloadItems[i].getTHCWebsite().getUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cancel a test
     */
    public void cancel() {
        // Without a scan manager, cancel() does nothing.
        if (mScanManager != null) {
            mScanManager.cancelWebMeasurement();
        }
    }

}
