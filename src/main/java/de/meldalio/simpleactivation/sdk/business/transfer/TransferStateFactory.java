/*
 * Enum-based singleton factory whose get, through createTransferState, returns a new
 * LongValueSubject on every call, so callers never share one.
 */
package de.meldalio.simpleactivation.sdk.business.transfer;

import dagger.internal.Factory;

public enum TransferStateFactory implements Factory<LongValueSubject> {
	INSTANCE;

	public static Factory<LongValueSubject> getInstance() {
		return INSTANCE;
	}

	@Override
	public LongValueSubject get() {
		return createTransferState();
	}
	
	public LongValueSubject createTransferState() {
		return new LongValueSubject();
	}
}
