package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Supplies the text, threshold and actual value of a protection's alert for one transaction.
 */
public interface IFRAlertTextProvider {
	public String getAlertText(RuleExecutionContext context,BaseTransaction txn);
	public String getAlertThreshold(RuleExecutionContext context,BaseTransaction txn);
	public String getAlertValue(RuleExecutionContext context,BaseTransaction txn);
}
