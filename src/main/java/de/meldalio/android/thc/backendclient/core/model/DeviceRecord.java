/*
 * Six-field value type describing the device, app and OS. Gson writes it under three-letter keys,
 * and it is compared by value so that a changed field can be detected.
 */
package de.meldalio.android.thc.backendclient.core.model;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

public class DeviceRecord {

    @SerializedName("dvn")
    private String mDeviceName;

    @SerializedName("dvv")
    private String mDeviceVersion;

    @SerializedName("apn")
    private String mAppName;

    @SerializedName("apv")
    private String mAppVersion;

    @SerializedName("osn")
    private String mOsName;

    @SerializedName("osv")
    private String mOsVersion;

    public DeviceRecord(final String deviceName,
                        final String deviceVersion,
                        final String appName,
                        final String appVersion,
                        final String osName,
                        final String osVersion) {
        mDeviceName = deviceName;
        mDeviceVersion = deviceVersion;
        mAppName = appName;
        mAppVersion = appVersion;
        mOsName = osName;
        mOsVersion = osVersion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so a subclass instance never equals a
        // DeviceRecord.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceRecord that = (DeviceRecord) o;
        // Objects.equal is null-safe, so two records with the same field null still match.
        return Objects.equal(mDeviceName, that.mDeviceName) &&
                Objects.equal(mDeviceVersion, that.mDeviceVersion) &&
                Objects.equal(mAppName, that.mAppName) &&
                Objects.equal(mAppVersion, that.mAppVersion) &&
                Objects.equal(mOsName, that.mOsName) &&
                Objects.equal(mOsVersion, that.mOsVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the hash codes of equal
        // records equal.
        return Objects.hashCode(mDeviceName, mDeviceVersion, mAppName, mAppVersion, mOsName, mOsVersion);
    }
}
