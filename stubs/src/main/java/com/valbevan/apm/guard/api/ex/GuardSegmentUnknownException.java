// Stand-in for the host (the APM agent), which is not available: a segment name the guard does not know.
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentUnknownException extends GuardSegmentConfigurationException {
	public GuardSegmentUnknownException(String name) {
		super("Unknown rule segment: " + name);
	}
}
