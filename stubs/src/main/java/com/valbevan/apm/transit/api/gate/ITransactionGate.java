// Stand-in for the host (the APM agent), which is not available: a gate that every transaction passes before it runs.
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionGate {
	String getName();

	boolean skipFurtherGates();

	void test(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException;
}
