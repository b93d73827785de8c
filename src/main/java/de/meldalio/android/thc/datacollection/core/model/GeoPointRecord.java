/*
 * Location record serialised by Gson under short keys, normally created through Builder, which
 * copies its fields into the private constructor. The public no-argument constructor skips the
 * Builder defaults: it leaves the point, source, speed and acceleration null and the accuracy 0.
 */
package de.meldalio.android.thc.datacollection.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class GeoPointRecord
{

	@SerializedName("loc")
	private GeoJsonPoint	mGeoPoint;
	@SerializedName("acy")
	private float					mAccuracy;
	@SerializedName("src")
	private String				mSource;
	@SerializedName("spd")
	private Integer				mSpeed;
	@SerializedName("acr")
	private Integer				mAcceleration;
	
	private static final int ACCURACY_UNKNOWN = 5000;

	private GeoPointRecord(final Builder builder)

	{
		mGeoPoint = builder.mGeoPoint;
		mAccuracy = builder.mAccuracy;
		mSource = builder.mSource;
		mAcceleration = builder.mAcceleration;
		mSpeed = builder.mSpeed;
	}

	public GeoPointRecord()
	{
	}

	public GeoJsonPoint getGeoPoint()
	{
		return mGeoPoint;
	}

	public float getAccuracy()
	{
		return mAccuracy;
	}

	public String getSource()
	{
		return mSource;
	}

	public Integer getAcceleration()
	{
		return mAcceleration;
	}

	public Integer getSpeed()
	{
		return mSpeed;
	}

	public static class Builder
	{
		/**
		 * Each Builder starts with its own point at 0.0, 0.0 and accuracy ACCURACY_UNKNOWN. A
		 * record built without geoPoint or accuracy calls therefore carries these values rather
		 * than null or 0.
		 */
		private GeoJsonPoint	mGeoPoint	= new GeoJsonPoint(new ArrayList<Double>(Arrays.asList(0D, 0D)));
		private float			mAccuracy	= ACCURACY_UNKNOWN;
		private String			mSource;
		private Integer			mSpeed;
		private Integer			mAcceleration;

		public Builder()
		{
		}

		public Builder geoPoint(final GeoJsonPoint geoPoint)

		{
			mGeoPoint = geoPoint;
			return this;
		}

		public Builder accuracy(final float accuracy)
		{
			mAccuracy = accuracy;
			return this;
		}

		public Builder source(final String source)
		{
			mSource = source;
			return this;
		}

		public Builder acceleration(final Integer acceleration)
		{
			mAcceleration = acceleration;
			return this;
		}

		public Builder speed(final Integer speed)
		{
			mSpeed = speed;
			return this;
		}

		/**
		 * Records built twice from one builder share the same GeoJsonPoint instance, because only
		 * the reference is copied.
		 */
		public GeoPointRecord build()
		{
			return new GeoPointRecord(this);
		}
	}
}
