package com.bramelio.lagump3letralirik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not replace one another.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
