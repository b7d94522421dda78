// Stand-in for the host (the APM agent), which is not available: a segment given arguments it cannot use.
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentConfigurationException extends GuardException {
	public GuardSegmentConfigurationException(String message) {
		super(message);
	}
}
