package de.meldalio.android.thc.speedtest;

import de.melvono.telekom.speedtest.ScanManager;

/**
 * Handle to one measurement; cancellation goes through the ScanManager using the test ID.
 */
public class THCSpeedTest {

    private String mId;
    private ScanManager mScanManager;
    private THCSpeedTestMode mSpeedTestMode;
    private long mStartTime;

    private THCSpeedTest(String id, ScanManager scanManager, THCSpeedTestMode speedTestMode, long startTime) {
        mId = id;
        mScanManager = scanManager;
        mSpeedTestMode = speedTestMode;
        mStartTime = startTime;
    }

    /**
     * Returns the Test-ID of the Speedtest.
     * @return The Test-ID of the Speedtest
     */
    public String getSpeedTestID() {
        return mId;
    }

    /**
     * Returns the mode of this speed test.
     * @return The speed test mode
     */
    public THCSpeedTestMode getSpeedTestMode() {
        return mSpeedTestMode;
    }

	/**
	 * Returns the time when this measurement was started.
	 *
	 * @return the start time
	 */
	public long getTimeStarted() {
    	return mStartTime;
	}

	/**
	 * Returns the duration of the test up until the given time.
	 */
	public int getDuration(long timeNow) {
		// The difference is cast to int, so spans beyond Integer.MAX_VALUE wrap around. With start
		// 1000 and now 4500 the result is 3500, in whatever unit the start time uses.
		return (int)(timeNow - mStartTime);
    }

    /**
     * Cancel a test
     */
    public void cancel() {
        // Without a ScanManager, cancel does nothing.
        if (mScanManager != null) {
            mScanManager.cancelMeasurementById(mId);
        }
    }

    public static class Builder {
        private String mId;
		private ScanManager mScanManager;
		private THCSpeedTestMode mSpeedTestMode;
		private long mStartTime;

		public Builder setId(String id) {
            mId = id;
            return this;
        }

		public Builder setScanManager(ScanManager scanManager) {
			mScanManager = scanManager;
			return this;
		}

        public Builder setSpeedTestMode(THCSpeedTestMode speedTestMode) {
        	mSpeedTestMode = speedTestMode;
        	return this;
        }
        
		public Builder setStartTime(long startTime) {
			mStartTime = startTime;
			return this;
		}

        /**
         * No field is required; unset values stay null or 0.
         */
        public THCSpeedTest build() {
            return new THCSpeedTest(mId, mScanManager, mSpeedTestMode, mStartTime);
        }
    }
}
