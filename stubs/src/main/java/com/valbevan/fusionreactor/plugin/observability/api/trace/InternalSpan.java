// Stand-in for the host (the APM agent), which is not available: a trace span.
package com.valbevan.fusionreactor.plugin.observability.api.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface InternalSpan extends AutoCloseable {
	String getTraceId();

	void addInternalLinkToTxn(BaseTransaction txn);

	@Override
	void close();
}
