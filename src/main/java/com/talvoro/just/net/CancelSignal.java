/*
 * Bundles an AtomicBoolean and an AtomicReference so that every getAsBoolean poll asks
 * HostResolver.isRaceSettled about them again. No answer is cached between calls.
 */
package com.talvoro.just.net;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

// BooleanSupplier cancellation callback whose answer is decided by HostResolver.
public final class CancelSignal implements BooleanSupplier {
	public final AtomicBoolean abortFlag;
	public final AtomicReference abortRef;

	public CancelSignal(AtomicBoolean abortFlag, AtomicReference abortRef) {
		this.abortFlag = abortFlag;
		this.abortRef = abortRef;
	}

	@Override
	public boolean getAsBoolean() {
		return HostResolver.isRaceSettled(abortFlag, abortRef);
	}
}
