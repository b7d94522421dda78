package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Guard action that writes one crashprotection log line per transaction handed to it by the rule.
 * Each instance reports for one rule source and threshold.
 */
public class FRProtectionLogger implements IAction {
	private IFusionLoggerService ifls;
	private long serverStartTime;
	private static final String PREFIX = "crashprotection";

	/**
	 * Copies every field except rule, so the copy needs setRule before execute or
	 * getRuleExecutionContext fails. The logger service, computer and config are shared between
	 * copies.
	 */
	public FRProtectionLogger clone() {
		FRProtectionLogger clone = new FRProtectionLogger();
		clone.ifls = ifls;
		clone.serverStartTime = serverStartTime;
		clone.source = source;
		clone.threshold = threshold;
		clone.actualValueComputer = actualValueComputer;
		clone.config = config;
		return clone;
	}

	/**
	 * Only used by clone, which fills the fields itself.
	 */
	private FRProtectionLogger() {
	}

	public static final String CONTEXT_LOG_ACTUAL_VALUE = "/_FRGuardComponent/ActualValue";
	/**
	 * Transaction property marking that a line was already written for that transaction.
	 */
	private static final String ALREADY_LOGGED = "/_FRGuardComponent/AlreadyLogged";

	private EFRGuardRuleSource source;
	private long threshold;
	private IActualValueComputer actualValueComputer;
	private IConfiguration config;
	private GuardRule rule;

