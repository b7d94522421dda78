// Stand-in for the host (the APM agent), which is not available: a named metro series; a new one is registered with the metro.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.host.Metro;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TransactionSeries {
	private static final int KEPT = 3600;
	private final String name;
	private final LinkedList<Metric<?>> values = new LinkedList<>();
	private long posted;

	public TransactionSeries(String name, String title, String category, String description, String unit) {
		this.name = name;
		Metro.SERIES.put(name, this);
	}

	/** Kept for the host's aggregation of counters; the stand-in counts every post. */
	public void enableNumericAggregators() {
	}

	public synchronized void add(Metric<?> metric) {
		values.addLast(metric);
		posted++;
		if (values.size() > KEPT) {
			values.removeFirst();
		}
	}

	/** The last n values, newest first. */
	public synchronized List<Metric<?>> getDiscreteValues(int n) {
		List<Metric<?>> last = new ArrayList<>(values.subList(Math.max(0, values.size() - n), values.size()));
		java.util.Collections.reverse(last);
		return last;
	}

	public synchronized long getPosted() {
		return posted;
	}

	public String getName() {
		return name;
	}
}
