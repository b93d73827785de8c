/*
 * Records one website load: the site, its start and end times, and an optional error text. Times
 * come from the constructor, the setters or the Builder, and getDuration() derives the elapsed
 * time from them.
 */
package de.meldalio.android.thc.speedtest;

import com.google.gson.annotations.SerializedName;

public class THCWebloadItem {

    public static final String Wikipedia = "Wikipedia";
    public static final String YouTube = "YouTube";
    public static final String Google = "Google";
    public static final String Facebook = "facebook";

    private THCWebsite website;
    private long startTime;
    private long endTime;

    /**
     * When serialized with Gson, this field appears as "err"; the other fields keep their Java
     * names.
     */
    @SerializedName("err")
    private String errorEvent;

    public THCWebloadItem(THCWebsite website, long startTime, long endTime, String errorEvent) {
        this.website = website;
        this.startTime = startTime;
        this.endTime = endTime;
        this.errorEvent = errorEvent;
    }

    public THCWebsite getTHCWebsite() {
        return website;
    }

    public long getStart() {
        return startTime;
    }

    /**
     * Returns end minus start, so a start of 1000 and an end of 1350 give 350. While the end time
     * is 0, the result is minus the start time.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public String getErrorEvent() {
        return errorEvent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setErrorEvent(String errorEvent) {
        this.errorEvent = errorEvent;
    }

    public static class Builder {

        private THCWebsite website;
        private long startTime;
        private long endTime;

        @SerializedName("err")
        private String errorEvent;

        /**
         * The website is required up front. The times default to 0 and the error to null unless
         * they are set before build().
         */
        public Builder(THCWebsite website) {
            this.website = website;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setErrorEvent(String errorEvent) {
            this.errorEvent = errorEvent;
            return this;
        }

        public THCWebloadItem build() {
            return new THCWebloadItem(website, startTime, endTime, errorEvent);
        }

    }

}
