/*
 * Adapts the core CollectionController to DataCollectionInterface. It starts a collection, and
 * when the controller reports its results, it fills the caller's Measurement builder and hands it
 * to the caller's callback. Location and Wi-Fi get placeholder values when missing, while cell
 * records and network type are set only when present. Permission failures are translated from
 * MissingPermissionException into MissingPermissionError.
 */
package de.meldalio.android.thc.datacollection;

import android.content.Context;
import android.text.TextUtils;

import de.meldalio.android.thc.datacollection.core.CollectionCallback;
import de.meldalio.android.thc.datacollection.core.CollectionController;
import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.CellRecord;
import de.meldalio.android.thc.datacollection.core.model.GeoJsonPoint;
import de.meldalio.android.thc.datacollection.core.model.GeoPointRecord;
import de.meldalio.android.thc.datacollection.core.model.WifiRecord;
import de.meldalio.android.thc.speedtest.model.backend.Measurement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DataCollectionWrapper implements DataCollectionInterface {

    /**
     * Formats in the default time zone with millisecond precision; this single instance is shared
     * by every wrapper.
     */
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ROOT);

    // Accuracy reported when no location is available
    private static final int ACCURACY_UNKNOWN = 5000;


    @Override
    public void getAdditionalData(Context context, Measurement.Builder measurementBuilder,
                                  DataCollectionCallback dataCollectionCallback) {
        CollectionController collectionController = new CollectionController();
        CollectionCallback collectionCallback = new CollectionCallback() {
            @Override
            public void onSuccess(GeoPointRecord geoPointRecord, ArrayList<CellRecord> list, WifiRecord wifiRecord,
                                  String networkType) {
                // The UUID and timestamp are created when collection completes, not when
                // getAdditionalData is called, so each successful result gets fresh values.
                measurementBuilder.setUuid(UUID.randomUUID().toString())
                        .setTimestamp(TIME_FORMAT.format(new Date()));

                if (geoPointRecord != null) {
                    measurementBuilder.setLocation(geoPointRecord);
                } else {
                    // Without a location, a point at 0,0 with accuracy 5000 is sent so the
                    // measurement still carries one.
                    double defaultCoordinate = 0.0;
                    measurementBuilder.setLocation(
                            new GeoPointRecord.Builder()
                                    .geoPoint(new GeoJsonPoint(Arrays.asList(defaultCoordinate, defaultCoordinate)))
                                    .accuracy(ACCURACY_UNKNOWN)
                                    .build());
                }

                if (list != null) {
                    measurementBuilder.setCellRecords(list);
                }

                if (wifiRecord != null) {
                    measurementBuilder.setWifiRecord(wifiRecord);
                } else {
                    measurementBuilder.setWifiRecord(new WifiRecord("unknown ssid", "unknown bssid"));
                }

                // Trigger type is set only together with a non-empty network type, so both stay
                // unset when the network type is null or empty.
                if (!TextUtils.isEmpty(networkType)) {
                    measurementBuilder.setNetworkType(networkType);
                    measurementBuilder.setConnectionTriggerType("manually");
                }

                dataCollectionCallback.onSuccess(measurementBuilder);
            }

            @Override
            public void onError(MissingPermissionException missingCollectionPermission) {
                // Only the permission type is carried over; MissingPermissionError builds its own
                // message from it.
                dataCollectionCallback
                        .onError(new MissingPermissionError(missingCollectionPermission.getType()));
            }
        };

        collectionController.getAdditionalData(context, collectionCallback);
    }
}
