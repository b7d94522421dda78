package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.RuleSegmentHelper;
import com.valbevan.apm.guard.api.ex.GuardException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.guard.internal.CPUCollector;
import com.valbevan.fusionreactor.guard.internal.FRGuardComponent;
import com.valbevan.fusionreactor.guard.internal.FRMailActionPreprocessor;
import com.valbevan.fusionreactor.guard.internal.FRProtectionLogger;
import com.valbevan.fusionreactor.guard.internal.FRRequestDumpAction;
import com.valbevan.fusionreactor.guard.internal.FRSListSelectionAction;
import com.valbevan.fusionreactor.guard.internal.IFRAlertTextProvider;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * This gate implementation implements CPU Protection:
 * <ul>
 * <li>It is an implementation of ITransactionGate and thereby will be called from Transit with transactions.</li>
 * <li>It is updated with conditions by a rule that samples a Metro time series independently of the transactions.</li>
 * <li>It uses the BundleContext to register itself as ITransactionGate and, when queueing, as queue exit criterion.</li>
 * </ul>
 */
public class FRCPUProtectionGate extends FRAbstractGate
                                 implements ITransactionGate, IFRRequestQueue.IFRQueueExitCriterion {

    /**
     * Shared by every instance, so at most one CPU-protection notification runs at a time; tryLock
     * in doNotification makes other callers skip rather than wait.
     */
    private static final ReentrantLock notificationLock = new ReentrantLock();

    private static final String METRIC_BASE_NAME = "/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection";

    private static final String NAME = "FusionReactor CPU Protection";

    FRMailActionPreprocessor wrapper;
    FRRequestDumpAction dumper;

    public boolean skipFurtherGates() {
        return false;
    }

    private IFRRequestQueue requestQueue;
    private BundleContext bundleContext;
    private IMetro metro;
    private LogService log;
    private ServiceRegistration gateReg, criterionReg;
    private IConfiguration configuration;
    private IncludeExcludeList exceptionList;
    private boolean withNotify;

    private EFRTransactionGateStatus status = EFRTransactionGateStatus.RELEASE;
    /**
     * Read and written under the instance monitor as well; volatile only adds visibility for any
     * unsynchronized read.
     */
    private volatile boolean condition = false;
    private double currentConditionValue = 0;
    private int minCPU = 0;
    private int threshold = 0;

    private GuardRule notificationRule;
    private String tolist;
    private String from;
    private String server;
    private String hostname;
    private IFRAlertTextProvider atp;
    private String textOfMessage;
    private Map<String, Object> replacements = new HashMap<>();
    private ITransit transit;
    private IGuard guard;
    private GuardRule gateUpdater;

    private int conditionHoldTime; /* Time in ms for the gate condition to be held.*/
    private FRProtectionLogger logger;
    /**
     * Throttle for the condition-held log entry written by the updater segment, in ms.
     */
    private long notificationReportInterval = 5000; /* 5 s. */
    /**
     * -1 lets the first held condition log at once.
     */
    private long notificationLastReported = -1;
    private IFusionLoggerService ifls;

    private int lastReadCPUPct = Integer.MAX_VALUE;

    public FRCPUProtectionGate(IFRRequestQueue requestQueue, BundleContext bundleContext, IMetro metro, IConfiguration configuration, LogService log,
                               int minCPUPct, int conditionHoldTime, ITransit transit, IGuard guard, String notificationMailText,
                               IFusionLoggerService ifls) {
        this.requestQueue = requestQueue;
        this.bundleContext = bundleContext;
        this.metro = metro;
        this.log = log;
        this.configuration = configuration;
        this.minCPU = minCPUPct;
        this.threshold = minCPU;
        this.textOfMessage = notificationMailText;
        this.ifls = ifls;
        // Seconds to ms, e.g. 30 becomes 30000. Zero means test() samples the CPU itself on each
        // protected request.
        this.conditionHoldTime = conditionHoldTime * 1000; // From s to ms.
        this.transit = transit;
        this.guard = guard;
        setup();
    }

    private void setup() {
        // The value is a strategy, optionally followed by "_notify", e.g. "QUEUE_notify" gives
        // QUEUE with notification and "ABORT" gives REJECT without it.
        String configElement = configuration.getStringValue("crashprotection.freeCPU.survival_strategy");
        String strategy = configElement.split("_")[0];
        withNotify = configElement.split("_").length == 2 &&
                     configElement.split("_")[1].equalsIgnoreCase("notify");

        // Any other strategy leaves the status at RELEASE. NOTIFY always turns notification on,
        // whatever the suffix.
        if (strategy.equals("QUEUE")) {
            status = EFRTransactionGateStatus.QUEUE;
        } else if (strategy.equals("ABORT")) {
            status = EFRTransactionGateStatus.REJECT;
        } else if (strategy.equals("NOTIFY")) {
            status = EFRTransactionGateStatus.RELEASE_NOTIFY;
            withNotify = true;
        }

        // On failure the stack trace is printed and exceptionList stays null; construction
        // continues.
        try {
            exceptionList = FRSListSelectionAction.loadProtectionExceptions(configuration);
        } catch (GuardSegmentConfigurationException e) {
            e.printStackTrace();
        }

        // setupNotification must run first because the rule reads hostname and replacements. A
        // GuardException from either notification step leaves the gate without mail.
        try {
            setupNotification();
            setupNotificationRule();
        } catch (GuardException e) {
            e.printStackTrace();
        }
        setupGateConditionUpdaterRule();

        logger = new FRProtectionLogger(ifls,
                                        configuration.getLongValue("server.start.time"),
                                        FRProtectionLogger.EFRGuardRuleSource.CPU_PROT,
                                        minCPU,
                                        new FRCPUGateUpdaterSegment(),
                                        configuration);

        // Registered last, so Transit only calls test() once status, exceptionList and logger are
        // set.
        gateReg = bundleContext.registerService(ITransactionGate.class.getName(), this, null);

        if (this.status == EFRTransactionGateStatus.QUEUE) {
            // Only the QUEUE strategy needs canExit, which releases queued transactions once the
            // condition clears.
            this.criterionReg = bundleContext.registerService(IFRRequestQueue.IFRQueueExitCriterion.class.getName(), this, null);
        }
    }

    /**
     * Set-up of rule to update the status of this gate. It executes after a Metro sampler (set-up as the first segment) has been triggered.
     */
    private void setupGateConditionUpdaterRule() {
        gateUpdater = GuardRule.create("FusionReactor Protection - CPU Protection", "Threshold: " + minCPU + "%, Strategy: " + status.toString());
        RuleSegmentHelper rsh = new RuleSegmentHelper(gateUpdater);
        try {
            // Must stay the first segment: it puts the sample in the payload that
            // FRCPUGateUpdaterSegment reads under "MetroSeriesSamplerAction__Value".
            gateUpdater.add(rsh.action("MetroSeriesSamplerAction", new Object[] { "/com/valbevan/fusionreactor/apm/cpu/all/instance", null }));
            gateUpdater.add(new FRCPUGateUpdaterSegment());
        } catch (GuardSegmentConfigurationException e) {
            e.printStackTrace();
        }
        // Committed only after both segments are added.
        gateUpdater.commit();
    }

    @Override
    public boolean canExit(BaseTransaction bt) {
        return !conditionIsSet();
    }

    private synchronized boolean conditionIsSet() {
        return condition;
    }

    /**
     * The value is always stored; only a true/false transition is logged as a condition change.
     */
    public synchronized void setCondition(boolean condition, double currentConditionValue) {
        if (this.condition != condition) {
            log.log(LogService.LOG_DEBUG, "FR CPU Protection: Condition change: " + this.condition + " -> " + condition + ", Value: " + currentConditionValue);
            this.condition = condition;
            this.currentConditionValue = currentConditionValue;
        } else {
            log.log(LogService.LOG_DEBUG, "FR CPU Protection: Value change: " + currentConditionValue);
            this.currentConditionValue = currentConditionValue;
        }
    }

    @Override
    public String getName() {
        return NAME;
    };

    /**
     * This method checks for whether or not the condition is present. If it is present it will cause enforcement of the
     * configured strategy to take place for protected web requests.
     */
    @Override
    public void test(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException {

        // First, check if we should protect that transaction from CPU based actions at all.
        // IF NOT, no timeout or rejection for this one.
        EFRTransactionGateStatus effectiveStatus;

        // Other flavors pass untouched, whatever the condition.
        if (!transaction.getFlavor().equals("WebRequest")) {
            return; // Only protect web request flavors. Not applicable for other.
        }
        if (!FusionGateHelper.isProtected(transaction, exceptionList, configuration)) {
            return;
        }
        // With no hold time the updater rule would hold the condition back for one extra sample,
        // so the current sample is applied here instead.
        if (this.conditionHoldTime == 0) {
            // No wait for condition steady,
            // therefore we check
            // here and now for the condition, so we
            // do not wait for the gate-updater.
            setConditionEdge(transaction);
        }

        if (!conditionIsSet()) {
            return; // The condition is not present -> allow transaction.
        }

        // This transaction is feeling the heat from too many CPU% used.

        if (status == EFRTransactionGateStatus.QUEUE) {
            effectiveStatus = requestQueue.hasEntries() ? EFRTransactionGateStatus.QUEUE : status;
        } else {
            effectiveStatus = status;
        }

        switch (effectiveStatus) {
            case RELEASE_NOTIFY:
                transaction.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_ACCEPTED_NOTIFY);
                doNotification(transaction, null); // Send out mail.
                logger.logCPUProtection(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, transaction);
                break;
            case RELEASE:
                break; // Just return and let them through...
            case REJECT:
                // Side effects run in this order before the throw: metric, guard status,
                // notification, log.
                GateRejectionException gre = generateGateRejectionException(transaction, "" + this.currentConditionValue, "" + this.minCPU, "CPU");
                bumpMetric("Rejection", transaction, metro, METRIC_BASE_NAME);
                // Mark transaction with Guard status: Rejected.
                transaction.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_REJECTED_BOUNCED);
                doNotification(transaction, gre);
                logger.logCPUProtection(ETransactionGuardStatus.GD_REJECTED_BOUNCED, transaction);
                throw gre;
            case QUEUE:
                logger.logCPUProtection(ETransactionGuardStatus.GD_ENQUEUED, transaction);
                // The listener notifies about this gated transaction, not the txn passed to
                // hasEnqueued.
                // A false result from enqueue is handled as a queue timeout: the transaction is
                // marked, counted, notified and thrown out.
                if (!requestQueue.enqueue(transaction, new IFRRequestQueue.IQueueStateListener() {
                    /**
                     * Notification interface for having entered the queue.
                     */
                    @Override
                    public void hasEnqueued(BaseTransaction txn) {
                        FRGuardUtils.requestLog(txn);

                        // Notify about the queued transaction.
                        if (withNotify) {
                            doNotification(transaction, null);
                        }
                    }

                    @Override
                    public void willDequeue(BaseTransaction txn) {
                        // Nothing, we simply want the transaction to continue.
                    }
                })) {
                    GateTimeoutException gte = generateGateTimeoutException(transaction, "" + this.currentConditionValue, "" + this.minCPU, "CPU");
                    // Mark transaction with Guard status: Queued, rejected.
                    transaction.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_REJECTED_QUEUED);
                    bumpMetric("QueueTimeout", transaction, metro, METRIC_BASE_NAME);
                    doNotification(transaction, gte);
                    logger.logCPUProtection(ETransactionGuardStatus.GD_REJECTED_QUEUED, transaction);
                    throw gte;
                } // else, just return and let things run.
        }
    }

    /**
     * Used in the case when conditionHoldTime == 0. Instead of waiting for the gate-updater rule, the condition is
     * updated right away from the current CPU sample.
     */
    private void setConditionEdge(BaseTransaction txn) {
        // Reads the used CPU percentage for this instance.
        double usedPct = new CPUCollector(metro).getInstance();

        lastReadCPUPct = (int) usedPct;
        boolean newCondition = usedPct > minCPU;
        // The int cast truncates, e.g. 87.6 is stored as 87.0.
        setCondition(newCondition, (int) usedPct);
    }

    /**
     * Each handle is nulled after release, so a second call does nothing.
     */
    public void shutdown() {
        if (this.gateUpdater != null) {
            guard.removeRule(this.gateUpdater);
            this.gateUpdater = null;
        }
        if (gateReg != null) {
            gateReg.unregister();
            gateReg = null;
        }
        if (criterionReg != null) {
            criterionReg.unregister();
            criterionReg = null;
        }
    }

    private GateTimeoutException generateGateTimeoutException(BaseTransaction transaction, String actualValue, String thresholdValue, String method) {
        GateTimeoutException gte = new GateTimeoutException(this, "Transaction timed out in the queue by " + getName(), transaction, actualValue, thresholdValue,
                method);
        Map<String, Object> payload = generatePayload();
        gte.setPayload(payload);
        return gte;
    }

    private GateRejectionException generateGateRejectionException(BaseTransaction transaction, String actualValue, String thresholdValue, String method) {
        GateRejectionException gre = new GateRejectionException(this, "Transaction rejected by " + getName(), transaction, actualValue, thresholdValue, method);
        Map<String, Object> payload = generatePayload();
        gre.setPayload(payload);
        return gre;
    }

    /**
     * The configured abort handling travels with the exception, so whoever catches it can shape
     * the response.
     */
    private Map<String, Object> generatePayload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("ABORT_STRATEGY",
                configuration.getStringValue("crashprotection.abort_strategy"));
        payload.put("ABORT_DATA", configuration.getStringValue("crashprotection.abort_data"));
        payload.put("ABORT_REDIRECT_WITH_PARAMS",
                configuration.getStringValue("crashprotection.redirect_with_params"));
        return payload;
    }

    // Collect and cache all data that are configuration values.
    private void setupNotification() {
        this.tolist = configuration.getStringValue("crashprotection.email.address.to");
        this.from = configuration.getStringValue("crashprotection.email.address.from");
        this.server = configuration.getStringValue("crashprotection.email.server");
        this.hostname = configuration.getStringValue("email.instance.url");
        this.replacements.put("hostname", this.hostname);
        this.replacements.put("instance", configuration.getStringValue("name"));
        this.replacements.put("url", FRGuardUtils.generateURL(configuration));
    }

    /**
     * Set up a notification rule, will have one segment TransactionListMailAction inside.
     */
    private void setupNotificationRule() throws GuardSegmentConfigurationException, GuardSegmentUnknownException {
        // Has the same name as the updater rule.
        notificationRule = GuardRule.create("FusionReactor Protection - CPU Protection", "Threshold: " + minCPU + ", Strategy: " + this.status);
        RuleSegmentHelper rsh = new RuleSegmentHelper(notificationRule);
        final String subjectCPU = "[CPU Protection] FusionReactor Protection Alert [" + this.hostname + "]";
        this.dumper = new FRRequestDumpAction(configuration);
        dumper.configure(transit,
                configuration.getBooleanValue("fr-guard.jdbc.enable"),
                configuration.getIntValue("fr-guard.jdbc.length"));

        atp = new IFRAlertTextProvider() {
            @Override
            public String getAlertText(RuleExecutionContext context, BaseTransaction txn) {
                double actual = currentConditionValue;
                int configured = minCPU;
                // E.g. 30000 ms reads "after 30s"; zero reads "immediately".
                String triggerText = conditionHoldTime == 0 ? "immediately" :
                        ("after " + (conditionHoldTime / 1000) + "s");
                return "Protection - CPU Alert: Free CPU: " + (100 - actual) + "%, " +
                       "used CPU: " + actual + "%, threshold value: " + configured + "% used (protection triggered " + triggerText + ").";
            }

            @Override
            public String getAlertValue(RuleExecutionContext context, BaseTransaction txn) {
                return String.valueOf(currentConditionValue);
            }

            @Override
            public String getAlertThreshold(RuleExecutionContext context, BaseTransaction txn) {
                return String.valueOf(threshold);
            }
        };

        // Created before the mail check, so doNotification can always query inhibitUntil once the
        // rule exists.
        wrapper = FRGuardComponent.setupMailActionPreprocessor(atp, configuration, withNotify);

        // Without to, from and server the rule gets no mail segment; notificationRule is still
        // non-null, so doNotification still runs it.
        if (tolist != null && from != null && server != null) {
            notificationRule.add(rsh.action("TransactionListMailAction", new Object[] { "subject=" + subjectCPU, "html=false",
                                                                                        "text=" + textOfMessage,
                                                                                        "to=" + tolist,
                                                                                        "from=" + from,
                                                                                        "server=" + server,
                                                                                        "replacements=" +
                                                                                        FRGuardComponent.toColonDelimited(
                                                                                                replacements),
                                                                                        wrapper
            }));
        } else {
            log.log(LogService.LOG_DEBUG,
                    "Configuration service values To, From and/or Server were null, or notification is not enabled.");
        }
    }

    /**
     * Does a notification for the given transaction, unless notifications are inhibited or another notification is
     * currently in progress.
     */
    private void doNotification(BaseTransaction transaction, TransitException ex) {
        // Null when setupNotificationRule failed before creating the rule.
        if (notificationRule == null) {
            return;
        }

        if (wrapper.inhibitUntil()
                .getTime() > System.currentTimeMillis()) {
            // Inhibition in force.
            return;
        }

        // Never blocks a request thread: if another notification holds the lock, this one is
        // dropped. The lock also keeps the shared rule payload from being overwritten mid-run.
        if (notificationLock.tryLock()) {
            try {
                List<BaseTransaction> transactionList = new ArrayList<>();
                transactionList.add(transaction);
                // Replaced on every run, so the mail covers only this one transaction.
                notificationRule.getRuleExecutionContext()
                        .getPayload()
                        .put("TransactionList", transactionList);
                notificationRule.getRuleExecutionContext()
                        .getPayload()
                        .put("dumper", dumper);
                guard.runNow(notificationRule);
            } finally {
                notificationLock.unlock();
            }
        } // Else: Back-off and just skip this time.
    }

    /**
     * Class to manage the gate state change conditions and to set those in the gate. E.g. it samples the used CPU value
     * and if appropriate it will wait a configured amount of time before it will actually update the gate state.
     * Also revert gate update if the situation "turns around".
     */
    private class FRCPUGateUpdaterSegment implements IAction, FRProtectionLogger.IActualValueComputer {
        /**
         * Marks "no pending or active condition" in dtsConditionStarted.
         */
        private static final long NO_CONDITION = -1;
        private long dtsConditionStarted = NO_CONDITION; // from currentTimeMillis(), for when condition threshold is exceeded.
        private GuardRule rule;

        @Override
        public void configure(Object... args) throws GuardSegmentConfigurationException {
        }

        @Override
        public FRCPUGateUpdaterSegment clone() {
            FRCPUGateUpdaterSegment clone = new FRCPUGateUpdaterSegment();
            clone.dtsConditionStarted = this.dtsConditionStarted;
            clone.rule = this.rule;
            return clone;
        }

        @Override
        public RuleExecutionContext getRuleExecutionContext() {
            // setRule must have been called first, or rule is null here.
            return rule.getRuleExecutionContext();
        }

        public void setRule(GuardRule rule) {
            this.rule = rule;
        }

        /**
         * Sample Metro value and decide if the condition has turned true or false and act accordingly.
         */
        @Override
        public boolean execute() {
            // Returns true so the rule carries on when the sampler left no value.
            if (!getRuleExecutionContext().getPayload().containsKey("MetroSeriesSamplerAction__Value")) {
                // Metro object not available? IGNORE.
                FRCPUProtectionGate.this.log.log(LogService.LOG_DEBUG,
                        "The rule context does not contain the Metro-sampler value for the current memory.");
                return true;
            }
            double instanceCpu = getCPULoadPercent();
            // Strict comparison: a sample equal to minCPU counts as below.
            if (instanceCpu > FRCPUProtectionGate.this.minCPU) {

                // The first high sample only starts the timer; even with zero hold time the
                // condition is set on the next high sample.
                if (this.dtsConditionStarted == NO_CONDITION) {
                    // The condition just started; remember when, the gate is set once the hold time has passed.
                    FRCPUProtectionGate.this.log.log(LogService.LOG_DEBUG,
                            "FRCPUGateUpdaterSegment: Margin condition started.");
                    this.dtsConditionStarted = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.dtsConditionStarted >= FRCPUProtectionGate.this.conditionHoldTime) {
                    FRCPUProtectionGate.this.log.log(LogService.LOG_DEBUG,
                            "FRCPUGateUpdaterSegment: Margin condition level time exceeded - setting condition.");
                    // We have waited the required time. Rule the gate in.
                    FRCPUProtectionGate.this.setCondition(true, instanceCpu);

                    // Written at most once per notificationReportInterval while the condition
                    // holds.
                    if (System.currentTimeMillis() - FRCPUProtectionGate.this.notificationLastReported >= FRCPUProtectionGate.this.notificationReportInterval) {
                        FRCPUProtectionGate.this.logger.logCPUProtection(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, null);
                        FRCPUProtectionGate.this.notificationLastReported = System.currentTimeMillis();
                    }

                }
            } else {
                // The condition is negative!
                if (this.dtsConditionStarted != NO_CONDITION || FRCPUProtectionGate.this.conditionIsSet()) {
                    FRCPUProtectionGate.this.log.log(LogService.LOG_DEBUG,
                            "FRCPUGateUpdaterSegment: Margin condition ended.");
                    // If we were deferring the condition to be set before but the condition disappeared its time to reset. And if we were not deferring anything and there was no previous condition then we simply do nothing.
                    this.dtsConditionStarted = NO_CONDITION;
                    FRCPUProtectionGate.this.setCondition(false, instanceCpu);
                }
            }
            return true;
        }

        private double getCPULoadPercent() {
            // A non-numeric payload value throws ClassCastException here.
            double cpuPct = ((Number) getRuleExecutionContext().getPayload().get("MetroSeriesSamplerAction__Value")).doubleValue();
            FRCPUProtectionGate.this.lastReadCPUPct = (int) cpuPct;
            return cpuPct;
        }

        @Override
        public long getActualValue(BaseTransaction txn) {
            return FRCPUProtectionGate.this.lastReadCPUPct;
        }
    }
}
