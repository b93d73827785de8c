/*
 * Converts a byte-per-second rate into a bit or byte rate at a chosen decimal prefix and formats
 * it as text. One instance keeps the rate, unit, prefix and fraction digits as mutable state. init
 * or the setters fill that state, getBandwidthValue and getBandwidthString read it, and
 * humanReadableResult overwrites the rate and prefix before formatting. The unit and prefix are
 * null until init or their setters run.
 */
package de.meldalio.android.thc.speedtest;

public class THCBandwidthFormatter
{
  private final static String SPACE = " ";

  private double mBytesPerSecond;
  /**
   * Digits after the decimal point in getBandwidthString; the default of 1 gives e.g. "2.5
   * kbit/s".
   */
  private int  mFractionDigits = 1;

  private THCBandwidthUnit   mOutputUnit;
  private THCBandwidthPrefix mOutputPrefix;

  private final static double BITS_PER_BYTE = 8.0;
  private final static double KILO_UNIT = 1000.0;
  private final static double MEGA_UNIT = 1000.0 * KILO_UNIT;
  private final static double GIGA_UNIT = 1000.0 * MEGA_UNIT;

  public THCBandwidthFormatter init(final double bytesPerSecond)
  {
    mBytesPerSecond = bytesPerSecond;
    mOutputUnit = THCBandwidthUnit.BIT;
    mOutputPrefix = THCBandwidthPrefix.KILO;
    return this;
  }

  public THCBandwidthFormatter init(final double                bytesPerSecond,
                                    final THCBandwidthUnit   outputUnit,
                                    final THCBandwidthPrefix outputPrefix)
  {
    mBytesPerSecond = bytesPerSecond;
    mOutputUnit     = outputUnit;
    mOutputPrefix   = outputPrefix;
    return this;
  }

  private double getBitsPerSecond()
  {
    return mBytesPerSecond * BITS_PER_BYTE;
  }

  public double getBytesPerSecond()
  {
    return mBytesPerSecond;
  }

  public void setBytesPerSecond(final double bytesPerSecond)
  {
    mBytesPerSecond = bytesPerSecond;
  }

  public THCBandwidthUnit getOutputUnit()
  {
    return mOutputUnit;
  }

  public void setOutputUnit(final THCBandwidthUnit outputUnit)
  {
    mOutputUnit = outputUnit;
  }

  public THCBandwidthPrefix getOutputPrefix()
  {
    return mOutputPrefix;
  }

  public void setOutputPrefix(final THCBandwidthPrefix outputPrefix)
  {
    mOutputPrefix = outputPrefix;
  }

  public int getFractionDigits()
  {
    return mFractionDigits;
  }

  public void setFractionDigits(final int fractionDigits)
  {
    mFractionDigits = fractionDigits;
  }

  /**
   * Converts bytes to bits, back to bytes if the unit is BYTE, then divides by the prefix factor.
   * Example: 2500 bytes/s with BYTE and KILO gives 20000 bits, then 2500 bytes, then 2.5.
   */
  public double getBandwidthValue()
  {
    final double bandwidthValue;
    final double bitsPerSecond = getBitsPerSecond();

    switch(mOutputPrefix)
    {
      case ONE  : bandwidthValue = getBitOrByteValue(bitsPerSecond);              break;
      case KILO : bandwidthValue = getBitOrByteValue(bitsPerSecond) / KILO_UNIT;  break;
      case MEGA : bandwidthValue = getBitOrByteValue(bitsPerSecond) / MEGA_UNIT;  break;
      case GIGA : bandwidthValue = getBitOrByteValue(bitsPerSecond) / GIGA_UNIT;  break;
      default   : bandwidthValue = 0.0;
    }

    return bandwidthValue;
  }

  private double getBitOrByteValue(final double bitsPerSecond)
  {
    double value = bitsPerSecond;
    if (mOutputUnit == THCBandwidthUnit.BYTE)
    {
      value = value / BITS_PER_BYTE;
    }
    return value;
  }

  public String getBandwidthString()
  {
    String bandwidthValue = "";

    switch(mOutputPrefix)
    {
      case ONE  : bandwidthValue = getFormattedDecimalValue(1.0)       + getUnit();  break;
      case KILO : bandwidthValue = getFormattedDecimalValue(KILO_UNIT) + getUnit();  break;
      case MEGA : bandwidthValue = getFormattedDecimalValue(MEGA_UNIT) + getUnit();  break;
      case GIGA : bandwidthValue = getFormattedDecimalValue(GIGA_UNIT) + getUnit();  break;
      default   :
    }

    return bandwidthValue;
  }

  private String getFormattedDecimalValue(final double bandwidthUnit)
  {
    // Builds a pattern such as "%.1f" from mFractionDigits. String.format uses the default locale,
    // so the decimal separator may be a comma.
    return String.format("%." + mFractionDigits + "f", getBitOrByteValue(getBitsPerSecond()) / bandwidthUnit);
  }

  private String getUnit()
  {
    // Gives the prefix symbol and unit suffix, e.g. " kbit/s" or " MB/s". Both enums must be set,
    // or toString is called on null.
    return SPACE + mOutputPrefix.toString() + mOutputUnit.toString();
  }

  /**
   * Chooses the prefix from the bit rate, whatever the stored unit: ONE below 1000, then KILO,
   * MEGA and GIGA at each further factor of 1000. Example: 125000 bytes/s gives 1000000 bits/s,
   * hence MEGA and "1.0 Mbit/s" with the BIT unit and one digit. The new rate and prefix remain in
   * the formatter afterwards.
   */
  public String humanReadableResult(final double bytesPerSecond)
  {
    mBytesPerSecond = bytesPerSecond;
    final double kiloBits = getBitsPerSecond();

    mOutputPrefix   = THCBandwidthPrefix.ONE;
    if (kiloBits >= 1000.0 && kiloBits < MEGA_UNIT)
    {
      mOutputPrefix = THCBandwidthPrefix.KILO;
    }
    else if (kiloBits >= MEGA_UNIT && kiloBits < GIGA_UNIT)
    {
      mOutputPrefix = THCBandwidthPrefix.MEGA;
    }
    else if (kiloBits >= GIGA_UNIT)
    {
      mOutputPrefix = THCBandwidthPrefix.GIGA;
    }

    return getBandwidthString();
  }
}
