// Stand-in for the host (the APM agent), which is not available: the load of one flavor of transactions.
package com.valbevan.apm.transit.api;

public interface ISystemLoad {
	int getNumberTransactions();

	double getDurationAverage();
}
