// Stand-in for the host (the APM agent), which is not available: a named chain of segments that the guard runs.
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.INotificationAction;
import com.valbevan.apm.guard.rules.api_internal.Guard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuardRule {
	private final String name;
	private final String description;
	private final List<IGuardRuleSegment> segments = new CopyOnWriteArrayList<>();
	private final RuleExecutionContext context;

	public GuardRule(String name, String description) {
		this(name, description, List.of(), new RuleExecutionContext());
	}

	/** Each segment is cloned and given to this rule, so a run of it sees only the context given. */
	public GuardRule(String name, String description, List<IGuardRuleSegment> segments, RuleExecutionContext context) {
		this.name = name;
		this.description = description;
		this.context = context;
		context.setRule(this);
		for (IGuardRuleSegment segment : segments) {
			add(segment.clone());
		}
	}

	/** A rule for the guard; it runs once committed. */
	public static GuardRule create(String name, String description) {
		return new GuardRule(name, description);
	}

	public void add(IGuardRuleSegment segment) {
		segment.setRule(this);
		segments.add(segment);
	}

	/** From now on the guard runs the rule every second. */
	public void commit() {
		Guard.instance.commit(this);
	}

	/** True when every notification action of the rule is inhibited, or it has none. */
	public boolean notificationInhibited() {
		for (IGuardRuleSegment segment : segments) {
			if (segment instanceof INotificationAction && !((INotificationAction) segment).isInhibited()) {
				return false;
			}
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<IGuardRuleSegment> getRuleSegments() {
		return segments;
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return context;
	}
}
