// Stand-in for the host (the APM agent), which is not available: fills a rule's payload for its current transaction.
package com.valbevan.apm.guard.api.shared;

import com.valbevan.apm.guard.api.RuleExecutionContext;

public interface IPayloadPopulator {
	void populateIfNotPopulated(RuleExecutionContext context);
}
