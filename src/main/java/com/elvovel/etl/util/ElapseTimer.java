package com.elvovel.etl.util;

/**
 * Measures the time since it was created, for the run logs.
 */
public class ElapseTimer {

	/**
	 * Set once at construction; there is no reset.
	 */
	private long start = System.currentTimeMillis();

	/**
	 * @return the time since this timer was created, e.g. "1.234 seconds"
	 */
	public String elapsedTime() {
		// The floating divisor keeps the milliseconds, where 1000 would cut to whole seconds.
		return (System.currentTimeMillis() - start) / 1000.0 + " seconds";
	}
}
