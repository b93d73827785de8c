/*
 * Named speed-test configuration read by Gson from "nme" and "val". The getters replace a missing
 * name with "defaultCfg" and missing values with a fresh SpeedTestConfigurationValues, whose
 * getters then supply built-in defaults.
 */
package de.meldalio.android.thc.backendclient.core.model;

import com.google.gson.annotations.SerializedName;

public class SpeedTestConfiguration {
    @SerializedName("nme")
    private String name;
    @SerializedName("val")
    private SpeedTestConfigurationValues values;

    private SpeedTestConfiguration(final String name, final SpeedTestConfigurationValues values) {
        this.name = name;
        this.values = values;
    }

    public SpeedTestConfiguration() {
    }

    public String getName() {
        return name == null ? "defaultCfg" : name;
    }

    public SpeedTestConfigurationValues getValues() {
        return values == null ? new SpeedTestConfigurationValues() : values;
    }

    /**
     * Uses no instance state and builds a new object on each call.
     */
    public SpeedTestConfiguration getDefaultConfig() {
        return new SpeedTestConfiguration("defaultCfg", new SpeedTestConfigurationValues());
    }
}
