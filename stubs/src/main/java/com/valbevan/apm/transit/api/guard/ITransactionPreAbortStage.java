// Stand-in for the host (the APM agent), which is not available: lets a transaction prepare its abort.
package com.valbevan.apm.transit.api.guard;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionPreAbortStage {
	boolean preAbort(BaseTransaction txn);
}
