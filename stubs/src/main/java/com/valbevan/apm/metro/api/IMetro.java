// Stand-in for the host (the APM agent), which is not available: the metro, which keeps named series.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

public interface IMetro {
	void post(String series, Metric<?> metric);

	TransactionSeries getSeries(String series);
}
