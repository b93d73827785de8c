/*
 * Carries a progress value and a ping value as ints, assembled by the Builder and read back
 * through getters.
 */
package de.meldalio.android.thc.speedtest.model.ui;

public class THCPingProgress {

    private int mProgress;
    private int mPing;

    /**
     * Takes progress first and ping second; build() passes them in that order whatever order the
     * setters were called in.
     */
    private THCPingProgress(int progress, int ping) {
        this.mProgress = progress;
        this.mPing = ping;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getPing() {
        return mPing;
    }

    public static class Builder {

        private int mProgress;
        private int mPing;

        public Builder() {
            // default
        }

        public Builder setPing(int ping) {
            this.mPing = ping;
            return this;
        }

        public Builder setProgress(int progress) {
            this.mProgress = progress;
            return this;
        }

        public THCPingProgress build() {
            return new THCPingProgress(mProgress, mPing);
        }
    }
}
