/*
 * Callback for one run of CollectionController: onError fires once for each helper that lacks its
 * permission, then onSuccess delivers whatever location, cell, Wi-Fi and connection data was
 * gathered.
 */
package de.meldalio.android.thc.datacollection.core;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.CellRecord;
import de.meldalio.android.thc.datacollection.core.model.GeoPointRecord;
import de.meldalio.android.thc.datacollection.core.model.WifiRecord;

import java.util.ArrayList;

public interface CollectionCallback {
    void onSuccess(GeoPointRecord geoPointRecord, ArrayList<CellRecord> cellRecord, WifiRecord wifiRecord, String nOrW);
    void onError(MissingPermissionException exception);
}