	public FRProtectionLogger(IFusionLoggerService loggerService, long serverStartTime, EFRGuardRuleSource source, long threshold, IActualValueComputer actualValueComputer, IConfiguration config) {
		this.ifls = loggerService;
		this.serverStartTime = serverStartTime;
		this.source = source;
		this.threshold = threshold;
		this.actualValueComputer = actualValueComputer;
		this.config = config;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public void configure(Object... args) throws GuardSegmentConfigurationException {
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return rule.getRuleExecutionContext();
	}

	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	/**
	 * A TransactionList payload takes priority over a single transaction entry. With neither
	 * present, nothing is logged. Always reports success to the guard.
	 */
	public boolean execute() {
		List<BaseTransaction> txns = (List<BaseTransaction>) getRuleExecutionContext().getPayload().get("TransactionList");
		if (txns == null) {
			txns = new ArrayList<BaseTransaction>();
			if (getRuleExecutionContext().getPayload().get("transaction") != null) {
				txns.add((BaseTransaction) getRuleExecutionContext().getPayload().get("transaction"));
			}
		}
		for (BaseTransaction txn : txns) {
			processTransaction(txn, source);
		}
		return true;
	}

	public void processTransaction(BaseTransaction txn, EFRGuardRuleSource ruleSource) {
		actualValueComputer.getActualValue(txn);
		// The marker is set before the status is read, so a transaction is logged at most once
		// even if the status lookup throws or returns null.
		if (txn.getProperties().get(ALREADY_LOGGED) != null) {
			return;
		}
		txn.getProperties().put(ALREADY_LOGGED, "true");
		ETransactionGuardStatus actionType;
		try {
			actionType = (ETransactionGuardStatus) txn.getProperty("/_Guard/Status");
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
			return;
		}
		if (actionType != null) {
			switch (source) {
				case TIMEOUT_PROT:
					logTimeoutProtection(actionType, txn);
					// With the zombies exemption on, a timed-out transaction is also kept out of
					// extended metrics.
					if (config.getBooleanValue("crashprotection.zombies.exempt")) txn._inhibitExtendedMetrics();
					break;
				case MEMORY_PROT:
					logMemoryProtection(actionType, txn);
					break;
				case QUANTITY_PROT:
					logRequestProtection(actionType, txn);
					break;
				case CPU_PROT:
					logCPUProtection(actionType, txn);
					break;
				default:
					break;
			}
		}
	}

	public void logRunningRequest(BaseTransaction request) {
		log("RunningRequestsStatus", "NONE", // Action Type
				null, // Memory Current
				null, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				FRGuardUtils.requestToString(request));
	}

	public void logTimeoutProtection(ETransactionGuardStatus actionType, BaseTransaction request) {
		long actual = actualValueComputer.getActualValue(request);
		log("TimeoutProtection", decodeActionLog(actionType), // Action Type
				null, // Memory Current
				null, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				actual, // Timeout Current
				(int) threshold, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				FRGuardUtils.requestToString(request));
	}

	/**
	 * Both values are narrowed to int, so anything above Integer.MAX_VALUE wraps. For example,
	 * 3,000,000,000 is logged as -1,294,967,296.
	 */
	public void logRequestProtection(ETransactionGuardStatus actionType, BaseTransaction request) {
		long actual = actualValueComputer.getActualValue(request);
		log("RequestProtection", decodeActionLog(actionType), // Action Type
				null, // Memory Current
				null, // Memory Threshold
				(int) actual, // Request (Active) Current
				(int) threshold, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				FRGuardUtils.requestToString(request));
	}

	public void logMemoryProtection(ETransactionGuardStatus actionType, BaseTransaction request) {
		long actual = actualValueComputer.getActualValue(request);
		log("MemoryProtection", decodeActionLog(actionType), // Action Type
				(int) actual, // Memory Current
				(int) threshold, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				FRGuardUtils.requestToString(request));
	}

	public void logCPUProtection(ETransactionGuardStatus actionType, BaseTransaction request) {
		long actual = actualValueComputer.getActualValue(request);
		log("CPUProtection", decodeActionLog(actionType), // Action Type
				(int) actual, // Memory Current
				(int) threshold, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				FRGuardUtils.requestToString(request));
	}

	public void logMemoryProtectionCondition() {
		// The computer is called with a null transaction here, so any computer used for this
		// condition must accept null. No request text is passed, so log writes the empty-string
		// form instead.
		long actual = actualValueComputer.getActualValue(null);
		log("MemoryProtection", decodeActionLog(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY), // Action
				// Type
				(int) actual, // Memory Current
				(int) threshold, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				null);
	}

	public void logCrashDetector() {
		log("CrashDetector", "CrashDetector", // Action
				// Type
				null, // Memory Current
				null, // Memory Threshold
				null, // Request (Active) Current
				null, // Request (Active) Threshold
				null, // Timeout Current
				null, // Timeout Threshold
				null, // Server ID
				null, // Script Name
				null);
	}

	/**
	 * actionType must not be null; processTransaction checks this before the per-source log
	 * methods call here.
	 */
	public String decodeActionLog(ETransactionGuardStatus actionType) {
		return actionType.asLogShort();
	}

	/**
	 * Writes one space-separated line under the crashprotection prefix: current time in ms, a
	 * fixed 4, server start time, then the arguments in parameter order. Nulls go through
	 * toLogString and script is quoted. Non-null request text is appended unchanged. Column
	 * positions depend on this order.
	 */
	public void log(String protection, String actionType,
			Integer memCurrent,
			Integer memThreshold,
			Integer reqCurrent,
			Integer reqThreshold,
			Long timeoutCurrent,
			Integer timeoutThreshold,
			String serverId,
			String script,
			String request) {
		String requestDetails = null;
		if (request != null) {
			requestDetails = request;
		} else {
			requestDetails = ifls.toLogString(""); // Request Details (null)
		}
		ifls.log(
				PREFIX,
				System.currentTimeMillis() + " " + "4" + " " +
				serverStartTime + " " + // Server Start Time
						ifls.toLogString(protection) + " " + // Logging Rule
						// ID
						ifls.toLogString(actionType) + " " + // Action Type
						ifls.toLogString(memCurrent) + " " + // Memory Current
						ifls.toLogString(memThreshold) + " " + // Memory
						// Threshold
						ifls.toLogString(reqCurrent) + " " + // Request (Active)
						// Current
						ifls.toLogString(reqThreshold) + " " + // Request
						// (Active)
						// Threshold
						ifls.toLogString(timeoutCurrent) + " " +
						// Timeout
						// Current
						ifls.toLogString(timeoutThreshold) + " " +
						// Timeout
						// Threshold
						ifls.toLogString(serverId) + " " + // Server ID
						ifls.toLogQuotedString(script) + " " + // Script Name
						requestDetails); // Request Details
	}

	/**
	 * This interface can be implemented in order to provide a computation class
	 * for the guard segments that need it
	 */
	public interface IActualValueComputer {

		/**
		 * Called by the guard segment in order to allow another object to
		 * compute the actual value of a guard rule
		 */
		public long getActualValue(BaseTransaction txn);

	}

	public enum EFRGuardRuleSource {
		TIMEOUT_PROT, MEMORY_PROT, QUANTITY_PROT, CPU_PROT
	}

}
