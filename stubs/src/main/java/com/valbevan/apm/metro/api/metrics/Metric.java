// Stand-in for the host (the APM agent), which is not available: one timed value of a metro series.
package com.valbevan.apm.metro.api.metrics;

public class Metric<T> {
	private final T value;

	public Metric(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
