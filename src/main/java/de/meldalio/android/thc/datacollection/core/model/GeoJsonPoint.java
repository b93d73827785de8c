package de.meldalio.android.thc.datacollection.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * GeoJSON geometry of type Point: {"type":"Point","coordinates":[...]}. The list is kept as given,
 * in the order the caller put the coordinates.
 */
public class GeoJsonPoint {

    @SerializedName("type")
    private String mType = "Point";

    @SerializedName("coordinates")
    private List<Double> mCoordinates;

    public GeoJsonPoint(final List<Double> coordinates) {
        mCoordinates = coordinates;
    }
}
