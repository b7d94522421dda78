// Stand-in for the host (the APM agent), which is not available: a thread's dump with its CPU times.
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ThreadInfo;

public class ExtendedThreadInfo {
	private final ThreadInfo info;
	private final long cpuTime;
	private final long userTime;

	public ExtendedThreadInfo(ThreadInfo info, long cpuTime, long userTime) {
		this.info = info;
		this.cpuTime = cpuTime;
		this.userTime = userTime;
	}

	public ThreadInfo threadInfo() {
		return info;
	}

	/** Nanoseconds. */
	public long getCpuTime() {
		return cpuTime;
	}

	/** Nanoseconds. */
	public long getUserTime() {
		return userTime;
	}

	public boolean isDaemon() {
		return info.isDaemon();
	}

	public StackTraceElement[] getStackTrace() {
		return info.getStackTrace();
	}
}
