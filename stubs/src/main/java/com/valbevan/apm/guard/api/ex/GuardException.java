// Stand-in for the host (the APM agent), which is not available: guard errors.
package com.valbevan.apm.guard.api.ex;

public class GuardException extends Exception {
	public GuardException(String message) {
		super(message);
	}
}
