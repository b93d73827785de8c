/*
 * Holds device and tariff context for a measurement in private fields, which Gson reads and writes
 * reflectively under the short JSON keys given in each annotation.
 */
package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

public class GeneralRecord {

    @SerializedName("lmt")
    private float mMobileTariffVolumeLimit;

    @SerializedName("usd")
    private float mMobileTariffVolumeUsed;

    /**
     * Boxed so it can be null, and Gson's default settings leave null fields out of the output.
     */
    @SerializedName("bcr")
    private Integer mBatteryChargeRemaining;

    @SerializedName("svr")
    private String mVpnServer;

    @SerializedName("nrg")
    private int mPhoneEnergyState;

    @SerializedName("sur")
    private String mPhoneLocation;

    @SerializedName("dpl")
    private boolean mDisplayActive;

    @SerializedName("vpn")
    private boolean mVpnEnabled;

    @SerializedName("dvc")
    private boolean mActiveAtMeasurementStart;
}
