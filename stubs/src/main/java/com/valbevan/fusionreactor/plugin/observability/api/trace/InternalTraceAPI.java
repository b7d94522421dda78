// Stand-in for the host (the APM agent), which is not available: trace shipping.
package com.valbevan.fusionreactor.plugin.observability.api.trace;

public interface InternalTraceAPI {
	InternalSpan createCrashProtectionSpan(String id, String type, long threshold, String txnId, double value, String url, String txnTraceId,
			String action);
}
