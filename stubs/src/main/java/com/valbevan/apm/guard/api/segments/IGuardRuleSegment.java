// Stand-in for the host (the APM agent), which is not available: one step of a guard rule.
package com.valbevan.apm.guard.api.segments;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;

public interface IGuardRuleSegment {
	void configure(Object... args) throws GuardSegmentConfigurationException;

	void setRule(GuardRule rule);

	RuleExecutionContext getRuleExecutionContext();

	/** @return false stops the rule's run */
	boolean execute();

	IGuardRuleSegment clone();
}
