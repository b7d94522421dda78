// Stand-in for the host (the APM agent), which is not available: a gate refusing a transaction.
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.txn.BaseTransaction;

public class GateRejectionException extends TransitException {
	public GateRejectionException(ITransactionGate gate, String message, BaseTransaction transaction, String actualValue, String thresholdValue, String method) {
		super(message);
	}
}
