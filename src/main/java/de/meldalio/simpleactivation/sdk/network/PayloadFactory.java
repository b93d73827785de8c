/*
 * Enum-based singleton factory whose get delegates to createPayload and returns a new
 * CrashReporter on every call.
 */
package de.meldalio.simpleactivation.sdk.network;

import dagger.internal.Factory;

public enum PayloadFactory implements Factory<CrashReporter> {
	INSTANCE;

	public static Factory<CrashReporter> getInstance() {
		return INSTANCE;
	}

	@Override
	public CrashReporter get() {
		return createPayload();
	}

	public CrashReporter createPayload() {
		return new CrashReporter();
	}

}
