package de.meldalio.android.thc.datacollection;

import de.meldalio.android.thc.speedtest.model.backend.Measurement;

/**
 * This callback gets used to approve / deny the SpeedTest. In case of an error you have to give
 * further information about the error.
 */
public interface DataCollectionCallback {

    /**
     * Receives the builder passed into getAdditionalData, now filled with the collected data.
     */
    void onSuccess(Measurement.Builder measurementBuilder);

    /**
     * Carries the type of the permission that blocked collection.
     */
    void onError(MissingPermissionError missingPermissionError);

}
