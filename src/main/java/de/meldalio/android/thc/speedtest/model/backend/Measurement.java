/*
 * Top-level measurement object that Gson serializes, bundling identifiers, location, network, WiFi
 * and cell data, the SpeedTestRecord, the GeneralRecord and key-value records under short JSON
 * keys. Code creates it through Builder: the setters store references, build copies them into a
 * new Measurement, and the getters return them unchanged. Any part not set stays null, except the
 * key-value list, which starts empty.
 */
package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

import de.meldalio.android.thc.datacollection.core.model.CellRecord;
import de.meldalio.android.thc.datacollection.core.model.GeoPointRecord;
import de.meldalio.android.thc.datacollection.core.model.WifiRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * There are no setters, so a built Measurement can change only through the mutable objects it
 * references.
 */
public class Measurement {

    @SerializedName("id")
    private String mUuid;

    @SerializedName("crt")
    private String mTimestamp;

    @SerializedName("aid")
    private String mAppInstallationId;

    @SerializedName("loc")
    private GeoPointRecord mLocation;

    @SerializedName("ntp")
    private String mNetworkType;

    @SerializedName("src")
    private String mConnectionTriggerType;

    @SerializedName("wif")
    private WifiRecord mWifiRecord;

    /**
     * Declared as ArrayList rather than List, so setCellRecords and getCellRecords use that
     * concrete type.
     */
    @SerializedName("cll")
    private ArrayList<CellRecord> mCellRecords;

    @SerializedName("spd")
    private SpeedTestRecord mSpeedTestRecord;

    @SerializedName("add")
    private GeneralRecord mGeneralRecord;

    /**
     * Shared with the builder: records added later through addKeyValueRecord on the same builder
     * also appear in an already built Measurement.
     */
    @SerializedName("kvr")
    private List<KeyValueRecord> mKeyValueRecords;

    private Measurement(Builder builder) {
        mUuid = builder.mUuid;
        mTimestamp = builder.mTimestamp;
        mAppInstallationId = builder.mAppInstallationId;
        mLocation = builder.mLocation;
        mNetworkType = builder.mNetworkType;
        mConnectionTriggerType = builder.mConnectionTriggerType;
        mWifiRecord = builder.mWifiRecord;
        mCellRecords = builder.mCellRecords;
        mSpeedTestRecord = builder.mSpeedTestRecord;
        mGeneralRecord = builder.mGeneralRecord;
        mKeyValueRecords = builder.mKeyValueRecords;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getAppInstallationId() {
        return mAppInstallationId;
    }

    public GeoPointRecord getLocation() {
        return mLocation;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getConnectionTriggerType() {
        return mConnectionTriggerType;
    }

    public WifiRecord getWifiRecord() {
        return mWifiRecord;
    }

    public ArrayList<CellRecord> getCellRecords() {
        return mCellRecords;
    }

    public SpeedTestRecord getSpeedTestRecord() {
        return mSpeedTestRecord;
    }

    public GeneralRecord getGeneralRecord() {
        return mGeneralRecord;
    }

    public List<KeyValueRecord> getKeyValueRecords() {
        return mKeyValueRecords;
    }

    /**
     * Values may be set in any order, and none is required before build.
     */
    public static class Builder {

        private String mUuid;
        private String mTimestamp;
        private String mAppInstallationId;
        private GeoPointRecord mLocation;
        private String mNetworkType;
        private String mConnectionTriggerType;

        private WifiRecord mWifiRecord;
        private ArrayList<CellRecord> mCellRecords;

        private SpeedTestRecord mSpeedTestRecord;
        private GeneralRecord mGeneralRecord;
        private List<KeyValueRecord> mKeyValueRecords;

        private String mPreferenceProfile;

        /**
         * Only the key-value list gets a default, so addKeyValueRecord works without a prior
         * setKeyValueRecords call.
         */
        public Builder() {
            mKeyValueRecords = new ArrayList<>();
        }

        public Builder setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }

        public Builder setTimestamp(String timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public Builder setAppInstallationId(String appInstallationId) {
            mAppInstallationId = appInstallationId;
            return this;
        }

        public Builder setLocation(GeoPointRecord location) {
            mLocation = location;
            return this;
        }

        public Builder setNetworkType(String networkType) {
            mNetworkType = networkType;
            return this;
        }

        public Builder setConnectionTriggerType(String connectionTriggerType) {
            mConnectionTriggerType = connectionTriggerType;
            return this;
        }

        public Builder setWifiRecord(WifiRecord wifiRecord) {
            mWifiRecord = wifiRecord;
            return this;
        }

        public Builder setCellRecords(ArrayList<CellRecord> cellRecords) {
            mCellRecords = cellRecords;
            return this;
        }

        public Builder setSpeedTestRecord(SpeedTestRecord speedTestRecord) {
            mSpeedTestRecord = speedTestRecord;
            return this;
        }

        public Builder setGeneralRecord(GeneralRecord generalRecord) {
            mGeneralRecord = generalRecord;
            return this;
        }

        /**
         * Replaces the current list and drops any records added before. Later addKeyValueRecord
         * calls append to the given list itself, and a null list makes them throw
         * NullPointerException.
         */
        public Builder setKeyValueRecords(List<KeyValueRecord> keyValueRecords) {
            mKeyValueRecords = keyValueRecords;
            return this;
        }

        /**
         * Appends in call order; e.g. setting list [a] and then adding b leaves [a, b] in the
         * caller's list.
         */
        public Builder addKeyValueRecord(KeyValueRecord keyValueRecord) {
            mKeyValueRecords.add(keyValueRecord);
            return this;
        }

        /**
         * Unset fields are passed on as null, and Gson leaves null fields out under its default
         * settings.
         */
        public Measurement build() {
            return new Measurement(this);
        }
    }
}
