/*
 * Two-value enum that tells whether a transfer measures upload or download.
 */
package de.meldalio.android.thc.speedtest;

public enum THCTransferDirection {upload, download}
