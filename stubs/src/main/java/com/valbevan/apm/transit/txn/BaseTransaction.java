// Stand-in for the host (the APM agent), which is not available: a transaction: properties, status, times, its thread, the
// heap at its start, its thread's CPU time and allocated bytes.
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BaseTransaction {
	private static final AtomicLong IDS = new AtomicLong();

	/** A path that cannot name a property. */
	public static class PathException extends Exception {
		public PathException(String path) {
			super("Invalid property path: " + path);
		}
	}

	private final String flavor;
	private final String description;
	private final long id = IDS.incrementAndGet();
	private final long startTime = System.currentTimeMillis();
	private final HeapCollector globalHeapStart = new HeapCollector();
	private final Thread thread = Thread.currentThread();
	private final long cpuTimeStart = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	private final long allocatedStart = ThreadUtils.getThreadAllocatedBytes(thread.getId());
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final List<ITransactionLifecycleListener> listeners = new CopyOnWriteArrayList<>();
	private volatile ETransactionStatus status = ETransactionStatus.NASCENT;
	private volatile long endTime = -1;
	private volatile boolean inhibitExtendedMetrics;

	/** Made on the thread that runs it. */
	public BaseTransaction(String flavor, String description) {
		this.flavor = flavor;
		this.description = description;
	}

	public Object getProperty(String path) throws PathException {
		if (path == null || path.isEmpty()) {
			throw new PathException(path);
		}
		return properties.get(path);
	}

	public void setProperty(String path, Object value) throws PathException {
		if (path == null || path.isEmpty()) {
			throw new PathException(path);
		}
		setPropertyUnsafe(path, value);
	}

	public Object getPropertyUnsafe(String path) {
		return properties.get(path);
	}

	/** A null value removes the property. */
	public void setPropertyUnsafe(String path, Object value) {
		if (value == null) {
			properties.remove(path);
		} else {
			properties.put(path, value);
		}
	}

	public void setInternalProperty(String path, Object value) {
		setPropertyUnsafe(path, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void addLifecycleListener(ITransactionLifecycleListener listener) {
		listeners.add(listener);
	}

	/** The listeners are told first; a finishing status stops the clock. */
	public void _setStatus(ETransactionStatus newStatus) {
		for (ITransactionLifecycleListener listener : listeners) {
			listener.lifecycleStateWillChange(this, status, newStatus);
		}
		status = newStatus;
		if (newStatus.isFinished() && endTime == -1) {
			endTime = System.currentTimeMillis();
		}
	}

	public ETransactionStatus getStatus() {
		return status;
	}

	public boolean isFinished() {
		return status.isFinished();
	}

	public String getFlavor() {
		return flavor;
	}

	public String getSubFlavour() {
		return null;
	}

	public String getDescription() {
		return description;
	}

	public long getPerFlavorTransactionId() {
		return id;
	}

	public String getFullTransactionId() {
		return flavor + "-" + id;
	}

	public String getTraceID() {
		return null;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return (endTime == -1 ? System.currentTimeMillis() : endTime) - startTime;
	}

	public long getDatabaseTime() {
		return 0;
	}

	public long getApiTime() {
		return 0;
	}

	/** Milliseconds of CPU its thread used since it started. */
	public long getTransactionCPUTime() {
		return (ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId()) - cpuTimeStart) / 1000000;
	}

	public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
		return new ThreadMemorySnapshot(ThreadUtils.getThreadAllocatedBytes(thread.getId()) - allocatedStart);
	}

	public HeapCollector getGlobalHeapStart() {
		return globalHeapStart;
	}

	public BaseTransaction getDeepestActiveChild() {
		return null;
	}

	public Thread _getThread() {
		return thread;
	}

	public String getThreadName() {
		return thread.getName();
	}

	public void _inhibitExtendedMetrics() {
		inhibitExtendedMetrics = true;
	}

	public boolean _getInhibitExtendedMetrics() {
		return inhibitExtendedMetrics;
	}

	@Override
	public String toString() {
		return getFullTransactionId() + " " + description + " " + status + " " + getDuration() + "ms";
	}
}
