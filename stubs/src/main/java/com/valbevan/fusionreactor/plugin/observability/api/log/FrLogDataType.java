// Stand-in for the host (the APM agent), which is not available: the kinds of log data the agent ships.
package com.valbevan.fusionreactor.plugin.observability.api.log;

public enum FrLogDataType {
	CRASH_PROTECTION
}
