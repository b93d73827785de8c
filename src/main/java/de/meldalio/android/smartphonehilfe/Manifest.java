package de.meldalio.android.smartphonehilfe;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Custom permission names declared by this app, generated from its manifest.
   */
  public static final class permission {
    /** Permission to register for GCM. */
    public static final String C2D_MESSAGE = "de.meldalio.android.smartphonehilfe.permission.C2D_MESSAGE";
  }
}
