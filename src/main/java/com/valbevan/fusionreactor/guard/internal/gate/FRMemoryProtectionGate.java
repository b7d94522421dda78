/*
 * Decides, for each protected web request, whether to let it through, reject it, or hold it in a
 * request queue while free heap memory is below a configured percentage. A guard rule samples used
 * heap through a Metro series sampler and hands the value to the inner updater segment, which sets
 * the shared low-memory condition once memory has stayed low for the hold time and clears it as
 * soon as memory recovers. When the hold time is zero, test() also sets the condition from each
 * transaction's own heap snapshot. test() reads that synchronized condition and applies the
 * strategy parsed from configuration. Alerts go through a separate notification rule, serialized
 * by a lock shared by every instance.
 */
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
 * Registered as a transaction gate; with the QUEUE strategy it is also registered as the queue's
 * exit criterion, so queued requests leave once the condition clears.
 */
public class FRMemoryProtectionGate extends FRAbstractGate
      implements ITransactionGate, IFRRequestQueue.IFRQueueExitCriterion {
   /**
    * Static, so one notification run at a time across all gate instances; doNotification uses
    * tryLock, so concurrent callers skip their alert instead of waiting.
    */
   private static final ReentrantLock notificationLock = new ReentrantLock();
   private IFRRequestQueue requestQueue;
   private BundleContext bundleContext;
   private IMetro metro;
   private LogService log;
   private ServiceRegistration gateReg;
   private ServiceRegistration criterionReg;
   private IConfiguration configuration;
   private IncludeExcludeList exceptionList;
   private boolean withEmailNotification;
   /**
    * Stays RELEASE when the configured strategy is not QUEUE, ABORT or NOTIFY, which makes test()
    * return without acting even when memory is low.
    */
   private EFRTransactionGateStatus status = EFRTransactionGateStatus.RELEASE;

   private static final String METRIC_BASE_NAME =
         "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection";
   private final static String NAME = "FusionReactor Memory Protection";
   /**
    * Shared between request threads in test() and the guard rule's updater segment; only read or
    * written through the synchronized accessors.
    */
   private boolean condition = false;
   private int currentConditionValue = 0;
   private int minFreeMemory = 0; //Percentage
   /**
    * Maximum used-memory percentage, derived as 100 minus minFreeMemory; for example, a 10% free
    * limit gives 90, which is reported as the alert threshold.
    */
   private int threshold = 0; //Percentage
   private GuardRule notificationRule;
   private MailSettingsHelper mailSettings;
   private String hostname;
   private IFRAlertTextProvider atp;
   private String textOfMessage;
   private Map<String, Object> replacements = new HashMap<>();
   private ITransit transit;
   private IGuard guard;
   private GuardRule gateUpdater;
   /**
    * Held in milliseconds; the constructor multiplies the configured seconds by 1000. Zero
    * switches test() to per-transaction condition checks.
    */
   private int conditionHoldTime;
   private FRProtectionLogger logger;
   private long notificationReportInterval =
         5 * 1000; //5s
   /**
    * Starting at -1 makes the first interval check pass, so the first sustained low-memory event
    * is always logged.
    */
   private long notificationLastReported = -1;
   private IFusionLoggerService ifls;
   private InternalTraceAPI traceAPI;
   /**
    * Integer.MAX_VALUE until the updater segment has read its first sample, so a log taken earlier
    * reports that value.
    */
   private int lastReadFreeMemPct = Integer.MAX_VALUE;
   FRRequestDumpAction dumper;

   /**
    * setup() runs last because it reads the fields assigned here, builds both rules and then
    * registers this gate as an OSGi service.
    */
   public FRMemoryProtectionGate(final IFRRequestQueue requestQueue,
                                 BundleContext bundleContext,
                                 IMetro metro,
                                 IConfiguration configuration,
                                 LogService log,
                                 int minFreeMemoryPct,
                                 int conditionHoldTime,
                                 ITransit transit,
                                 IGuard guard,
                                 String notificationMailText,
                                 IFusionLoggerService ifls,
                                 InternalTraceAPI traceAPI,
                                 MailSettingsHelper mailSettings){
      this.requestQueue = requestQueue;
      this.bundleContext = bundleContext;
      this.metro = metro;
      this.log = log;
      this.configuration = configuration;

      this.minFreeMemory = minFreeMemoryPct;
      this.threshold = 100 - minFreeMemory;
      this.textOfMessage = notificationMailText;
      this.ifls = ifls;
      this.traceAPI = traceAPI;
      this.conditionHoldTime = conditionHoldTime * 1000;
      this.transit = transit;
      this.guard = guard;
      this.mailSettings = mailSettings;

      setup();
   }

   /**
    * Returning false lets the gate chain continue testing a transaction after this gate has passed
    * it.
    */
   public boolean skipFurtherGates() {
      return false;
   }

   /**
    * The order matters: status and withEmailNotification are derived first because both rule
    * builders use them; setupNotification fills hostname and replacements before
    * setupNotificationRule uses them in the subject and mail action; the services are registered
    * only once everything is built.
    */
   private void setup(){
      String configElement = configuration.getStringValue("crashprotection.freemem.survival_strategy");

      // For example, "QUEUE_NOTIFY" yields strategy QUEUE with e-mail enabled, while "ABORT"
      // yields REJECT without e-mail; a NOTIFY strategy forces e-mail on regardless of a suffix.
      String strategy = configElement.split("_")[0];
      withEmailNotification = (configElement.split("_").length == 2 && configElement.split("_")[1]
            .equalsIgnoreCase("notify"));
      if(strategy.equals("QUEUE")){
         status = EFRTransactionGateStatus.QUEUE;
      }else if(strategy.equals("ABORT")){
         status = EFRTransactionGateStatus.REJECT;
      }else if(strategy.equals("NOTIFY")){
         status = EFRTransactionGateStatus.RELEASE_NOTIFY;
         withEmailNotification = true;
      }

      // A configuration error here is only printed, which leaves exceptionList unset while the
      // gate is still built and registered.
      try {
         this.exceptionList = FRSListSelectionAction.loadProtectionExceptions(configuration);
      } catch (GuardSegmentConfigurationException e) { e.printStackTrace(); }


      // A GuardException from any step stops the steps after it; for example, if
      // setupNotification's rule fails, the condition updater rule is never built.
      try{
         setupNotification();
         setupNotificationRule();
         setupGateConditionUpdaterRule();
      } catch (GuardException e) {
         e.printStackTrace();
      }



      // The logger receives its own updater segment instance so that it can ask for the latest
      // free-memory reading through getActualValue.
      logger = new FRProtectionLogger(this.ifls,
            configuration.getLongValue("server.start.time"),
            FRProtectionLogger.EFRGuardRuleSource.MEMORY_PROT,
            minFreeMemory,
            new FRMemoryGateUpdaterSegment(),
            configuration);

      gateReg = bundleContext.registerService(ITransactionGate.class.getName(),this,null);
      // Only the queue strategy needs the exit criterion, since other strategies never put a
      // transaction in the queue.
      if(status == EFRTransactionGateStatus.QUEUE){
         criterionReg = bundleContext.registerService(IFRRequestQueue.IFRQueueExitCriterion.class.getName(),this,null);
      }
   }

   /**
    * The sampler action must be added before the updater segment: it places the sampled heap value
    * in the rule payload under MetroSeriesSamplerAction__Value, which the segment then reads.
    */
   private void setupGateConditionUpdaterRule(){

      this.gateUpdater = GuardRule.create("FusionReactor Protection - Memory Protection", "Threshold: "+minFreeMemory+"%, Strategy: "+status.toString());
      RuleSegmentHelper rsh = new RuleSegmentHelper(gateUpdater);
      try {
         gateUpdater.add(rsh.action("MetroSeriesSamplerAction", "/com/valbevan/fusionreactor/apm/memory/heap/used", null));
         gateUpdater.add(new FRMemoryGateUpdaterSegment());
      } catch (GuardSegmentConfigurationException e) {
         e.printStackTrace();
      }
      // A configuration error while adding the segments is only printed, so the rule is committed
      // even if the sampler or the updater is missing.
      gateUpdater.commit();
   }





   /**
    * The queue lets a waiting transaction leave only while memory is not under the limit.
    */
   @Override public boolean canExit(BaseTransaction bt) {
      return !conditionIsSet();
   }

   private synchronized boolean conditionIsSet() {
      return this.condition;
   }

   /**
    * Both branches store the latest value so alerts show the current free percentage; only a
    * change of the flag is logged as a condition change.
    */
   public synchronized void setCondition(boolean condition, int currentConditionValue) {
      if(this.condition != condition){
         log.log(LogService.LOG_DEBUG,"FR Memory Protection: Condition change: " + this.condition +" -> "+condition+", Value: "+currentConditionValue);
         this.condition = condition;
         this.currentConditionValue = currentConditionValue;
      }else{
         log.log(LogService.LOG_DEBUG,"FR Memory Protection: Value change: "+currentConditionValue);
         this.currentConditionValue = currentConditionValue;
      }
   }

   public String getName() {
      return NAME;
   }

   /**
    * Returns normally to let the transaction pass; throws a rejection or a timeout exception to
    * stop it.
    */
   public void test(final BaseTransaction transaction) throws GateRejectionException, GateTimeoutException {

      // Only web requests are subject to memory protection; any other flavor passes straight
      // through.
      if(!transaction.getFlavor().equals("WebRequest"))
         return;

      if(!FusionGateHelper.isProtected(transaction, exceptionList, configuration))
         return;

      // With no hold time there is no delay to wait for, so each transaction refreshes the
      // condition from its own heap snapshot before the check below.
      if(conditionHoldTime == 0){
         setConditionEdge(transaction);
      }

      if(!conditionIsSet())
         return;

      EFRTransactionGateStatus effectiveStatus;
      if(this.status == EFRTransactionGateStatus.QUEUE){
         effectiveStatus = this.requestQueue.hasEntries() ? EFRTransactionGateStatus.QUEUE : this.status;
      } else {
         effectiveStatus = this.status;
      }

      GateRejectionException gre;
      GateTimeoutException gte;
      // RELEASE_NOTIFY has no break, so it falls into RELEASE and returns after marking and
      // notifying; the transaction is let through.
      switch (effectiveStatus) {
         case REJECT:
            gre = generateGateRejectionException(
                  transaction,
                  String.valueOf(this.currentConditionValue),
                  String.valueOf(this.minFreeMemory),
                  "freemem"

            );
            // The guard status property, the metric, the notification and the log are all done
            // before throwing, because nothing after the throw runs.
            bumpMetric("Rejection", transaction, this.metro, METRIC_BASE_NAME);
            transaction.setPropertyUnsafe("/_Guard/Status",ETransactionGuardStatus.GD_REJECTED_BOUNCED);

            doNotification(transaction,gre);
            this.logger.logMemoryProtection(ETransactionGuardStatus.GD_REJECTED_BOUNCED,transaction);
            throw gre;

         case RELEASE_NOTIFY:
            transaction
                  .setPropertyUnsafe(
                        "/_Guard/Status",
                        ETransactionGuardStatus.GD_ACCEPTED_NOTIFY);
            doNotification(transaction,null);
            this.logger.logMemoryProtection(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY,transaction);
         case RELEASE:
            return;
         // The enqueue outcome decides the path: a true result means the request has left the
         // queue and the method returns, while false is treated as a queue timeout.
         case QUEUE:

            this.logger.logMemoryProtection(ETransactionGuardStatus.GD_ENQUEUED,transaction);
            if(!this.requestQueue.enqueue(transaction,
               new IFRRequestQueue.IQueueStateListener() {
                  @Override public void hasEnqueued(BaseTransaction txn) {
                     FRGuardUtils.requestLog(txn);
                     // Notifies with the transaction that entered the gate, not the listener
                     // argument.
                     doNotification(transaction,null);
                  }

                  @Override public void willDequeue(BaseTransaction txn) {

                  }
               })) {
               // The timeout exception carries the same free-memory value and limit as a
               // rejection, and the same payload from generatePayload.
               gte = generateGateTimeoutException(
                     transaction,
                     String.valueOf(this.currentConditionValue),
                     String.valueOf(this.minFreeMemory),
                     "freemem"
               );
               transaction
                     .setPropertyUnsafe("/_Guard/Status",
                                        ETransactionGuardStatus.GD_REJECTED_QUEUED);
               bumpMetric("QueueTimeout", transaction, this.metro, METRIC_BASE_NAME);

               doNotification(transaction, gte);
               this.logger.logMemoryProtection(ETransactionGuardStatus.GD_REJECTED_QUEUED,transaction);
               throw gte;
            }
      }
   }

   /**
    * Worked example: a heap snapshot at 92% used gives freePct 8; with minFreeMemory 10, 8 < 10
    * sets the condition, while 90% used gives 10, which is not below 10 and clears it.
    */
   private void setConditionEdge(BaseTransaction txn) {
      int freePct = 100 - txn.getGlobalHeapStart().getUsedPercent();
      boolean newCondition = freePct < this.minFreeMemory;
      setCondition(newCondition, freePct);
   }

   /**
    * Each reference is nulled after release, so a second call does nothing.
    */
   public void shutdown() {
      if(gateUpdater != null) {
         this.guard.removeRule(gateUpdater);
         gateUpdater = null;
      }

      if(gateReg != null){
         gateReg.unregister();
         gateReg = null;
      }
      if(criterionReg != null){
         criterionReg.unregister();
         criterionReg = null;
      }
   }

   /**
    * Builds the exception that test() throws when the queue returns false, naming this gate and
    * attaching the abort settings payload.
    */
   private GateTimeoutException generateGateTimeoutException(BaseTransaction transaction,
                                                             String actualValue,
                                                             String thresholdValue,
                                                             String method) {
      GateTimeoutException gte = new GateTimeoutException(this,
                                                          "Transaction timed out in the queue by "
                                                                + getName(),
                                                          transaction,
                                                          actualValue,
                                                          thresholdValue,
                                                          method);

      Map<String, Object> payload = generatePayload();
      gte.setPayload(payload);
      return gte;
   }

   private GateRejectionException generateGateRejectionException(BaseTransaction transaction,
                                                                 String actualValue,
                                                                 String thresholdValue,
                                                                 String method) {
      GateRejectionException gre = new GateRejectionException(this,
                                                              "Transaction rejected by "
                                                                    + getName(),
                                                              transaction,
                                                              actualValue,
                                                              thresholdValue,
                                                              method);

      Map<String, Object> payload = generatePayload();
      gre.setPayload(payload);
      return gre;
   }

   /**
    * A new map is built on every call, so each exception gets its own copy of the current
    * crashprotection abort strategy, data and redirect settings.
    */
   private Map<String, Object> generatePayload() {
      Map<String, Object> payload = new HashMap<String, Object>();
      payload.put("ABORT_STRATEGY",
                  configuration.getStringValue("crashprotection.abort_strategy"));
      payload.put("ABORT_DATA",
                  configuration.getStringValue("crashprotection.abort_data"));
      payload.put("ABORT_REDIRECT_WITH_PARAMS",
                  configuration.getStringValue("crashprotection.redirect_with_params"));
      return payload;
   }
   /**
    * These replacement values are later sent to the mail action as one colon-delimited argument,
    * so they must be filled before setupNotificationRule runs.
    */
   private void setupNotification() {

      this.hostname = configuration.getStringValue("email.instance.url");
      replacements.put("hostname", hostname);
      replacements.put("instance", configuration.getStringValue("name"));
      replacements.put("url", FRGuardUtils.generateURL(configuration));

   }

   /**
    * Builds the rule that doNotification runs on demand; the mail action and the JSON logger
    * action are each added only when their settings allow, so the rule can end up with no actions.
    */
   private void setupNotificationRule() throws GuardSegmentConfigurationException, GuardSegmentUnknownException {

      this.notificationRule =
            GuardRule.create("FusionReactor Protection - Memory Protection",
                             "Threshold: " + this.minFreeMemory
                                   + ", Strategy: "
                                   + this.status);
      RuleSegmentHelper rsh = new RuleSegmentHelper(notificationRule);
      final String subject = "[Memory Protection] FusionReactor Protection Alert [" + hostname + "]";

      dumper = new FRRequestDumpAction(this.configuration);

      dumper.configure(this.transit,configuration.getBooleanValue("fr-guard.jdbc.enable"),configuration.getIntValue("fr-guard.jdbc.length"));
      // The provider reads the live fields each time it is called, so alerts show the most recent
      // free-memory reading and not a value from when the provider was built.
      this.atp = new IFRAlertTextProvider() {
         @Override public String getAlertText(RuleExecutionContext context, BaseTransaction txn) {
            long actual = currentConditionValue;
            long configured = minFreeMemory;

            // Example: free 8%, limit 10%, hold time 30000 ms gives "Free memory: 8%, used memory:
            // 92%, threshold value: 90% used (protection triggered after 30s)."
            String triggerText = conditionHoldTime==0 ? "immediately" : "after "+(conditionHoldTime/1000)+ "s";
            return "Protection - Memory Alert: Free memory: "+actual+"%, used memory: "+(100-actual)+"%, threshold value: "+(100-configured)+"% used (protection triggered "+triggerText+").";
         }

         // Reports used memory, not free memory, so that it matches the used-percentage threshold
         // below; for instance, 8% free is reported as 92.
         @Override public String getAlertValue(RuleExecutionContext context, BaseTransaction txn) {
            return String.valueOf(100-currentConditionValue);
         }

         @Override public String getAlertThreshold(RuleExecutionContext context, BaseTransaction txn) {
            return String.valueOf(threshold);
         }
      };

      // The same populator is handed to both the mail action and the JSON logger, so both receive
      // identical alert text, value and threshold.
      NotificationPayloadPopulator sharedPopulator = FRGuardComponent.createSharedNotificationPayloadPopulator(atp);

      // Mail is only attached when the mail settings are valid and the strategy asked for e-mail;
      // otherwise just a debug line is logged.
      if (this.mailSettings.isValid() && withEmailNotification) {
         notificationRule.add(rsh.action("TransactionListMailAction","subject="+subject,
               "html=false",
               "text="+this.textOfMessage,
               "to="+mailSettings.getToList(),
               "from="+mailSettings.getFrom(),
               "server="+mailSettings.getServer(),
               "replacements="+FRGuardComponent.toColonDelimited(replacements),
               FRGuardComponent.createEmailInhibitor(configuration, withEmailNotification),
               sharedPopulator,
               "isUsingFR=" + mailSettings.isUsingFR()
               ));
      }
      else {
         log.log(LogService.LOG_DEBUG,"Configuration service values To, From and/or Server were null, or notification is not enabled.");
      }

      if(TransactionListJsonLoggerAction.LOGGER_ENABLED && configuration.getBooleanValue("crashprotection.logger.json.active")){
         notificationRule.add(new TransactionListJsonLoggerAction((String) replacements.get("instance"), sharedPopulator, this.configuration, this.transit, ProtectionType.MEMORY, this.traceAPI));

      }
   }


   /**
    * Called from request threads for rejections, notified releases, enqueues and queue timeouts;
    * ex is null for the non-failing cases.
    */
   private void doNotification(BaseTransaction transaction, TransitException ex) {
      // Returns early when the rule was never built or when the rule reports that notifications
      // are inhibited.
      if(this.notificationRule == null || this.notificationRule.notificationInhibited() )
         return;

      // The lock protects the rule's payload, which every caller shares: without it, one thread
      // could replace TransactionList while another thread's runNow still reads it.
      if(notificationLock.tryLock()) {
         try {
            List<BaseTransaction> transactionList = new ArrayList<BaseTransaction>();
            transactionList.add(transaction);
            // Replaces any earlier list, so each run reports exactly the one transaction passed
            // in.
            notificationRule.getRuleExecutionContext().getPayload().put("TransactionList", transactionList);
            notificationRule.getRuleExecutionContext().getPayload().put("dumper", dumper);
            this.guard.runNow(notificationRule);
         } finally {
            notificationLock.unlock();
         }
      }

   }

   /**
    * Runs as the last segment of the updater rule, turning each heap sample into condition
    * changes; it also supplies the protection logger with the latest free percentage.
    */
   private class FRMemoryGateUpdaterSegment implements IAction, FRProtectionLogger.IActualValueComputer {

      private static final long NO_CONDITION = -1;
      /**
       * Time in milliseconds of the first sample in the current low-memory run, or NO_CONDITION
       * when memory is not low.
       */
      private long dtsConditionStarted = NO_CONDITION; //-1: no condition
      private GuardRule rule;

      public void configure(Object... args) throws GuardSegmentConfigurationException {

      }

      /**
       * The copy keeps the running start time and refers to the same rule, so a cloned segment
       * continues the current hold-time measurement.
       */
      @Override public FRMemoryGateUpdaterSegment clone() {
         FRMemoryGateUpdaterSegment clone = new FRMemoryGateUpdaterSegment();
         clone.dtsConditionStarted = this.dtsConditionStarted;
         clone.rule = rule;
         return clone;
      }

      @Override public RuleExecutionContext getRuleExecutionContext() {
         return this.rule.getRuleExecutionContext();
      }

      public void setRule(GuardRule rule){
         this.rule = rule;
      }

      /**
       * Always returns true, including when no sample is present; the condition is only changed
       * when a sample exists.
       */
      @Override public boolean execute() {

         if(!getRuleExecutionContext().getPayload().containsKey("MetroSeriesSamplerAction__Value")) {
            log.log(LogService.LOG_DEBUG,"The rule context does not contain the Metro-sampler value for the current memory.");
            return true;
         }

         int freePct = getFreeMemoryPercent();

         // Every low sample asks for a periodic GC, whether or not the condition is already set.
         if(freePct < minFreeMemory){
            /* Below the margin */
            FRGuardUtils.doPeriodicGc(configuration);

            // The first low sample only starts the timer, so even with a zero hold time the
            // updater sets the condition on the second consecutive low sample.
            if(this.dtsConditionStarted == NO_CONDITION){
               /* This is the first measurement that is below the limit, I.e. the condition has started */

               log.log(LogService.LOG_DEBUG,"FRMemoryGateUpdaterSegment: Margin condition started.");
               this.dtsConditionStarted = System.currentTimeMillis();
            }else{
               // Example with a 30 s hold: low samples at 0 s and 10 s leave the condition unset;
               // a low sample at 30 s or later sets it. One sample at or above the limit in
               // between restarts the timer.
               long dtsHoldTime = System.currentTimeMillis() - this.dtsConditionStarted;
               if(dtsHoldTime >= conditionHoldTime){
                  //The level has been below the margin for long enough
                  log.log(LogService.LOG_DEBUG,"FRMemoryGateUpdaterSegment: Margin condition level time exceded - setting condition.");
                  setCondition(true, freePct);

                  //Notify
                  if((System.currentTimeMillis() - notificationLastReported) >= notificationReportInterval){
                     logger.logMemoryProtection(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, null);
                     notificationLastReported = System.currentTimeMillis();
                  }
               }
            }
         }else{
            /* Not below the margin */
            if(this.dtsConditionStarted != NO_CONDITION || conditionIsSet()) {
               /* The condition was set, needs to be cleared */
               log.log(LogService.LOG_DEBUG, "FRMemoryGateUpdaterSegment: Margin condition ended.");
               this.dtsConditionStarted = NO_CONDITION;
               setCondition(false, freePct);
            }
         }

         return true;
      }

      /**
       * Caches its result in lastReadFreeMemPct so the protection logger sees the value from the
       * latest sample.
       */
      private int getFreeMemoryPercent(){

         float currentValueMb = ((Number)getRuleExecutionContext().getPayload().get("MetroSeriesSamplerAction__Value")).floatValue();

         // The max heap is divided as whole numbers before the float conversion, so it is in whole
         // megabytes.
         float max = Runtime.getRuntime().maxMemory()/1024/1024;

         // The cast truncates; for example, 900 MB used of a 1024 MB max gives 87.89%, stored as
         // 87 used, so 13 free, which slightly favours free memory.
         int usedPct = ((int) (currentValueMb/max*100f));

         int freePct = 100 - usedPct;

         lastReadFreeMemPct = freePct;
         return freePct;
      }

      /**
       * Ignores the transaction and returns the last sampled free percentage, or Integer.MAX_VALUE
       * before the first sample.
       */
      @Override public long getActualValue(BaseTransaction txn) {
         return lastReadFreeMemPct;
      }
   }
}
