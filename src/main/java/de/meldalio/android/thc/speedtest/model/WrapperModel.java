package de.meldalio.android.thc.speedtest.model;

/**
 * Base of the models that collect a test's results. It carries the name of the configuration the
 * test ran with.
 */
public abstract class WrapperModel {

    private String mConfigName;

    public void setConfigName(String configName) {
        mConfigName = configName;
    }

    public String getConfigName() {
        return mConfigName;
    }
}
