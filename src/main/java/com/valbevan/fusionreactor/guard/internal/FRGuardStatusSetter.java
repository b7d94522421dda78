/*
 * Rule action that stamps a fixed guard status onto the transactions the rule passes in its
 * payload under "TransactionList". Only transactions whose "/_Guard/Status" property is still null
 * get it, so a status set earlier by another action is kept. setRule must be called before
 * execute, because reaching the payload goes through the rule.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

import org.osgi.service.log.LogService;

public class FRGuardStatusSetter implements IAction
{

	ETransactionGuardStatus status;
	private GuardRule rule;

	public FRGuardStatusSetter(ETransactionGuardStatus status)
	{
		this.status = status;
	}

	@Override
	public FRGuardStatusSetter clone()
	{
		// The copy shares the same status value and rule object rather than building new ones.
		FRGuardStatusSetter clone = new FRGuardStatusSetter(status);

		clone.rule = rule;

		return clone;
	}

	@Override
	public RuleExecutionContext getRuleExecutionContext()
	{
		return rule.getRuleExecutionContext();
	}

	public void setRule(GuardRule rule)
	{
		this.rule = rule;
	}

	public void configure(Object... arg0) throws GuardSegmentConfigurationException
	{
    //No op.
	}

	@Override
	public boolean execute()
	{

		@SuppressWarnings("unchecked")
		List<BaseTransaction> txns = (List<BaseTransaction>) this.getRuleExecutionContext().getPayload().get("TransactionList");

		//Just give up, no need to bother attempting to cull an empty list.
		if(txns == null || txns.size() == 0){
			// A missing or empty list returns true, just as a full run does.
			return true;
		}

		for (BaseTransaction baseTransaction : txns)
		{
			try {
				// A path error on any one transaction is swallowed, and the loop moves on to the
				// next.
				Object statusObj = baseTransaction.getProperty("/_Guard/Status");

				// Only set a status on transactions that have none yet
				if( statusObj == null ){
					((LogService)(this.getRuleExecutionContext().getOsgiLogger())).log(LogService.LOG_DEBUG,"FRGuardStatusSetter: Setting status "+status.toString()+" on "+baseTransaction);
					baseTransaction.setProperty("/_Guard/Status", status);
				}
			} catch (BaseTransaction.PathException e) {
				// Ignored.
			}
		}

		return true;

	}
}
