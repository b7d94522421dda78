// Stand-in for the host (the APM agent), which is not available: the payload that a rule's segments share during its runs.
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.rules.api_internal.Guard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RuleExecutionContext {
	private GuardRule rule;
	private Map<String, Object> payload = Collections.synchronizedMap(new HashMap<>());

	public Map<String, Object> getPayload() {
		return payload;
	}

	public GuardRule getRule() {
		return rule;
	}

	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	/** The guard's LogService. */
	public Object getOsgiLogger() {
		return Guard.instance.log;
	}

	/** A copy with a payload of its own. */
	@Override
	public RuleExecutionContext clone() {
		RuleExecutionContext copy = new RuleExecutionContext();
		copy.rule = rule;
		synchronized (payload) {
			copy.payload.putAll(payload);
		}
		return copy;
	}
}
