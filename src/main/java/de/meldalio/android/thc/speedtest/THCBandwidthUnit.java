/*
 * Rate units whose toString gives the suffix after the prefix, e.g. "k" plus "bit/s".
 */
package de.meldalio.android.thc.speedtest;

public enum THCBandwidthUnit
{
  BIT("bit/s")
  ,BYTE("B/s")
  ;

  private final String MVALUE;

  THCBandwidthUnit(final String value)
  {
    MVALUE = value;
  }

  @Override
  public String toString()
  {
    return MVALUE;
  }
}
