// Stand-in for the host (the APM agent), which is not available: the guard's standard rule segments, built by name through
// RuleSegmentHelper.
package com.valbevan.apm.guard.rules.api_internal.segments.std;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.host.Metro;
import com.valbevan.host.Transit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StdSegments {
	private StdSegments() {
	}

	/** What every segment shares: its rule, and the rule's payload. */
	public abstract static class Segment implements IAction, Cloneable {
		protected GuardRule rule;
		protected Object[] args = new Object[0];

		@Override
		public void configure(Object... args) throws GuardSegmentConfigurationException {
			this.args = args;
		}

		@Override
		public void setRule(GuardRule rule) {
			this.rule = rule;
		}

		@Override
		public RuleExecutionContext getRuleExecutionContext() {
			return rule.getRuleExecutionContext();
		}

		@Override
		public IGuardRuleSegment clone() {
			try {
				return (IGuardRuleSegment) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		protected Map<String, Object> payload() {
			return getRuleExecutionContext().getPayload();
		}

		@SuppressWarnings("unchecked")
		protected List<BaseTransaction> transactions() {
			List<BaseTransaction> list = (List<BaseTransaction>) payload().get("TransactionList");
			return list == null ? new ArrayList<>() : list;
		}
	}

	/** "Transaction": the active transactions into TransactionList. */
	public static class TransactionSubject extends Segment {
		@Override
		public boolean execute() {
			payload().put("TransactionList", new ArrayList<>(Transit.instance.query(null, (short) 5)));
			return true;
		}
	}

	/** Keeps the transactions past their time of death; drops those marked immune. */
	public static class TransactionTimeFilter extends Segment {
		@Override
		public boolean execute() {
			long threshold = ((Number) args[0]).longValue();
			long now = System.currentTimeMillis();
			List<BaseTransaction> list = transactions();
			list.removeIf(t -> {
				Object tod = t.getPropertyUnsafe("/_FR/TOD");
				long timeOfDeath = tod instanceof Number ? ((Number) tod).longValue() : t.getStartTime() + threshold;
				return Boolean.TRUE.equals(t.getPropertyUnsafe("/_FR/IMMUNE")) || now <= timeOfDeath;
			});
			return !list.isEmpty();
		}
	}

	/** "flavor=X": keeps the transactions of that flavor. */
	public static class TransactionFilter extends Segment {
		@Override
		public boolean execute() {
			String flavor = ((String) args[0]).substring("flavor=".length());
			List<BaseTransaction> list = transactions();
			list.removeIf(t -> !flavor.equals(t.getFlavor()));
			return !list.isEmpty();
		}
	}

	/**
	 * Aborts each transaction: the pre-abort stage given prepares the request's abort response, the
	 * soft-kill action given tries to stop it, and if that fails the transaction is KILLED and its
	 * thread interrupted.
	 */
	public static class TransactionAbortAction extends Segment {
		private IAction softKill;
		private ITransactionPreAbortStage preAbort;

		@Override
		public void configure(Object... args) {
			for (Object arg : args) {
				if (arg instanceof IAction) {
					softKill = (IAction) arg;
				} else if (arg instanceof ITransactionPreAbortStage) {
					preAbort = (ITransactionPreAbortStage) arg;
				}
			}
		}

		@Override
		public void setRule(GuardRule rule) {
			super.setRule(rule);
			if (softKill != null) {
				softKill.setRule(rule);
			}
		}

		@Override
		public IGuardRuleSegment clone() {
			TransactionAbortAction clone = (TransactionAbortAction) super.clone();
			clone.softKill = softKill == null ? null : (IAction) softKill.clone();
			return clone;
		}

		@Override
		public boolean execute() {
			for (BaseTransaction txn : new ArrayList<>(transactions())) {
				if (preAbort != null) {
					preAbort.preAbort(txn);
				}
				payload().put("/_Transit/AbortCandidate", txn);
				if (softKill == null || !softKill.execute()) {
					txn._setStatus(ETransactionStatus.KILLED);
					if (txn._getThread() != null) {
						txn._getThread().interrupt();
					}
				}
			}
			return true;
		}
	}

	/** Posts each transaction to the series named. */
	public static class MetroIncrementorAction extends Segment {
		@Override
		public boolean execute() {
			for (BaseTransaction txn : transactions()) {
				Metro.instance.post((String) args[0], new TransactionMetric(txn));
			}
			return true;
		}
	}

	/** The latest value of the series named into MetroSeriesSamplerAction__Value. */
	public static class MetroSeriesSamplerAction extends Segment {
		@Override
		public boolean execute() {
			List<Metric<?>> latest = Metro.instance.getSeries((String) args[0]).getDiscreteValues(1);
			if (latest.isEmpty()) {
				payload().remove("MetroSeriesSamplerAction__Value");
			} else {
				payload().put("MetroSeriesSamplerAction__Value", latest.get(0).getValue());
			}
			return true;
		}
	}

	/** A mail for each transaction in TransactionList, as its inhibitor or customizer allows. */
	public static class TransactionListMailAction extends MailAction {
		@Override
		public boolean execute() {
			for (BaseTransaction txn : new ArrayList<>(transactions())) {
				if (customizer == null && isInhibited()) {
					return true;
				}
				payload().put("transaction", txn);
				if (customizer != null) {
					if (!customizer.preSend(getRuleExecutionContext())) {
						continue;
					}
				} else {
					if (populator != null) {
						populator.populateIfNotPopulated(getRuleExecutionContext());
					}
					if (!inhibitor.tryAcquire()) {
						continue;
					}
				}
				send();
				if (customizer != null) {
					customizer.postSend(getRuleExecutionContext());
				}
			}
			return true;
		}
	}
}
