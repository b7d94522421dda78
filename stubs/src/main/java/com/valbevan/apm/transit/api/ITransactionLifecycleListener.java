// Stand-in for the host (the APM agent), which is not available: told before a transaction's status changes.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionLifecycleListener {
	boolean lifecycleStateWillChange(BaseTransaction txn, ETransactionStatus oldStatus, ETransactionStatus newStatus);
}
