package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.RuleSegmentHelper;
import com.valbevan.apm.guard.api.ex.GuardException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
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
import com.valbevan.fusionreactor.guard.internal.FRGuardComponent;
import com.valbevan.fusionreactor.guard.internal.FRProtectionLogger;
import com.valbevan.fusionreactor.guard.internal.FRRequestDumpAction;
import com.valbevan.fusionreactor.guard.internal.FRSListSelectionAction;
import com.valbevan.fusionreactor.guard.internal.IFRAlertTextProvider;
import com.valbevan.fusionreactor.guard.internal.MailSettingsHelper;
import com.valbevan.fusionreactor.guard.internal.NotificationPayloadPopulator;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalTraceAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * Quantity gate that queues, rejects or only notifies web requests once the running count reaches
 * a threshold. Several instances may be registered and share one request queue.
 */
public class FRRequestQuantityGate extends FRAbstractGate
    implements ITransactionGate, IFRRequestQueue.IFRQueueExitCriterion, ITransactionLifecycleListener {

  /**
   * Static, so at most one notification runs at a time across all instances. Notifications that
   * arrive meanwhile are dropped, not delayed.
   */
  private static final ReentrantLock notificationLock = new ReentrantLock();

  /*
   * The common queue shared between the quantity protection gates.
   */
  private IFRRequestQueue commonQueue;

  /*
   * The configuration service.
   */
  private IConfiguration configuration;

  /*
   * The transit.
   */
  private ITransit transit;
  /*
   * The Guard (scheduler).
   */
  private IGuard guard;

  /*
   * Identifier for which gate was invoked.
   */
  private final String ourScope = "QUANTITY";

  /*
   * Name of the protection, used when generating exceptions.
   */
  private static final String NAME = "FusionReactor Request Quantity Protection";

  /*
   * The protection exceptions which may be used by specific gates.
   */
  private IncludeExcludeList exceptionList;

  /*
   * Threshold for running web requests.
   */
  private int maxRunningRequests;
  /*
   * The survival strategy for this run.
   */
  private String strategy;
  /*
   * The current status of the gate.
   */
  public EFRTransactionGateStatus status = EFRTransactionGateStatus.RELEASE;
  /*
   * Shorthand values for if it should queue, reject, or notify.
   */
  public static final short QUEUE = 0;
  public static final short REJECT = 1;
  public static final short NOTIFY = 2;
  /*
   * Stores whether or not email notification is enabled.
   */
  public boolean withEmailNotification;

  /**
   * Stays QUEUE when the configured strategy matches none of QUEUE, ABORT or NOTIFY.
   */
  public short strategyShort = QUEUE;

  /*
   * Context used to register the gate and the queue exit criterion.
   */
  private BundleContext context;
  /*
   * Registration for removal of gate when shutdown.
   */
  private ServiceRegistration gateReg;
  /*
   * Registration for removal of queue exit criterion.
   */
  private ServiceRegistration criterionReg;
  /*
   * Synchronization object for thread-safe increment and decrement of in-flight transaction counter.
   */
  private Object inFlightSynchro = new Object();

  /*
   *  Counts transactions in the process of initialization (WebRequest transactions between their creation and the gate code)
   */
  int inFlightTransactions = 0;
  /*
   * The metro service.
   */
  private IMetro metro;

  private LogService log;

  /*
   * Metric base name.
   */
  static final String METRIC_BASE_NAME =
      "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection";

  /*
   * The settings used for notification.
   */
  private MailSettingsHelper mailSettings;
  /*
   * The computed hostname used as replacement in mail text.
   */
  private String hostname;
  /*
   * Provides text for the notification
   */
  private IFRAlertTextProvider atp;
  /*
   * The text of the notification message.
   */
  private String textOfMessage;
  /*
   * The replacements delivered to the TransactionListMailAction for population in the mail body.
   */
  private Map<String, Object> replacements = new HashMap<String, Object>();
  /*
   * The logger for protection log messages.
   */
  private FRProtectionLogger logger;
  private IFusionLoggerService ifls;

  private InternalTraceAPI traceAPI;

  private long conditionHoldTime;
  private static final long NO_CONDITION = -1L;
  /**
   * Time the over-threshold condition was first seen, or NO_CONDITION while the count is below the
   * threshold.
   */
  private long dtsConditionStarted = NO_CONDITION;

  private boolean skipUntrackedRequests; // Whether or not we should skip untracked
  // requests for this check

  public boolean skipFurtherGates() {
    // allow the next Request Quantity gate with lower threshold to perform checks
    return false;
  }

  public FRRequestQuantityGate(IFRRequestQueue commonQueue, IConfiguration configuration,
      ITransit transit, BundleContext context, IMetro metro, LogService logService, IGuard guard,
      String notificationText, IFusionLoggerService ifls, int conditionHoldTime,
      InternalTraceAPI traceAPI, MailSettingsHelper mailSettings) {
    super();
    this.commonQueue = commonQueue;
    this.configuration = configuration;
    this.transit = transit;
    this.context = context;
    this.metro = metro;
    this.guard = guard;
    this.log = logService;
    this.textOfMessage = notificationText;
    this.ifls = ifls;
    this.traceAPI = traceAPI;
    // Configured in seconds and held in milliseconds, so 30 becomes 30000.
    this.conditionHoldTime = conditionHoldTime * 1000;
    this.mailSettings = mailSettings;
    try {
      this.setup();
      this.setupNotification();
      this.setupNotificationRule();
    } catch (GuardException e) {
      e.printStackTrace();
      logService.log(LogService.LOG_WARNING,
          "Warning:  Could not initialize the mail notification rule for Request Quantity protection.  No mail will be sent by this protection.");
      // A null rule disables all notifications; the gate and criterion are still registered.
      this.notificationRule = null;
    }
    this.setupRegistration();
  }

  protected void setup() {
    maxRunningRequests = configuration.getIntValue("crashprotection.requests");

    // Parse the QUEUE config entry.
    String strategy = this.configuration
        .getStringValue("crashprotection.requests.survival_strategy");
    // For example, "QUEUE_NOTIFY" gives strategy "QUEUE" with email notification on. A plain
    // "NOTIFY" also turns notification on.
    this.strategy = strategy.split("_")[0];

    if ((strategy.split("_").length == 2) && (strategy.split("_")[1].equalsIgnoreCase("notify"))) {
      this.withEmailNotification = true;
    } else {
      this.withEmailNotification = false;
    }

    // Parse the strategy to select appropriate short values
    if (this.strategy.equals("QUEUE")) {
      strategyShort = QUEUE;
    } else if (this.strategy.equals("ABORT")) {
      strategyShort = REJECT;
    } else if (this.strategy.equals("NOTIFY")) {
      strategyShort = NOTIFY;
      this.withEmailNotification = true;
    }

    try {
      // If loading fails, the exception list is left unassigned.
      this.exceptionList = FRSListSelectionAction.loadProtectionExceptions(configuration);
    } catch (GuardSegmentConfigurationException e) {
      e.printStackTrace();
    }

    setUntrackedSkipStatus();

    this.logger = new FRProtectionLogger(ifls,
        configuration.getLongValue("server.start.time"),
        FRProtectionLogger.EFRGuardRuleSource.MEMORY_PROT, maxRunningRequests,
        new FRProtectionLogger.IActualValueComputer() {
          @Override
          public long getActualValue(BaseTransaction txn) {
            return getNumberRunningWebRequests();
          }
        }, configuration);
  }

  private void setupRegistration() {
    // Register the criterion
    criterionReg =
        context.registerService(IFRRequestQueue.IFRQueueExitCriterion.class.getName(), this, null);

    // Register the gate
    gateReg = context.registerService(ITransactionGate.class.getName(), this, null);

  }

  public void setNewMaxRunningRequests(int max) {
    log.log(LogService.LOG_DEBUG,
        "Change in Max Running Requests:  " + maxRunningRequests + " -> " + max);
    this.maxRunningRequests = max;
    // Keeps the protection log threshold in step with the gate threshold.
    logger.setThreshold(max);
  }

  public void shutdown() {
    if (commonQueue != null) {
      // Flushes the shared queue before the gate and criterion are unregistered.
      commonQueue.flush();
    }
    if (gateReg != null) {
      gateReg.unregister();
    }
    if (criterionReg != null) {
      criterionReg.unregister();
    }
  }

  public String getName() {
    return NAME;
  }

  public EFRTransactionGateStatus updateState() {
    int nRunningRequests = getNumberRunningWebRequests();
    // Dropping below the threshold releases at once and clears the hold timer.
    if (nRunningRequests < maxRunningRequests) {
      status = EFRTransactionGateStatus.RELEASE;
      if (dtsConditionStarted != NO_CONDITION) {
        dtsConditionStarted = NO_CONDITION;
      }
    } else {
      // With a hold time, the first over-threshold call only records the start. The strategy
      // applies once the condition has lasted that long, so with 30000 ms a call 30 s after the
      // start switches status. Until then status keeps its previous value.
      if (conditionHoldTime == 0) {
        setStatus();
      } else {
        if (dtsConditionStarted == NO_CONDITION) {
          dtsConditionStarted = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - dtsConditionStarted >= conditionHoldTime) {
          setStatus();
        }
      }
    }
    return status;
  }

  private void setStatus() {
    if (strategyShort == QUEUE) {
      status = EFRTransactionGateStatus.QUEUE;
    } else if (strategyShort == REJECT) {
      status = EFRTransactionGateStatus.REJECT;
    } else if (strategyShort == NOTIFY) {
      status = EFRTransactionGateStatus.RELEASE_NOTIFY;
    }
  }

  /*
   * Query the transit for RUNNING transactions.
   */
  private int getNumberRunningWebRequests() {
    // Held so the query and in-flight count are read together with the increments and decrements.
    // Otherwise a transaction leaving NASCENT could be counted twice or not at all.
    synchronized (inFlightSynchro) {
      List<BaseTransaction> query = transit.query("WebRequest", (short) 5);
      int total = inFlightTransactions;
      for (BaseTransaction txn : query) {
        ETransactionStatus txnStatus = txn.getStatus();
        // NASCENT transactions are left out here because they are covered by inFlightTransactions.
        if ((txnStatus != ETransactionStatus.NASCENT) && !txnStatus.isFinished()) {
          // If we're not skipping untracked requests
          if (!skipUntrackedRequests) {
            // We need to make sure we add it even if inhibited, since this is the case by default
            total++;
          }
          // If skipping untracked requests, we check whether or not it's inhibited.
          else if (!txn._getInhibitExtendedMetrics()) {
            total++;
          }
        }
      }
      return total;
    }

  }

  /**
   * Static, so the decision and the counter increment happen atomically across all quantity gates.
   * A second request cannot see the same count before the first is counted.
   */
  private static ReentrantLock starterLock = new ReentrantLock();
  private GuardRule notificationRule;
  FRRequestDumpAction dumper;

  @Override
  public final void test(final BaseTransaction transaction)
      throws GateRejectionException, GateTimeoutException {
    if (!transaction.getFlavor().equals("WebRequest")) {
      // this is not a main transaction, therefore our quantity checks are of
      // no consequence.
      return;
    }

    if (!FusionGateHelper.isProtected(transaction, exceptionList, configuration)) {
      return;
    }

    // Registered before any decision, so the in-flight decrement happens for every protected web
    // request.
    transaction.addLifecycleListener(this);
    try {
      try {
        starterLock.lockInterruptibly();
      } catch (InterruptedException e1) {

        // On interrupt the request passes untouched. It is counted as in flight like a released
        // request, since the listener decrements on leaving NASCENT either way.
        incrementInFlightCounter(transaction, "INTERRUPTED");
        if (starterLock.isHeldByCurrentThread()) {
          starterLock.unlock();
        }
        return; // do nothing, leave the request alone.
      }

      status = updateState();

      EFRTransactionGateStatus effectiveStatus = status;
      // If we're using the queue strategy, let's make sure we aren't going to sneak a request ahead of the queued ones
      if (strategyShort == QUEUE) {
        // While anything is queued, new requests join the queue even below the threshold, so they
        // cannot overtake requests already waiting.
        if (commonQueue.hasEntries()) {
          effectiveStatus = EFRTransactionGateStatus.QUEUE;
        }
      }
      switch (effectiveStatus) {
        case RELEASE_NOTIFY:
          // Counted before the lock is released so the next request sees it. Notification and
          // logging run after unlocking to keep the critical section short.
          incrementInFlightCounter(transaction, "RELEASE-NOTIFY");
          if (starterLock.isHeldByCurrentThread()) {
            starterLock.unlock();
          }
          transaction.setPropertyUnsafe("/_Guard/Status",
              ETransactionGuardStatus.GD_ACCEPTED_NOTIFY);
          logger.logRequestProtection(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, transaction);
          doNotification(transaction, null);
          return;
        case RELEASE:
          incrementInFlightCounter(transaction, "RELEASE");
          if (starterLock.isHeldByCurrentThread()) {
            starterLock.unlock();
          }
          return;
        case REJECT:
          bumpMetric("Rejection", transaction, metro, METRIC_BASE_NAME);
          final GateRejectionException grEx;

          // Counted as in flight like a released request, since the listener decrements on leaving
          // NASCENT either way.
          incrementInFlightCounter(transaction, "REJECT");
          if (starterLock.isHeldByCurrentThread()) {
            starterLock.unlock();
          }
          grEx = generateGateRejectionException(transaction,
              String.valueOf(getNumberRunningWebRequests()), String.valueOf(maxRunningRequests), "requests");
          transaction.setPropertyUnsafe("/_Guard/Status",
              ETransactionGuardStatus.GD_REJECTED_BOUNCED);
          doNotification(transaction, grEx);
          logger.logRequestProtection(ETransactionGuardStatus.GD_REJECTED_BOUNCED, transaction);
          throw grEx;
        case QUEUE:
          logger.logRequestProtection(ETransactionGuardStatus.GD_ENQUEUED, transaction);
          // Returns true once the request has been dequeued and false on timeout. The lock is held
          // until the request is actually in the queue.
          if (commonQueue.enqueue(transaction, new IFRRequestQueue.IQueueStateListener() {
            @Override
            public void hasEnqueued(BaseTransaction txn) {
              // Releasing here lets other requests reach the gate while this one waits in the
              // queue.
              if (starterLock.isHeldByCurrentThread()) {
                starterLock.unlock();
              }
              doNotification(transaction, null);
              FRGuardUtils.requestLog(txn);
            }

            @Override
            public void willDequeue(BaseTransaction txn) {
              // Counted before the dequeued request starts, so canExit for the next queued request
              // sees it.
              incrementInFlightCounter(txn, "QUEUE");
            }
          })) {
            // A dequeued request carries no guard status.
            transaction.setPropertyUnsafe("/_Guard/Status", null);
          } else {
            final GateTimeoutException ggEx =
                generateGateTimeoutException(transaction,
                    String.valueOf(getNumberRunningWebRequests()), String.valueOf(maxRunningRequests), "requests");
            transaction.setPropertyUnsafe("/_Guard/Status",
                ETransactionGuardStatus.GD_REJECTED_QUEUED);

            bumpMetric("QueueTimeout", transaction, metro, METRIC_BASE_NAME);
            doNotification(transaction, ggEx);
            logger.logRequestProtection(ETransactionGuardStatus.GD_REJECTED_QUEUED, transaction);
            throw ggEx;
          }
          return;
      }
    } finally {
      // In case of unknown errors, we need to release the lock. for RELEASE and QUEUE cases
      // it is released early. For REJECT it is released early, then the notification
      // and exception stuff are generated.
      if (starterLock.isHeldByCurrentThread()) {
        starterLock.unlock();
      }
    }
  }

  /*
   * Handles incrementing the in flight transaction consequent to the gate release.
   */
  private void incrementInFlightCounter(BaseTransaction transaction, String disposition) {
    synchronized (inFlightSynchro) {
      inFlightTransactions++;
    }
  }

  /*
   * Set up some values for the notification mail rule.
   */
  private void setupNotification() {
    this.hostname = configuration.getStringValue("email.instance.url");

    replacements.put("hostname", hostname);
    replacements.put("instance", configuration.getStringValue("name"));
    replacements.put("url", FRGuardUtils.generateURL(configuration));
  }

  private void setupNotificationRule()
      throws GuardSegmentConfigurationException, GuardSegmentUnknownException {

    this.notificationRule = GuardRule.create("FusionReactor Protection - Request Quantity Protection",
        "Threshold: " + maxRunningRequests + ", Strategy: " + strategy);
    RuleSegmentHelper rsh = new RuleSegmentHelper(notificationRule);

    String subjectRQ =
        "[Request Quantity Protection] FusionReactor Protection Alert [" + hostname + "]";

    dumper = new FRRequestDumpAction(configuration);
    dumper.configure(transit, configuration.getBooleanValue("fr-guard.jdbc.enable"),
        configuration.getIntValue("fr-guard.jdbc.length"));
    atp = new IFRAlertTextProvider() {
      @Override
      public String getAlertText(RuleExecutionContext context, BaseTransaction txn) {
        long actual = getNumberRunningWebRequests();
        // Converts back to seconds for the text, so 30000 reads "after 30s".
        String triggerText =
            conditionHoldTime == 0 ? "immediately" : "after " + conditionHoldTime / 1000 + "s";
        return "Protection - Running Request Quantity Alert: Actual value: " + actual
            + " requests, threshold value: " + maxRunningRequests + " requests (protection triggered "
            + triggerText + ").";
      }

      @Override
      public String getAlertValue(RuleExecutionContext context, BaseTransaction txn) {
        return String.valueOf(getNumberRunningWebRequests());
      }

      @Override
      public String getAlertThreshold(RuleExecutionContext context, BaseTransaction txn) {
        return String.valueOf(maxRunningRequests);
      }
    };

    NotificationPayloadPopulator sharedPopulator =
        FRGuardComponent.createSharedNotificationPayloadPopulator(atp);

    // only add the mail action if enabled
    if (mailSettings.isValid() && withEmailNotification) {
      notificationRule.add(rsh.action("TransactionListMailAction", new Object[] {
          "subject=" + subjectRQ, "html=false", "text=" + textOfMessage,
          "to=" + this.mailSettings.getToList(), "from=" + this.mailSettings.getFrom(),
          "server=" + this.mailSettings.getServer(),
          "replacements=" + FRGuardComponent.toColonDelimited(replacements),
          FRGuardComponent.createEmailInhibitor(configuration, withEmailNotification),
          sharedPopulator, "isUsingFR=" + this.mailSettings.isUsingFR()}));
    } else {
      log.log(LogService.LOG_DEBUG,
          "Configuration service values To, From and/or Server were null, or notification is not enabled.");
    }

    if (TransactionListJsonLoggerAction.LOGGER_ENABLED && configuration
        .getBooleanValue("crashprotection.logger.json.active")) {
      notificationRule.add(new TransactionListJsonLoggerAction((String) replacements.get("instance"),
          sharedPopulator, configuration, transit, ProtectionType.QUANTITY, traceAPI));
    }
  }

  private void doNotification(BaseTransaction transaction, TransitException ex) {
    // The rule is null when its setup failed in the constructor.
    if ((notificationRule == null) || (notificationRule.notificationInhibited())) {
      return;
    }
    // The payload is shared by the rule, so the lock keeps one notification's transaction list
    // from being overwritten by another.
    if (notificationLock.tryLock()) {
      try {
        List<BaseTransaction> transactionList = new ArrayList<BaseTransaction>();
        transactionList.add(transaction);
        notificationRule.getRuleExecutionContext().getPayload().put("TransactionList",
            transactionList);
        notificationRule.getRuleExecutionContext().getPayload().put("dumper", dumper);
        guard.runNow(notificationRule);
      } finally {
        notificationLock.unlock();
      }
    }
  }

  @Override
  public final boolean canExit(BaseTransaction transaction) {
    // Queue exit criterion. A queued request may leave only while the running count, in-flight
    // ones included, is below the threshold.
    return getNumberRunningWebRequests() < maxRunningRequests;
  }

  private GateTimeoutException generateGateTimeoutException(BaseTransaction transaction,
      String actualValue, String thresholdValue, String method) {

    GateTimeoutException gte = new GateTimeoutException(this,
        "Transaction timed out in the queue by " + getName(), transaction, actualValue,
        thresholdValue, method);

    Map<String, Object> payload = generatePayload();

    gte.setPayload(payload);

    return gte;
  }

  private GateRejectionException generateGateRejectionException(final BaseTransaction transaction,
      String actualValue, String thresholdValue, String method) {

    GateRejectionException gre = new GateRejectionException(this,
        "Transaction rejected by " + getName(), transaction, actualValue, thresholdValue, method);

    Map<String, Object> payload = generatePayload();

    // Marks the rejection as soft for the NOTIFY strategy.
    if (strategy.equalsIgnoreCase("NOTIFY")) {
      payload.put("SOFT_REJECT", true);
    }

    gre.setPayload(payload);

    return gre;
  }

  /*
   * Get the common payload parameters for use in GRE and GTE
   */
  private Map<String, Object> generatePayload() {
    Map<String, Object> payload = new HashMap<String, Object>();

    payload.put("ABORT_STRATEGY",
        configuration.getStringValue("crashprotection.abort_strategy"));
    payload.put("ABORT_DATA", configuration.getStringValue("crashprotection.abort_data"));
    payload.put("ABORT_REDIRECT_WITH_PARAMS",
        configuration.getStringValue("crashprotection.redirect_with_params"));

    return payload;
  }

  public boolean lifecycleStateWillChange(BaseTransaction t, ETransactionStatus oldStatus,
      ETransactionStatus newStatus) {
    // Only the move out of NASCENT is counted, matching the increment made when the gate let the
    // transaction through.
    if (oldStatus == ETransactionStatus.NASCENT) {
      synchronized (inFlightSynchro) {
        inFlightTransactions--;
      }
      return true;
    } else {
      return false;
    }
  }

  public void setUntrackedSkipStatus() {
    this.skipUntrackedRequests =
        this.configuration.getBooleanValue("guard.qp.untracked");
  }

}
