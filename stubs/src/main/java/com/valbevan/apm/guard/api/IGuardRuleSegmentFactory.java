// Stand-in for the host (the APM agent), which is not available: a provider of rule segments; only referenced by the plug-in.
package com.valbevan.apm.guard.api;

public interface IGuardRuleSegmentFactory {
}
