package com.selreria.gururandhawa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new.
 */
public class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	public static int next() {
		return last.incrementAndGet();
	}
}
