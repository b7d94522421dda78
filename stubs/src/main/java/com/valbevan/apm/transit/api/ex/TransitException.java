// Stand-in for the host (the APM agent), which is not available: a transaction refused by transit, with a payload for the response.
package com.valbevan.apm.transit.api.ex;

import java.util.Map;

public class TransitException extends Exception {
	private Map<String, Object> payload;

	public TransitException(String message) {
		super(message);
	}

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		this.payload = payload;
	}
}
