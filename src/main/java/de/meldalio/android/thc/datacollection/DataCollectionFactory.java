/*
 * Supplies a new DataCollectionWrapper as the DataCollectionInterface implementation on each call.
 */
package de.meldalio.android.thc.datacollection;

public class DataCollectionFactory {

    public DataCollectionInterface getDataCollection() {
        return new DataCollectionWrapper();
    }

}
