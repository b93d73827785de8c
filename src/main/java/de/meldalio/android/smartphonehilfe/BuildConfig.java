package de.meldalio.android.smartphonehilfe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.meldalio.android.smartphonehilfe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "3.4 DE";
  public static final long TIMESTAMP = 1583850484540L;
}
