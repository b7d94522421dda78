// Stand-in for the host (the APM agent), which is not available: the agent's log files.
package com.valbevan.fusionreactor.capi.log;

public interface IFusionLoggerService {
	/** Appends the line to the log named by the prefix. */
	void log(String prefix, String line);

	String toLogString(Object value);

	String toLogQuotedString(String value);
}
