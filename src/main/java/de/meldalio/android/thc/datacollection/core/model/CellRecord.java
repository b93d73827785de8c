/*
 * Holds one radio cell's identity and signal values for JSON serialisation with Gson under short
 * keys. Setters taking int clamp several values from above with Math.min, while the Integer
 * overloads store their argument unchanged, null included. Boxed fields stay null until set, and
 * Gson by default leaves null fields out. Primitive fields always appear, as 0 or false when
 * unset.
 */
package de.meldalio.android.thc.datacollection.core.model;

import com.google.gson.annotations.SerializedName;

public class CellRecord
{
	@SerializedName("ci")
	private Integer	mCellIdentifier;
	@SerializedName("lac")
	private int			mLocationAreaCode;
	@SerializedName("mcc")
	private int			mMobileCountryCode;
	@SerializedName("mnc")
	private int			mMobileNetworkCode;
	@SerializedName("rss")
	private int			mSignalStrength;
	@SerializedName("tpe")
	private int			mCellType;

	@SerializedName("bll")
	private Integer	mBillingIdentifier;
	@SerializedName("net")
	private Integer	mNetworkIdentifier;
	@SerializedName("sys")
	private Integer	mSystemIdentificationNumber;
	@SerializedName("snr")
	private Integer	mSignalToNoiseRatio;
	@SerializedName("con")
	private boolean	mConnectionActive;

	/**
	 * Java picks this overload for an int argument and the Integer one below for a boxed argument,
	 * so only int callers get the cap. Math.min bounds only from above, so negative values pass
	 * through.
	 */
	public void setCellIdentifier(int cellIdentifier)
	{
		mCellIdentifier = Math.min(268435455, cellIdentifier);
	}

	public void setLocationAreaCode(int locationAreaCode)
	{
		// Example: 70000 is stored as 65534, while 1234 is kept.
		mLocationAreaCode = Math.min(65534, locationAreaCode);
	}

	public void setMobileCountryCode(int mobileCountryCode)
	{
		mMobileCountryCode = Math.min(999, mobileCountryCode);
	}

	public void setMobileNetworkCode(int mobileNetworkCode)
	{
		mMobileNetworkCode = Math.min(999, mobileNetworkCode);
	}

	public void setSignalStrength(int signalStrength)
	{
		// Capped at 999 from above only; any value up to 999, negatives included, is stored as
		// given.
		mSignalStrength = Math.min(999, signalStrength);
	}

	public void setCellType(int mCellType)
	{
		this.mCellType = mCellType;
	}

	/**
	 * Unlike the capped setters, this and the next three int setters store the value unchanged;
	 * calling one makes its field non-null, so Gson writes it.
	 */
	public void setBillingIdentifier(int billingIdentifier)
	{
		mBillingIdentifier = billingIdentifier;
	}

	public void setNetworkIdentifier(int networkIdentifier)
	{
		mNetworkIdentifier = networkIdentifier;
	}

	public void setSystemIdentificationNumber(int systemIdentificationNumber)
	{
		mSystemIdentificationNumber = systemIdentificationNumber;
	}

	public void setSignalToNoiseRatio(int signalToNoiseRatio)
	{
		mSignalToNoiseRatio = signalToNoiseRatio;
	}
	
	public void setConnectionActive(boolean mConnectionActive)
	{
		this.mConnectionActive = mConnectionActive;
	}

	public Integer getCellIdentifier()
	{
		return mCellIdentifier;
	}

	/**
	 * Bypasses the cap of the int overload, and can reset the field to null so its key is left out
	 * of the JSON.
	 */
	public void setCellIdentifier(Integer mCellIdentifier)
	{
		this.mCellIdentifier = mCellIdentifier;
	}

	public int getLocationAreaCode()
	{
		return mLocationAreaCode;
	}

	public int getMobileCountryCode()
	{
		return mMobileCountryCode;
	}

	public int getMobileNetworkCode()
	{
		return mMobileNetworkCode;
	}

	public int getSignalStrength()
	{
		return mSignalStrength;
	}

	public int getCellType()
	{
		return mCellType;
	}

	public Integer getBillingIdentifier()
	{
		return mBillingIdentifier;
	}

	public void setBillingIdentifier(Integer mBillingIdentifier)
	{
		this.mBillingIdentifier = mBillingIdentifier;
	}

	public Integer getNetworkIdentifier()
	{
		return mNetworkIdentifier;
	}

	public void setNetworkIdentifier(Integer mNetworkIdentifier)
	{
		this.mNetworkIdentifier = mNetworkIdentifier;
	}

	public Integer getSystemIdentificationNumber()
	{
		return mSystemIdentificationNumber;
	}

	public void setSystemIdentificationNumber(Integer mSystemIdentificationNumber)
	{
		this.mSystemIdentificationNumber = mSystemIdentificationNumber;
	}

	public Integer getSignalToNoiseRatio()
	{
		return mSignalToNoiseRatio;
	}

	public void setSignalToNoiseRatio(Integer mSignalToNoiseRatio)
	{
		this.mSignalToNoiseRatio = mSignalToNoiseRatio;
	}

	public boolean isConnectionActive()
	{
		return mConnectionActive;
	}
}
