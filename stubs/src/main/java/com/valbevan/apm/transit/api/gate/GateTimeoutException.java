// Stand-in for the host (the APM agent), which is not available: a transaction that timed out waiting at a gate.
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.txn.BaseTransaction;

public class GateTimeoutException extends TransitException {
	public GateTimeoutException(ITransactionGate gate, String message, BaseTransaction transaction, String actualValue, String thresholdValue, String method) {
		super(message);
	}
}
