// Stand-in for the host (the APM agent), which is not available: the heap as it was when the collector was made.
package com.valbevan.fusionreactor.toolkit.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

public class HeapCollector {
	public enum Unit {
		megaBytes(1024 * 1024);

		private final long size;

		Unit(long size) {
			this.size = size;
		}
	}

	private final long used;
	private final long max;

	public HeapCollector() {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		used = heap.getUsed();
		max = heap.getMax() > 0 ? heap.getMax() : Runtime.getRuntime().maxMemory();
	}

	public double getUsed(Unit unit) {
		return (double) used / unit.size;
	}

	public double getMax(Unit unit) {
		return (double) max / unit.size;
	}

	public double getUsedPercentageDisplay() {
		return 100.0 * used / max;
	}

	public int getUsedPercent() {
		return (int) getUsedPercentageDisplay();
	}
}
