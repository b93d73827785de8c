/*
 * Decimal prefixes whose toString gives the symbol placed before the unit, empty for ONE.
 */
package de.meldalio.android.thc.speedtest;

public enum THCBandwidthPrefix
{
  ONE("")
  ,KILO("k")
  ,MEGA("M")
  ,GIGA("G")
  ;

  private final String MVALUE;

  THCBandwidthPrefix(final String value)
  {
    MVALUE = value;
  }

  @Override
  public String toString()
  {
    return MVALUE;
  }
}
