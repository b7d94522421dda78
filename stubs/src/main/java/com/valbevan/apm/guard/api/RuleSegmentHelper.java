// Stand-in for the host (the APM agent), which is not available: builds the guard's standard segments by name for a rule.
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.rules.api_internal.segments.std.StdSegments;

public class RuleSegmentHelper {
	private final GuardRule rule;

	public RuleSegmentHelper(GuardRule rule) {
		this.rule = rule;
	}

	public IGuardRuleSegment subject(String name, Object... args) throws GuardSegmentConfigurationException {
		return action(name, args);
	}

	public IGuardRuleSegment time(String name, Object... args) throws GuardSegmentConfigurationException {
		return action(name, args);
	}

	public IAction action(String name, Object... args) throws GuardSegmentConfigurationException {
		IAction segment;
		switch (name) {
			case "Transaction": segment = new StdSegments.TransactionSubject(); break;
			case "TransactionTimeFilter": segment = new StdSegments.TransactionTimeFilter(); break;
			case "TransactionFilter": segment = new StdSegments.TransactionFilter(); break;
			case "TransactionAbortAction": segment = new StdSegments.TransactionAbortAction(); break;
			case "MetroIncrementorAction": segment = new StdSegments.MetroIncrementorAction(); break;
			case "MetroSeriesSamplerAction": segment = new StdSegments.MetroSeriesSamplerAction(); break;
			case "TransactionListMailAction": segment = new StdSegments.TransactionListMailAction(); break;
			default: throw new GuardSegmentUnknownException(name);
		}
		segment.configure(args);
		segment.setRule(rule);
		return segment;
	}
}
