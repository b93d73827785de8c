/*
 * Combined speed-test result serialized by Gson: the overall duration, one latency record, upload
 * and download TCP and UDP records, an automatic flag, a URL and a version string. Builder fills
 * each sub-record with an object from that record's own builder and sets version "0". A record
 * built without any setters therefore has no null sub-records, and only url is null. Unlike the
 * other records here it has public setters, so any field can be replaced after build.
 */
package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

/**
 * mTimeStarted and mDuration default to -1 both in the builder and in the no-argument constructor.
 */
public class SpeedTestRecord {

    @SerializedName("dur")
    private int mDuration;

    @SerializedName("lcy")
    private LatencyRecord mLatencyRecord;

    @SerializedName("tup")
    private TcpRecord mTcpUploadRecord;

    @SerializedName("tdn")
    private TcpRecord mTcpDownloadRecord;

    @SerializedName("uup")
    private UdpRecord mUdpUploadRecord;

    @SerializedName("udn")
    private UdpRecord mUdpDownloadRecord;

    /**
     * Serialized under "trg"; false unless set through the builder or setAutomatic.
     */
    @SerializedName("trg")
    private boolean mAutomatic;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("ver")
    private String mVersion;

    /**
     * transient, so Gson neither writes nor reads it; after deserialization through the
     * no-argument constructor it is -1.
     */
    private transient long mTimeStarted;

    /**
     * Gson can call this private no-argument constructor when deserializing, which leaves the
     * sub-records null unless they appear in the JSON.
     */
    private SpeedTestRecord() {
        mTimeStarted = -1;
        mDuration = -1;
    }

    /**
     * Package-private, so outside this package instances come from Builder.build; all references
     * are stored as given.
     */
    SpeedTestRecord(long timeStarted, int duration, LatencyRecord latencyRecord, TcpRecord tcpUploadRecord, TcpRecord tcpDownloadRecord,
                    UdpRecord udpUploadRecord, UdpRecord udpDownloadRecord, boolean automatic, String url, String version) {
        mTimeStarted = timeStarted;
        mDuration = duration;
        mLatencyRecord = latencyRecord;
        mTcpUploadRecord = tcpUploadRecord;
        mTcpDownloadRecord = tcpDownloadRecord;
        mUdpUploadRecord = udpUploadRecord;
        mUdpDownloadRecord = udpDownloadRecord;
        mAutomatic = automatic;
        mUrl = url;
        mVersion = version;
    }

    public long getTimeStarted() {
        return mTimeStarted;
    }

    public void setTimeStarted(long timeStarted) {
        mTimeStarted = timeStarted;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public LatencyRecord getLatencyRecord() {
        return mLatencyRecord;
    }

    public void setLatencyRecord(LatencyRecord latencyRecord) {
        mLatencyRecord = latencyRecord;
    }

    public TcpRecord getTcpUploadRecord() {
        return mTcpUploadRecord;
    }

    public void setTcpUploadRecord(TcpRecord tcpUploadRecord) {
        mTcpUploadRecord = tcpUploadRecord;
    }

    public TcpRecord getTcpDownloadRecord() {
        return mTcpDownloadRecord;
    }

    public void setTcpDownloadRecord(TcpRecord tcpDownloadRecord) {
        mTcpDownloadRecord = tcpDownloadRecord;
    }

    public UdpRecord getUdpUploadRecord() {
        return mUdpUploadRecord;
    }

    public void setUdpUploadRecord(UdpRecord udpUploadRecord) {
        mUdpUploadRecord = udpUploadRecord;
    }

    public UdpRecord getUdpDownloadRecord() {
        return mUdpDownloadRecord;
    }

    public void setUdpDownloadRecord(UdpRecord udpDownloadRecord) {
        mUdpDownloadRecord = udpDownloadRecord;
    }

    public boolean isAutomatic() {
        return mAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        mAutomatic = automatic;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public static class Builder {

        private long timeStarted;
        private int duration;
        private LatencyRecord latencyRecord;
        private TcpRecord tcpUploadRecord;
        private TcpRecord tcpDownloadRecord;
        private UdpRecord udpUploadRecord;
        private UdpRecord udpDownloadRecord;
        private boolean automatic;
        private String url;
        private String version;

        /**
         * Defaults are -1 for start time and duration, empty sub-records from each record's
         * builder, and version "0". automatic is false and url is null by Java field defaults;
         * e.g. the default latency record has duration -1, counts of -1 and empty lists.
         */
        public Builder() {
            timeStarted = -1;
            duration = -1;
            latencyRecord = new LatencyRecord.Builder().build();
            tcpUploadRecord = new TcpRecord.Builder().build();
            tcpDownloadRecord = new TcpRecord.Builder().build();
            udpUploadRecord = new UdpRecord.Builder().build();
            udpDownloadRecord = new UdpRecord.Builder().build();
            version = "0";
        }

        public Builder setTimeStarted(long timeStarted) {
            this.timeStarted = timeStarted;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Passing null here replaces the default sub-record, so the built record holds null for
         * it.
         */
        public Builder setLatencyRecord(LatencyRecord latencyRecord) {
            this.latencyRecord = latencyRecord;
            return this;
        }

        public Builder setTcpUploadRecord(TcpRecord tcpUploadRecord) {
            this.tcpUploadRecord = tcpUploadRecord;
            return this;
        }

        public Builder setTcpDownloadRecord(TcpRecord tcpDownloadRecord) {
            this.tcpDownloadRecord = tcpDownloadRecord;
            return this;
        }

        public Builder setUdpUploadRecord(UdpRecord udpUploadRecord) {
            this.udpUploadRecord = udpUploadRecord;
            return this;
        }

        public Builder setUdpDownloadRecord(UdpRecord udpDownloadRecord) {
            this.udpDownloadRecord = udpDownloadRecord;
            return this;
        }

        public Builder setAutomatic(boolean automatic) {
            this.automatic = automatic;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Each build passes the builder's current references, so two builds from one builder share
         * the same sub-record objects.
         */
        public SpeedTestRecord build() {
            return new SpeedTestRecord(timeStarted, duration, latencyRecord, tcpUploadRecord, tcpDownloadRecord, udpUploadRecord,
                    udpDownloadRecord, automatic, url, version);
        }
    }
}
