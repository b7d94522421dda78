// Stand-in for the host (the APM agent), which is not available: runs a rule's segments in order.
package com.valbevan.apm.guard.rules.api_internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import org.osgi.service.log.LogService;

public class RuleRunner {
	private final LogService log;
	private final String name;

	public RuleRunner(LogService log, String name) {
		this.log = log;
		this.name = name;
	}

	/** Stops at the first segment that returns false or throws. */
	public void execute(GuardRule rule) {
		for (IGuardRuleSegment segment : rule.getRuleSegments()) {
			try {
				if (!segment.execute()) {
					return;
				}
			} catch (Throwable t) {
				log.log(LogService.LOG_ERROR, name + ": rule '" + rule.getName() + "' failed in " + segment.getClass().getSimpleName(), t);
				return;
			}
		}
	}
}
