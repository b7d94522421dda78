// Stand-in for the host (the APM agent), which is not available: the guard, which runs rules.
package com.valbevan.apm.guard.api;

public interface IGuard {
	void runNow(GuardRule rule);

	void removeRule(GuardRule rule);
}
