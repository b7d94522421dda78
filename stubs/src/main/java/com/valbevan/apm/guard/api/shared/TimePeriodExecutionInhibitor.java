// Stand-in for the host (the APM agent), which is not available: lets an action run at most once a period.
package com.valbevan.apm.guard.api.shared;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class TimePeriodExecutionInhibitor {
	private final long period;
	private final AtomicLong lastRun;

	/** A period of -1 inhibits always. */
	public TimePeriodExecutionInhibitor(long period) {
		this(period, new AtomicLong(0L));
	}

	/** Inhibitors given the same lastRun hold each other back. */
	public TimePeriodExecutionInhibitor(long period, AtomicLong lastRun) {
		this.period = period;
		this.lastRun = lastRun;
	}

	public long getPeriod() {
		return period;
	}

	public boolean isInhibited() {
		return period == -1 || System.currentTimeMillis() < lastRun.get() + period;
	}

	/** True, and the period restarts, when the action may run now. */
	public boolean tryAcquire() {
		long last = lastRun.get();
		return period != -1 && System.currentTimeMillis() >= last + period && lastRun.compareAndSet(last, System.currentTimeMillis());
	}

	public Date inhibitUntil() {
		return new Date(lastRun.get() + period);
	}
}
