// Stand-in for the host (the APM agent), which is not available: transit, which keeps the active transactions.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

public interface ITransit {
	/** The active transactions of the flavor, all of them for null. */
	List<BaseTransaction> query(String flavor, short mask);

	ISystemLoad getSystemLoad(String flavor, short mask);

	String getDomainId();

	String getSessionId();
}
