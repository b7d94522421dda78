// Stand-in for the host (the APM agent), which is not available: a transaction refused by transit, with a payload for the response.
package com.valbevan.apm.transit.api.ex;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public class TransitException extends Exception {
	private final transient BaseTransaction transaction;
	private Map<String, Object> payload;

	public TransitException(String message, BaseTransaction transaction) {
		super(message);
		this.transaction = transaction;
	}

	public BaseTransaction getTransaction() {
		return transaction;
	}

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		this.payload = payload;
	}
}
