// Stand-in for the host (the APM agent), which is not available: bytes a thread allocated.
package com.valbevan.apm.transit.txn;

public class ThreadMemorySnapshot {
	private final long allocatedBytes;

	public ThreadMemorySnapshot(long allocatedBytes) {
		this.allocatedBytes = allocatedBytes;
	}

	public long getAllocatedBytes() {
		return allocatedBytes;
	}
}
