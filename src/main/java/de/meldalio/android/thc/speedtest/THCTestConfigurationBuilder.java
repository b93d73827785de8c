/*
 * Builds a speed test configuration as JSON and merges a user configuration over a default one.
 * The setters chain on one shared values object and turn numbers into decimal strings. build()
 * serializes the builder with Gson as {"nme": name, "val": {snake_case settings}}, and Gson's
 * default leaves out any setting that was never set. mergeConfigurations() parses two such JSON
 * texts, fills each empty or missing user setting from the default, and writes the result back as
 * JSON, so the output of build() can serve as the user side.
 */
package de.meldalio.android.thc.speedtest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class THCTestConfigurationBuilder {

	/**
	 * Written as "nme". The constructor sets it to "userConfigured", and mergeConfigurations()
	 * keeps the user side's name with no fallback to the default's name.
	 */
	@SerializedName("nme")
	private String mName;

	/**
	 * Written as "val". Every setting lives in this one object, so each setter and each merge step
	 * touches only its fields.
	 */
	@SerializedName("val")
	private THCSpeedTestConfigurationValues mValues;

	/**
	 * Starts with every setting null, so build() on a fresh builder yields a "val" object with no
	 * keys.
	 */
	public THCTestConfigurationBuilder() {
		mName = "userConfigured";
		mValues = new THCSpeedTestConfigurationValues();
	}

	public THCTestConfigurationBuilder setPingHost(String pingHost) {
		// Hosts are stored unchanged. Passing null clears the setting, and a merge then takes the
		// default's host.
		mValues.pingHost = pingHost;
		return this;
	}

	public THCTestConfigurationBuilder setPingCount(int pingCount) {
		// Numbers become text, so 5 is stored as "5" and the JSON holds "ping_count":"5". Every
		// numeric setter follows this pattern, and a later call replaces the earlier value.
		mValues.pingCount = String.valueOf(pingCount);
		return this;
	}

	public THCTestConfigurationBuilder setPingPretestCount(int pingPretestCount) {
		mValues.pingPretestCount = String.valueOf(pingPretestCount);
		return this;
	}

	public THCTestConfigurationBuilder setPingMinimalSuccessCount(int pingMinimalSuccessCount) {
		mValues.pingMinimalSuccessCount = String.valueOf(pingMinimalSuccessCount);
		return this;
	}

	public THCTestConfigurationBuilder setPingTimeOut(int pingTimeOut) {
		mValues.pingTimeOut = String.valueOf(pingTimeOut);
		return this;
	}

	/**
	 * An empty array joins to an empty string, which mergeConfigurations() treats as unset, so the
	 * default's download times are used.
	 */
	public THCTestConfigurationBuilder setDownloadMeasurementTimes(Integer[] downloadMeasurementTimes) {
		// Stored as comma-separated text, so {1, 2, 3} becomes the JSON string "1,2,3", the format
		// that SpeedTestConfigurationValues parses.
		mValues.downloadMeasurementTimes = TextUtils.join(",", downloadMeasurementTimes);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadMinimumThreadCount(int downloadMinimumThreadCount) {
		mValues.downloadMinimumThreadCount = String.valueOf(downloadMinimumThreadCount);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadMaximumThreadCount(int downloadMaximumThreadCount) {
		mValues.downloadMaximumThreadCount = String.valueOf(downloadMaximumThreadCount);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadPretestDuration(long downloadPretestDuration) {
		mValues.downloadPretestDuration = String.valueOf(downloadPretestDuration);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadConnectionTimeout(int downloadConnectionTimeout) {
		mValues.downloadConnectionTimeout = String.valueOf(downloadConnectionTimeout);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadUiUpdateInterval(int downloadUiUpdateInterval) {
		mValues.downloadUiUpdateInterval = String.valueOf(downloadUiUpdateInterval);
		return this;
	}

	public THCTestConfigurationBuilder setDownloadHost(String downloadHost) {
		mValues.downloadHost = downloadHost;
		return this;
	}

	public THCTestConfigurationBuilder setUploadMeasurementTimes(Integer[] uploadMeasurementTimes) {
		// Uses the same comma-joined text as the download times, so {2, 4} becomes "2,4".
		mValues.uploadMeasurementTimes = TextUtils.join(",", uploadMeasurementTimes);
		return this;
	}

	public THCTestConfigurationBuilder setUploadMinimumThreadCount(int uploadMinimumThreadCount) {
		mValues.uploadMinimumThreadCount = String.valueOf(uploadMinimumThreadCount);
		return this;
	}

	public THCTestConfigurationBuilder setUploadMaximumThreadCount(int uploadMaximumThreadCount) {
		mValues.uploadMaximumThreadCount = String.valueOf(uploadMaximumThreadCount);
		return this;
	}

	public THCTestConfigurationBuilder setUploadPretestDuration(long uploadPretestDuration) {
		mValues.uploadPretestDuration = String.valueOf(uploadPretestDuration);
		return this;
	}

	public THCTestConfigurationBuilder setUploadConnectionTimeout(int uploadConnectionTimeout) {
		mValues.uploadConnectionTimeout = String.valueOf(uploadConnectionTimeout);
		return this;
	}

	public THCTestConfigurationBuilder setUploadUiUpdateInterval(int uploadUiUpdateInterval) {
		mValues.uploadUiUpdateInterval = String.valueOf(uploadUiUpdateInterval);
		return this;
	}

	public THCTestConfigurationBuilder setUploadHost(String uploadHost) {
		mValues.uploadHost = uploadHost;
		return this;
	}

	public THCTestConfigurationBuilder setUdpHost(String udpHost) {
		mValues.udpHost = udpHost;
		return this;
	}

	public THCTestConfigurationBuilder setUdpPort(int udpPort) {
		mValues.udpPort = String.valueOf(udpPort);
		return this;
	}

	public THCTestConfigurationBuilder setUdpPacketCount(int udpPacketCount) {
		mValues.udpPacketCount = String.valueOf(udpPacketCount);
		return this;
	}

	public THCTestConfigurationBuilder setUdpPacketSize(int udpPacketSize) {
		mValues.udpPacketSize = String.valueOf(udpPacketSize);
		return this;
	}

	public THCTestConfigurationBuilder setUdpTimeOut(int udpTimeOut) {
		mValues.udpTimeOut = String.valueOf(udpTimeOut);
		return this;
	}

	public THCTestConfigurationBuilder setFlashTestDurationLimit(int flashTestDurationLimit) {
		mValues.flashTestDurationLimit = String.valueOf(flashTestDurationLimit);
		return this;
	}

	/**
	 * Takes a long, so byte counts above Integer.MAX_VALUE, such as 3000000000, are written in
	 * full as "3000000000".
	 */
	public THCTestConfigurationBuilder setFlashTestByteLimit(long flashTestByteLimit) {
		mValues.flashTestByteLimit = String.valueOf(flashTestByteLimit);
		return this;
	}

	/**
	 * Serializes the whole builder, name included, so the output has the shape that
	 * mergeConfigurations() parses back.
	 */
	public String build() {
		Gson gson = new Gson();
		// A new Gson with default settings, so null settings are omitted and the output is not
		// pretty-printed.
		return gson.toJson(this);
	}

	/**
	 * Returns JSON in which each of the 26 settings comes from the user text, unless that value is
	 * null or empty there, in which case the default text's value is used. For example, a user
	 * "val" of {"ping_count":"5"} merged with a default of {"ping_count":"10","ping_host":"h"}
	 * gives ping_count "5" and ping_host "h". Both texts must be non-null and contain a "val"
	 * object, because each parsed mValues is read directly.
	 */
	public static String mergeConfigurations(String userConfigJson, String defaultConfigJson) {
		Gson gson = new Gson();
		// The user object is changed in place and becomes the result. The default object is only
		// read.
		THCTestConfigurationBuilder userConfig = gson.fromJson(userConfigJson, THCTestConfigurationBuilder.class);
		THCTestConfigurationBuilder defaultConfig = gson.fromJson(defaultConfigJson, THCTestConfigurationBuilder.class);

		// A setting found in neither text stays null and is left out of the output. A new field
		// added to the values class needs its own line here, or it is never filled from the
		// default.
		userConfig.mValues.pingHost = getValue(userConfig.mValues.pingHost,  defaultConfig.mValues.pingHost);
		userConfig.mValues.pingCount = getValue(userConfig.mValues.pingCount,  defaultConfig.mValues.pingCount);
		userConfig.mValues.pingPretestCount = getValue(userConfig.mValues.pingPretestCount,  defaultConfig.mValues.pingPretestCount);
		userConfig.mValues.pingMinimalSuccessCount = getValue(userConfig.mValues.pingMinimalSuccessCount,  defaultConfig.mValues.pingMinimalSuccessCount);
		userConfig.mValues.pingTimeOut = getValue(userConfig.mValues.pingTimeOut,  defaultConfig.mValues.pingTimeOut);
		userConfig.mValues.downloadMeasurementTimes = getValue(userConfig.mValues.downloadMeasurementTimes,  defaultConfig.mValues.downloadMeasurementTimes);
		userConfig.mValues.downloadMinimumThreadCount = getValue(userConfig.mValues.downloadMinimumThreadCount,  defaultConfig.mValues.downloadMinimumThreadCount);
		userConfig.mValues.downloadMaximumThreadCount = getValue(userConfig.mValues.downloadMaximumThreadCount,  defaultConfig.mValues.downloadMaximumThreadCount);
		userConfig.mValues.downloadPretestDuration = getValue(userConfig.mValues.downloadPretestDuration,  defaultConfig.mValues.downloadPretestDuration);
		userConfig.mValues.downloadConnectionTimeout = getValue(userConfig.mValues.downloadConnectionTimeout,  defaultConfig.mValues.downloadConnectionTimeout);
		userConfig.mValues.downloadUiUpdateInterval = getValue(userConfig.mValues.downloadUiUpdateInterval,  defaultConfig.mValues.downloadUiUpdateInterval);
		userConfig.mValues.downloadHost = getValue(userConfig.mValues.downloadHost,  defaultConfig.mValues.downloadHost);
		userConfig.mValues.uploadMeasurementTimes = getValue(userConfig.mValues.uploadMeasurementTimes,  defaultConfig.mValues.uploadMeasurementTimes);
		userConfig.mValues.uploadMinimumThreadCount = getValue(userConfig.mValues.uploadMinimumThreadCount,  defaultConfig.mValues.uploadMinimumThreadCount);
		userConfig.mValues.uploadMaximumThreadCount = getValue(userConfig.mValues.uploadMaximumThreadCount,  defaultConfig.mValues.uploadMaximumThreadCount);
		userConfig.mValues.uploadPretestDuration = getValue(userConfig.mValues.uploadPretestDuration,  defaultConfig.mValues.uploadPretestDuration);
		userConfig.mValues.uploadConnectionTimeout = getValue(userConfig.mValues.uploadConnectionTimeout,  defaultConfig.mValues.uploadConnectionTimeout);
		userConfig.mValues.uploadUiUpdateInterval = getValue(userConfig.mValues.uploadUiUpdateInterval,  defaultConfig.mValues.uploadUiUpdateInterval);
		userConfig.mValues.uploadHost = getValue(userConfig.mValues.uploadHost,  defaultConfig.mValues.uploadHost);
		userConfig.mValues.udpHost = getValue(userConfig.mValues.udpHost,  defaultConfig.mValues.udpHost);
		userConfig.mValues.udpPort = getValue(userConfig.mValues.udpPort,  defaultConfig.mValues.udpPort);
		userConfig.mValues.udpPacketCount = getValue(userConfig.mValues.udpPacketCount,  defaultConfig.mValues.udpPacketCount);
		userConfig.mValues.udpPacketSize = getValue(userConfig.mValues.udpPacketSize,  defaultConfig.mValues.udpPacketSize);
		userConfig.mValues.udpTimeOut = getValue(userConfig.mValues.udpTimeOut,  defaultConfig.mValues.udpTimeOut);
		userConfig.mValues.flashTestDurationLimit = getValue(userConfig.mValues.flashTestDurationLimit,  defaultConfig.mValues.flashTestDurationLimit);
		userConfig.mValues.flashTestByteLimit = getValue(userConfig.mValues.flashTestByteLimit,  defaultConfig.mValues.flashTestByteLimit);

		// Serializes with the same Gson instance, so the output has the same shape as build() and
		// can be merged again.
		return gson.toJson(userConfig);
	}

	/**
	 * Falls back only on null or zero-length text. A value such as " " or "0" counts as set and
	 * wins over the default.
	 */
	private static String getValue(String value, String defaultValue) {
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * Holds every setting as a string under its snake_case JSON name. It is created by the outer
	 * constructor, or by Gson when it parses.
	 */
	private class THCSpeedTestConfigurationValues {

		@SerializedName("ping_host")
		private String pingHost;

		@SerializedName("ping_count")
		private String pingCount;

		@SerializedName("ping_pretest_count")
		private String pingPretestCount;

		@SerializedName("ping_minimal_success_count")
		private String pingMinimalSuccessCount;

		@SerializedName("ping_time_out")
		private String pingTimeOut;

		/**
		 * Holds comma-separated integers, as produced by the measurement-times setters. The merge
		 * copies this text and does not check it.
		 */
		@SerializedName("download_measurement_times")
		private String downloadMeasurementTimes;

		@SerializedName("download_minimum_thread_count")
		private String downloadMinimumThreadCount;

		@SerializedName("download_maximum_thread_count")
		private String downloadMaximumThreadCount;

		@SerializedName("download_pretest_duration")
		private String downloadPretestDuration;

		@SerializedName("download_connection_timeout")
		private String downloadConnectionTimeout;

		@SerializedName("download_ui_update_interval")
		private String downloadUiUpdateInterval;

		@SerializedName("download_host")
		private String downloadHost;

		@SerializedName("upload_measurement_times")
		private String uploadMeasurementTimes;

		@SerializedName("upload_minimum_thread_count")
		private String uploadMinimumThreadCount;

		@SerializedName("upload_maximum_thread_count")
		private String uploadMaximumThreadCount;

		@SerializedName("upload_pretest_duration")
		private String uploadPretestDuration;

		@SerializedName("upload_connection_timeout")
		private String uploadConnectionTimeout;

		@SerializedName("upload_ui_update_interval")
		private String uploadUiUpdateInterval;

		@SerializedName("upload_host")
		private String uploadHost;

		@SerializedName("udp_host")
		private String udpHost;

		@SerializedName("udp_port")
		private String udpPort;

		@SerializedName("udp_packet_count")
		private String udpPacketCount;

		@SerializedName("udp_packet_size")
		private String udpPacketSize;

		@SerializedName("udp_time_out")
		private String udpTimeOut;

		@SerializedName("flash_test_duration_limit")
		private String flashTestDurationLimit;

		@SerializedName("flash_test_byte_limit")
		private String flashTestByteLimit;

	}
}
