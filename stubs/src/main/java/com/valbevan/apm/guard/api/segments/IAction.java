// Stand-in for the host (the APM agent), which is not available: a rule segment that acts.
package com.valbevan.apm.guard.api.segments;

public interface IAction extends IGuardRuleSegment {
}
