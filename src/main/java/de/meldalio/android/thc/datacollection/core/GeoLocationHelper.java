/*
 * Builds a GeoPointRecord from the most accurate cached location across enabled providers, after
 * requiring fine-location permission. When constructed with an OnLocationUpdateInterface, it also
 * requests a one-shot update from each enabled provider if the cached fix is missing or older than
 * two minutes. Those fixes arrive later through the listener as separate records. The synchronous
 * result always comes from the cached fix; when no fix exists, the builder is used with no fields
 * set.
 */
package de.meldalio.android.thc.datacollection.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.meldalio.android.thc.datacollection.core.exception.MissingPermissionException;
import de.meldalio.android.thc.datacollection.core.model.GeoJsonPoint;
import de.meldalio.android.thc.datacollection.core.model.GeoPointRecord;

import java.util.ArrayList;
import java.util.List;

public class GeoLocationHelper {
    private static final String TAG = "GeoLocationHelper";
    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final long MAX_AGE_OF_LAST_KNOWN_LOCATION = 1000 * 60 * 2;
    private PermissionsController mPermissionsController;
    /**
     * Set on each getGeoPointRecord call. The build steps read it, so they depend on that call
     * running first.
     */
    private Context mContext;
    private LocationManager locationManager;
    /**
     * Null with the one-argument constructor, which turns off the fetching of fresh locations.
     */
    private OnLocationUpdateInterface mOnLocationUpdateInterface;

    public GeoLocationHelper(PermissionsController permissionsController) {
        mPermissionsController = permissionsController;
    }

    public GeoLocationHelper(PermissionsController permissionsController, OnLocationUpdateInterface onLocationUpdateInterface) {
        mPermissionsController = permissionsController;
        mOnLocationUpdateInterface = onLocationUpdateInterface;
    }

    public GeoPointRecord getGeoPointRecord(Context context) throws MissingPermissionException {
        mContext = context;
        if (!mPermissionsController.isAccessFineLocationPermissionGranted()) {
            throw new MissingPermissionException("ACCESS_FINE_LOCATION");
        }

        return buildGeoPointRecord();
    }

    private GeoPointRecord buildGeoPointRecord() {
        // Looked up on each build and kept in the field so that getLastKnownLocation and
        // fetchNewLocation can use it.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        Location lastKnownLocation = getLastKnownLocation();
        GeoPointRecord.Builder builder = new GeoPointRecord.Builder();

        //automatically re-fetch new location when we have no last known location or
        //when the last known location is older than MAX_AGE_OF_LAST_KNOWN_LOCATION (2min)

        if (mOnLocationUpdateInterface != null) {
            // Example: a fix taken 180000 ms ago exceeds 120000, so fresh updates are requested.
            // The record returned below is still built from the older fix.
            if (lastKnownLocation == null || (System.currentTimeMillis()-lastKnownLocation.getTime()) > MAX_AGE_OF_LAST_KNOWN_LOCATION) {
                fetchNewLocation();
            }
        }

        if (lastKnownLocation != null) {

            ArrayList<Double> coordinates = new ArrayList<>();
            coordinates.add(lastKnownLocation.getLatitude());
            coordinates.add(lastKnownLocation.getLongitude());

            builder.accuracy(lastKnownLocation.getAccuracy());
            // The float speed is cast to int, which truncates toward zero, so 3.9 becomes 3.
            builder.speed((int) lastKnownLocation.getSpeed());
            builder.source(lastKnownLocation.getProvider());
            builder.geoPoint(new GeoJsonPoint(coordinates));
        }


        // With no cached location none of the builder setters run.
        return builder.build();
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        // Only enabled providers are queried. A lower getAccuracy value means a smaller error
        // radius, so the fix with the smallest value wins, and a tie keeps the earlier provider's
        // fix. For example, a 30 from one provider and an 8 from another selects the 8.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @SuppressLint("MissingPermission")
    private void fetchNewLocation() {
        // Each enabled provider gets its own single-shot request on the shared listener. One call
        // can therefore produce several onLocationUpdate callbacks, one for each provider that
        // delivers a fix.
        List<String> providers = locationManager.getProviders(true);

        for (String provider : providers) {
        //request location for all providers,
        //should optimize for accuracy and take power consumption into consideration
            locationManager.requestSingleUpdate(provider, locationListener, null);
        }
    }

    /**
     * Registered only from fetchNewLocation, which runs only when mOnLocationUpdateInterface is
     * set, so the callback below always has a receiver.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.v(TAG, "onLocationChanged lat=" + location.getLatitude() + " lon=" + location.getLongitude());

            GeoPointRecord.Builder builder = new GeoPointRecord.Builder();
            ArrayList<Double> coordinates = new ArrayList<>();
            coordinates.add(location.getLatitude());
            coordinates.add(location.getLongitude());

            builder.accuracy(location.getAccuracy());
            builder.speed((int) location.getSpeed());
            builder.source(location.getProvider());
            builder.geoPoint(new GeoJsonPoint(coordinates));
            GeoPointRecord geoPointRecord = builder.build();

            // Builds the same record shape as buildGeoPointRecord and hands it straight to the
            // receiver, outside the getGeoPointRecord call that requested it.
            mOnLocationUpdateInterface.onLocationUpdate(geoPointRecord);
        }

        // Status changes and provider enable or disable events are ignored.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    /**
     * Receives fresh records produced after getGeoPointRecord has requested new fixes.
     */
    public interface OnLocationUpdateInterface {
        public void onLocationUpdate(GeoPointRecord geoPointRecord);
    }
}
