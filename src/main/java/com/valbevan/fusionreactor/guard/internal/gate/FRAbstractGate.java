/*
 * Base for gates that count transactions: it posts a TransactionMetric to series
 * "baseName/seriesSuffix", skipping transactions that have extended metrics inhibited.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.transit.txn.BaseTransaction;

public abstract class FRAbstractGate {
	public void bumpMetric(String seriesSuffix, BaseTransaction txn, IMetro metro, String baseName) {
		if(txn._getInhibitExtendedMetrics())
			return;
		
		final String series = baseName + "/" + seriesSuffix;
		metro.post(series, new TransactionMetric(txn));
	}
}
