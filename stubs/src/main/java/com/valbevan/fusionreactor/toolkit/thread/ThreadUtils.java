// Stand-in for the host (the APM agent), which is not available: thread dumps from java.lang.management.
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadUtils {
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	public static Collection<ExtendedThreadInfo> getAllThreads() {
		return extend(THREADS.dumpAllThreads(true, true));
	}

	public static Collection<ExtendedThreadInfo> getThreadsById(long[] ids) {
		return extend(THREADS.getThreadInfo(ids, true, true));
	}

	public static long[] toArray(List<Long> ids) {
		return ids.stream().mapToLong(Long::longValue).toArray();
	}

	public static Set<Long> getDeadlockThreadIds() {
		Set<Long> ids = new HashSet<>();
		long[] deadlocked = THREADS.findDeadlockedThreads();
		for (long id : deadlocked == null ? new long[0] : deadlocked) {
			ids.add(id);
		}
		return ids;
	}

	/** -1 when the JVM cannot tell. */
	public static long getThreadAllocatedBytes(long id) {
		return THREADS instanceof com.sun.management.ThreadMXBean ? ((com.sun.management.ThreadMXBean) THREADS).getThreadAllocatedBytes(id) : -1;
	}

	private static Collection<ExtendedThreadInfo> extend(ThreadInfo[] infos) {
		List<ExtendedThreadInfo> list = new ArrayList<>();
		for (ThreadInfo info : infos) {
			if (info != null) {
				long id = info.getThreadId();
				list.add(new ExtendedThreadInfo(info, THREADS.getThreadCpuTime(id), THREADS.getThreadUserTime(id)));
			}
		}
		return list;
	}
}
