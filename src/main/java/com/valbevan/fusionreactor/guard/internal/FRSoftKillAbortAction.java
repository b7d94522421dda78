/*
 * Rule action that tries a soft kill on the transaction the payload holds under
 * "/_Transit/AbortCandidate". doSoftKill handles only web requests. It tags the transaction's rule
 * status, then calls setColdfusionBiscuit and stopSoft by reflection, and marks the transaction
 * SOFT_KILLED when stopSoft returns true. The result is false for a missing or non-web transaction
 * or for any reflection failure. setRule must be called before execute.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;

import org.osgi.service.log.LogService;

public class FRSoftKillAbortAction implements IAction
{
	private LogService log;
	private GuardRule rule;
	
	public FRSoftKillAbortAction(LogService log){
		this.log = log;
	}

	/**
	 * Used only by clone, which fills in the log and rule itself.
	 */
	private FRSoftKillAbortAction(){
	}

	@Override
	public FRSoftKillAbortAction clone(){
		FRSoftKillAbortAction clone = new FRSoftKillAbortAction();
		clone.log = log;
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

	public void configure(Object... args) throws GuardSegmentConfigurationException
	{
		//No op.
	}

	@Override
	public boolean execute() {
		this.log.log(LogService.LOG_DEBUG, "FRSoftKillAbortAction -> Running.");
		final BaseTransaction txn = (BaseTransaction) this.getRuleExecutionContext().getPayload().get("/_Transit/AbortCandidate"); 
		
		return doSoftKill(txn);
	}
	
	public boolean doSoftKill(BaseTransaction txn){
		
		
		
		if(txn == null || !txn.getFlavor().equals("WebRequest")){
			this.log.log(LogService.LOG_DEBUG, "FRSoftKillAbortAction -> Complete (no action: no transaction or not a FusionRequest)");
			return false;
		}

		try {
			// A path error here is printed, and the soft kill still goes ahead.
			txn.setProperty("/_Guard/RuleStatus","TimeoutProtection");
		} catch (BaseTransaction.PathException e1) {
			e1.printStackTrace();
		}

		this.log.log(LogService.LOG_DEBUG, "FRSoftKillAbortAction -> set soft kill on "+txn.toString());

		boolean worked = false;
		try
		{
			// setColdfusionBiscuit is called before stopSoft; if either method is missing or
			// throws, the catch below returns false.
			txn.getClass().getMethod("setColdfusionBiscuit").invoke(txn, (Object[])null);

			worked = (Boolean) txn.getClass().getMethod("stopSoft").invoke(txn, (Object[])null);
			if(worked){
				// The status changes only on success; a false from stopSoft leaves it as it was.
				txn._setStatus(ETransactionStatus.SOFT_KILLED);
			}
		}
		catch( Exception e )
		{
			this.log.log(LogService.LOG_DEBUG, "FRSoftKillAbortAction -> Exception (return as unhandled soft kill) "+e.toString(),e);
			return false;
		}

		this.log.log(LogService.LOG_DEBUG, "FRSoftKillAbortAction -> Soft kill status:  "+worked);
		return worked;
	}
}
