/*
 * Runs one synchronous collection pass. It builds a single PermissionsController, shares it with
 * the location, cell, Wi-Fi and connection helpers, and queries them in that fixed order. A
 * missing permission in one helper is logged and reported through onError without stopping the
 * others, so onError can fire up to four times before onSuccess. onSuccess is always called last,
 * with null for each value whose helper threw.
 */
package de.meldalio.android.thc.datacollection.core;

import android.content.Context;
import android.util.Log;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.CellRecord;
import de.meldalio.android.thc.datacollection.core.model.GeoPointRecord;
import de.meldalio.android.thc.datacollection.core.model.WifiRecord;

import java.util.ArrayList;

public class CollectionController {
    private static final String TAG = "CollectionController";

    public CollectionController() {

    }

    public void getAdditionalData(Context context, CollectionCallback collectionCallback) {
        GeoPointRecord geoPointRecord = null;
        ArrayList<CellRecord> cellRecord = null;
        WifiRecord wifiRecord = null;
        String currentSingleInternetInterface = null;

        PermissionsController permissionsController = new PermissionsController(context);

        GeoLocationHelper geoLocationHelper = new GeoLocationHelper(permissionsController);
        CellRecordHelper cellRecordHelper = new CellRecordHelper(context, permissionsController);
        WifiRecordHelper wifiRecordHelper = new WifiRecordHelper(context, permissionsController);
        CurrentConnectionHelper currentConnectionHelper = new CurrentConnectionHelper(context, permissionsController);


        // Each helper sits in its own try block, so one missing permission leaves only its own
        // variable null and does not skip the helpers after it.
        try {
            geoPointRecord = geoLocationHelper.getGeoPointRecord(context);
        } catch (MissingPermissionException e) {
            Log.v(TAG, e.getMessage(), e);
            collectionCallback.onError(e);
        }

        try {
            cellRecord = cellRecordHelper.getCellRecord();
        } catch (MissingPermissionException e) {
            Log.v(TAG, e.getMessage(), e);
            collectionCallback.onError(e);
        }

        try {
            wifiRecord = wifiRecordHelper.getWifiRecord();
        } catch (MissingPermissionException e) {
            Log.v(TAG, e.getMessage(), e);
            collectionCallback.onError(e);
        }

        try {
            currentSingleInternetInterface = currentConnectionHelper.getNetworkTypeConnected();
        } catch (MissingPermissionException e) {
            Log.v(TAG, e.getMessage(), e);
            collectionCallback.onError(e);
        }

        // Reached even after errors. Receivers must treat every argument as possibly null; the
        // cell list is also null when the device has no telephony service.
        collectionCallback.onSuccess(geoPointRecord, cellRecord, wifiRecord, currentSingleInternetInterface);
    }

}
