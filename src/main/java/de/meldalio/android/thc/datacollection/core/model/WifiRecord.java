/*
 * Wi-Fi access point record serialised by Gson under short keys. SSID and BSSID are fixed at
 * construction, and the remaining fields are filled in through setters afterwards. Unset fields
 * keep their defaults: null strings, which Gson omits by default, and 0 or false for primitives.
 */
package de.meldalio.android.thc.datacollection.core.model;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WifiRecord
{
	@SerializedName("sid")
	private String	mSsid;				// service set identifier
	@SerializedName("bid")
	private String	mBssid;				// mac address
	@SerializedName("enc")
	private String	mEncryptionType;
	@SerializedName("rss")
	private int			mSignalStrength;	// Signal strength
	@SerializedName("spd")
	private float		mSpeed;						// WiFi speed
	@SerializedName("fcy")
	private String	mFrequency;				// WiFi frequency band, see ChannelFrequency
	@SerializedName("hdn")
	private boolean	mHidden;					// isHidden

	public WifiRecord(final String ssid, final String bssid)
	{
		mSsid = ssid;
		mBssid = bssid;
	}

	/**
	 * Any string is accepted. ChannelFrequency lists the expected values, "2,4" with a comma and
	 * "5", but its source retention means nothing checks them at run time, and the field stays
	 * null until this is called.
	 */
	public void setFrequency(String mFrequency)
	{
		this.mFrequency = mFrequency;
	}

	public String getFrequency()
	{
		return mFrequency;
	}

	public float getSpeed()
	{
		return mSpeed;
	}

	public String getEncryptionType()
	{
		return mEncryptionType;
	}

	public int getSignalStrength()
	{
		return mSignalStrength;
	}

	public boolean isHidden()
	{
		return mHidden;
	}

	public String getSsid()
	{
		return mSsid;
	}

	public String getBssid()
	{
		return mBssid;
	}

	public void setEncryptionType(String mEncryptionType)
	{
		this.mEncryptionType = mEncryptionType;
	}

	public void setSignalStrength(int mSignalStrength)
	{
		this.mSignalStrength = mSignalStrength;
	}

	public void setSpeed(float mSpeed)
	{
		this.mSpeed = mSpeed;
	}

	public void setHidden(boolean mHidden)
	{
		this.mHidden = mHidden;
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface ChannelFrequency {
			String TWO_POINT_FOUR = "2,4";
			String FIVE = "5";
	}
}
