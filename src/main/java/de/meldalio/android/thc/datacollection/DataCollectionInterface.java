package de.meldalio.android.thc.datacollection;

import android.content.Context;

import de.meldalio.android.thc.speedtest.model.backend.Measurement;

/**
 * This interface describes the data collection of client data, like network type, geo point and
 * device details.
 */
public interface DataCollectionInterface {

    /**
     * Fills the builder with client data. The result arrives through the callback rather than a
     * return value.
     */
    void getAdditionalData(Context context, Measurement.Builder measurementBuilder,
                                  DataCollectionCallback dataCollectionCallback);

}
