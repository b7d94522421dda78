// Stand-in for the host (the APM agent), which is not available: a metric that counts one transaction.
package com.valbevan.apm.metro.api.metrics;

import com.valbevan.apm.transit.txn.BaseTransaction;

public class TransactionMetric extends Metric<BaseTransaction> {
	public TransactionMetric(BaseTransaction txn) {
		super(txn);
	}
}
