/*
 * Splits one guard rule run into one run per transaction. When executed as a segment of a rule
 * chain, it takes the segments that follow it. For each transaction in the payload's
 * "TransactionList", it builds a new GuardRule over those segments, using a cloned context whose
 * list holds only that transaction. Each such rule runs on its own daemon RuleRunnerThread. All
 * threads are started before any is joined, so they run at the same time, and the caller waits for
 * them with bounded joins.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.rules.api_internal.RuleRunner;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.log.LogService;

public class FRThreadSpawnAction implements IAction {

	/**
	 * Set through setRule and dereferenced by getRuleExecutionContext, so setRule must be called
	 * before execute or getRuleExecutionContext.
	 */
	private GuardRule rule;

	/**
	 * The copy shares the same GuardRule reference with this action, so later setRule calls on
	 * either object do not affect the other, but both point at one rule until then.
	 */
	public FRThreadSpawnAction clone() {
		FRThreadSpawnAction clone = new FRThreadSpawnAction();
		clone.rule = this.rule;
		return clone;
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return rule.getRuleExecutionContext();
	}

	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	/**
	 * Accepts no settings; any arguments are ignored.
	 */
	public void configure( Object... args ) throws GuardSegmentConfigurationException {

	}

	@SuppressWarnings( "unchecked" )
	public boolean execute() {
		// Computed once and the same list instance is handed to every spawned GuardRule, so all
		// per-transaction rules share one segment list.
		List<IGuardRuleSegment> remainder = this.getRemainingRuleChain();

		// get the transaction list from the payload.
		List<BaseTransaction> txns = (List<BaseTransaction>) this.getRuleExecutionContext().getPayload().get("TransactionList");
		// An empty transaction list starts no threads, and execute returns false at once.
		List<RuleRunnerThread> killers = new ArrayList<RuleRunnerThread>(txns.size());
		
		
		for(BaseTransaction txn : txns)
		{
			RuleExecutionContext newRuleExecutionContext = this.getRuleExecutionContext().clone();
			
			// Keeps the current rule's name and description but uses only the remainder as its
			// chain, so the spawned run resumes after this action instead of re-entering it.
			GuardRule newRule = new GuardRule(this.getRuleExecutionContext().getRule().getName(), this.getRuleExecutionContext().getRule().getDescription(), remainder, newRuleExecutionContext);
			
			newRuleExecutionContext.setRule(newRule);

			List<BaseTransaction> newTxnList = new ArrayList<BaseTransaction>(1);
			newTxnList.add(txn);
			// Replaces the cloned context's list with a one-element list, so the segments that
			// follow see only this thread's transaction.
			newRuleExecutionContext.getPayload().put("TransactionList", newTxnList);
			
			RuleRunnerThread kt = new RuleRunnerThread(newRule, txn, "FusionReactor - Crash Protection - Transaction Kill for " + txn.getFullTransactionId() + "(" + txn.getThreadName() + ")");
			// Started before being added to the list; no join happens until every thread has been
			// started.
			kt.start();
			killers.add(kt);
		}
		
		for(RuleRunnerThread rrt : killers)
		{
			try {
				// Waits at most 5 s per thread, so the total can reach 5 s times the thread count.
				// Threads still running are left behind. An interrupt is kept, so the remaining
				// joins return at once and the caller sees it.
				rrt.join(5000);
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
			}
		}
		

		
		// The result is false whatever the spawned runs did.
		return false;
	}

	/**
	 * Daemon thread that runs one spawned rule; being a daemon, it does not keep the JVM alive if
	 * still running when the join times out.
	 */
	private static class RuleRunnerThread extends Thread
	{
		private final GuardRule rule;
		
		public RuleRunnerThread(GuardRule rule, BaseTransaction txn, String name)
		{
			this.rule = rule;
			this.setDaemon(true);
			this.setName(name);
		}
		
		public void run()
		{
			// The runner is named after the thread, which carries the transaction id and thread
			// name.
			RuleRunner runner = new RuleRunner((LogService)rule.getRuleExecutionContext().getOsgiLogger(), this.getName());
			runner.execute(rule);
		}
		
		private void debug(String message)
		{
			if(Boolean.getBoolean("frdumpspawns"))
				System.err.println(Thread.currentThread().getName() + ": " + message);
		}
	}
	
	/**
	 * Returns the segments after this action, found by identity: for a chain [A, this, B, C] it
	 * yields [B, C]. If this action is last or absent, the result is empty; if it appears twice,
	 * the second occurrence is copied too.
	 */
	private List<IGuardRuleSegment> getRemainingRuleChain() {
		List<IGuardRuleSegment> chain = this.getRuleExecutionContext().getRule().getRuleSegments();
		List<IGuardRuleSegment> output = new ArrayList<IGuardRuleSegment>(chain.size());
		boolean copying = false;
		for (IGuardRuleSegment segment : chain) {
			if (copying) {
				output.add(segment);
				continue;
			}
			
			if (segment == this)
				copying = true;	
		}
		
		return output;
	}
	
	private void debug(String message)
	{
		if(Boolean.getBoolean("frdumpspawns"))
			System.err.println(Thread.currentThread().getName() + ": " + message);
	}
}
