/*
 * Lists the nine measurement kinds that THCSpeedTest reports through getSpeedTestMode().
 */
package de.meldalio.android.thc.speedtest;

public enum THCSpeedTestMode {
	latency, roundTrip, tcpUpload, tcpDownload, udpUpload, udpDownload, flashUpload, flashDownload, websiteTest
}
