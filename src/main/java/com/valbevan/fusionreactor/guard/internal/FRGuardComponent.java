/*
 * Builds and tears down request protections in an OSGi component: a guard rule that aborts or
 * reports web requests that run too long, and gates for memory, CPU and request quantity. Each
 * protection is built only when its configuration property is non-empty. Activation loads the
 * alert mail template, creates the metric series and registers the component for config change
 * events; it then either runs setup or removes protections, depending on the license. License
 * callbacks and config events later rebuild or remove the protections by pairing removeProtections
 * with setup. The timeout rule is a chain of segments appended in order, and early segments place
 * a dumper into the rule payload for later segments to read. A manual kill first tries the request
 * queue, then a soft kill, then a one-off abort rule.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.RuleSegmentHelper;
import com.valbevan.apm.guard.api.ex.GuardException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;
import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.guard.internal.gate.FRCPUProtectionGate;
import com.valbevan.fusionreactor.guard.internal.gate.FRMemoryProtectionGate;
import com.valbevan.fusionreactor.guard.internal.gate.FRRequestQuantityGate;
import com.valbevan.fusionreactor.guard.internal.gate.FRTimeoutProtectionStatusSetterGate;
import com.valbevan.fusionreactor.guard.internal.gate.ProtectionType;
import com.valbevan.fusionreactor.guard.internal.gate.TransactionListJsonLoggerAction;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalTraceAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * The FusionReactor Guard component is the central component for the OSGi Service 
 * which implements the FusionReactor Crash Protection system.  Most of the work is
 * delegated to sub-components, which this class holds and manages a handle to. 
 */
@Component(immediate=true, policy = ConfigurationPolicy.IGNORE)
@Service({IFusionReactorGuard.class,
	IFrameworkLicenseCallback.class})
public class FRGuardComponent implements EventHandler, IFusionReactorGuard, IFrameworkLicenseCallback {
	
	// Flavor matched by the timeout rule's TransactionFilter, so only transactions with this
	// flavor are checked for overrun.
	public static final String FUSION_REQUEST_FLAVOR = "WebRequest";

	// Its isLicensed result decides, at activation and on each license callback, whether
	// protections are built or removed.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService odl;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected IGuard guard;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected LogService log;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration config;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected IFRRequestQueue requestQueue;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected IMetroService metro;
	// The target filter binds only the factory registered with provider=metro; the next reference
	// takes the one with provider=transit.
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY, target="(provider=metro)")
	protected IGuardRuleSegmentFactory metroRSF;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY, target="(provider=transit)")
	protected IGuardRuleSegmentFactory transitRSF;
	@Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected IFusionLoggerService ifls;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindObfuscator", unbind = "unbindObfuscator")
	public static IObfuscator obfuscator;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindJsonSerializer", unbind = "unbindJsonSerializer")
	public static IJsonSerializer jsonSerializer;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindLogsAPI", unbind = "unbindLogsAPI")
	public static ILogAPI logsAPI;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected InternalTraceAPI traceAPI;
	protected FRProtectionLogger plog;

	// SCR calls this on activation. ctxt and textOfMessage must be set before setup, because every
	// gate takes the bundle context and the gates and the timeout mail take the template text.
	protected void activate(ComponentContext ctxt) {
		log.log(LogService.LOG_DEBUG, "FRGuardComponent Activated");
		this.ctxt = ctxt;
		// When the template is absent the URL is null, and loadFileFromUrl returns an error
		// sentence that then becomes the mail text.
		this.textOfMessage = loadFileFromUrl(ctxt.getBundleContext().getBundle().getResource("prot_tx_overrun_template.txt"));
		createMetroSeries();
		// listen for crash protection configuration changes
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// Only events on this topic reach handleEvent.
		props.put("event.topics", new String[] { "crashProtectionChangeEvent" });
		this.eventHandlerSR = ctxt.getBundleContext().registerService(EventHandler.class.getName(), this, props);
		// Stored so that licenseChanged acts only when the licensed state flips.
		this.currentState = this.odl.isLicensed();
		if (!this.currentState) {
			// Nothing has been built yet, so every field stays null and the call changes nothing.
			removeProtections();
		} else {
			setup();
		}
	}

	// The static fields are written here rather than through the instance, so a newer binding
	// replaces the value for all readers.
	public void bindObfuscator(IObfuscator obfuscator) {
		FRGuardComponent.obfuscator = obfuscator;
	}

	public void unbindObfuscator(IObfuscator obfuscator) {
		FRGuardComponent.obfuscator = null;
	}

	public void bindJsonSerializer(IJsonSerializer serializer) {
		FRGuardComponent.jsonSerializer = serializer;
	}

	public void unbindJsonSerializer(IJsonSerializer serializer) {
		FRGuardComponent.jsonSerializer = null;
	}

	public void bindLogsAPI(ILogAPI logsAPI) {
		FRGuardComponent.logsAPI = logsAPI;
	}

	public void unbindLogsAPI(ILogAPI logsAPI) {
		FRGuardComponent.logsAPI = null;
	}

	// Builds seven series, one per protection counter, and keeps none of them in a field. The
	// timeout path is the same string that the abort branch of the timeout rule later gives to the
	// MetroIncrementorAction.
	private void createMetroSeries() {
		TransactionSeries ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection", 
				"FusionReactor Request Timeout Protections - Page Aborts",
				"Crash Protection - Request Aborts",
				"This series tracks requests which have been timed out by FusionReactor.",
				"Transactions"
				);
		// Repeated after each constructor so that every series has numeric aggregation enabled.
		ts.enableNumericAggregators();
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/Rejection", 
				"Crash Protection - Memory Rejections",
				"Request Quantity Protection - Page Aborts",
				"This series tracks requests which have been rejected by the Request Quantity Protection.",
				"Transactions"
				);
		ts.enableNumericAggregators();
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/QueueTimeout", 
				"Crash Protection - Memory Query Timeouts",
				"Request Quantity Protection - Queue Timeouts",
				"This series tracks requests were enqueued by Request Quantity Protection, but timed out out before running.",
				"Transactions"
				);
		ts.enableNumericAggregators();
		
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/Rejection", 
				"Crash Protection - Request Rejections",
				"Memory Protection - Page Aborts",
				"This series tracks requests which have been rejected by the Memory Protection.",
				"Transactions"
				);
		ts.enableNumericAggregators();
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", 
				"Crash Protection - Request Queue Timeouts",
				"Memory Protection - Queue Timeouts",
				"This series tracks requests were enqueued by Memory Protection, but timed out out before running.",
				"Transactions"
				);
		ts.enableNumericAggregators();
		
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection", 
				"Crash Protection - Request Rejections",
				"CPU Protection - Page Aborts",
				"This series tracks requests which have been rejected by the CPU Protection.",
				"Transactions"
				);
		ts.enableNumericAggregators();
		ts = new TransactionSeries(
				"/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/QueueTimeout", 
				"Crash Protection - Request Queue Timeouts",
				"CPU Protection - Queue Timeouts",
				"This series tracks requests were enqueued by CPU Protection, but timed out out before running.",
				"Transactions"
				);
		ts.enableNumericAggregators();
	}
	
	// Order matters: setupCommon fills mailSettings, hostname and replacements, which the timeout
	// rule and the memory and quantity gates read. Each later step returns early when its property
	// is empty, so any mix of protections can be active.
	private void setup() {
		setupCommon();
		setupTimeoutProtectionRule();
		setupMemoryProtection();
		setupCPUProtection();
		setupRequestQuantityProtectionGate();
	}
	
	// Rebuilt by setupCommon on each setup, so changed mail settings apply after the next rebuild.
	private MailSettingsHelper mailSettings;
	
	private void setupCommon() {
		// mail settings
		mailSettings = new MailSettingsHelper(config);
		// hostname and other replacements
		hostname = config.getStringValue("email.instance.url");
		replacements.put("hostname", hostname);
		replacements.put("instance", config.getStringValue("name"));
		// These keys become the mail replacements string through toColonDelimited; instance is
		// also passed to the JSON logger action.
		replacements.put("url", FRGuardUtils.generateURL(config));
	}
	
	// Returns an inhibitor with period -1 unless notification is requested and
	// crashprotection.email.active is true. In that case the delay in minutes is converted to
	// milliseconds; for example, a delay of 5 gives 5 * 1000 * 60 = 300000. Every inhibitor is
	// given MailAction.SHARED_LAST_SEND_RECORDING.
	public static TimePeriodExecutionInhibitor createEmailInhibitor(IConfiguration config, boolean withNotification) {
		int inhibitPeriod = -1;
		if (withNotification) {
			if (config.getBooleanValue("crashprotection.email.active")) {
				// this rule has the notification action assigned.
				inhibitPeriod = config.getIntValue("crashprotection.email.delay") * 1000 * 60;
			}
		}
		return new TimePeriodExecutionInhibitor(inhibitPeriod, MailAction.SHARED_LAST_SEND_RECORDING);
	}
	
	// The CPU gate's mail goes through the preprocessor, inhibited for the same period as
	// createEmailInhibitor gives.
	public static FRMailActionPreprocessor setupMailActionPreprocessor(IFRAlertTextProvider provider, IConfiguration config, boolean withNotification) {
		// The inhibitor is built only to read its period, so the preprocessor gets -1 when
		// notification is off.
		return new FRMailActionPreprocessor(createEmailInhibitor(config, withNotification).getPeriod(), provider);
	}
	
	public static NotificationPayloadPopulator createSharedNotificationPayloadPopulator(IFRAlertTextProvider provider) {
		// The timeout rule passes one populator to both its mail action and its JSON logger, so
		// both take alert text from the same provider.
		return new NotificationPayloadPopulator(provider);
	}
	
	// Tears down the protections, then unregisters the handler that activate registered.
	protected void deactivate(ComponentContext ctxt) {
		removeProtections();
		eventHandlerSR.unregister();
		log.log(LogService.LOG_DEBUG, "FRGuardComponent Deactivated");
	}
	
	// Each block shuts down or removes one protection and nulls its field, so the method can run
	// repeatedly and on a partly built set. setup depends on it having run first, because setup
	// overwrites these fields without shutting down what they held.
	private void removeProtections() {
		if (timeoutProtection != null) {
			guard.removeRule(timeoutProtection);
			timeoutProtection = null;
		}
		if (tpGate != null) {
			tpGate.shutdown();
			tpGate = null;
		}
		if (rqGate != null) {
			rqGate.shutdown();
			rqGate = null;
		}
		if (mpGate != null) {
			mpGate.shutdown();
			mpGate = null;
		}
		if (cpGate != null) {
			cpGate.shutdown();
			cpGate = null;
		}
	}

	// A null field means that protection is inactive; only removeProtections and the setup methods
	// write these fields.
	private GuardRule timeoutProtection;
	private FRCPUProtectionGate cpGate;
	private FRRequestQuantityGate rqGate;
	private FRMemoryProtectionGate mpGate;
	private FRTimeoutProtectionStatusSetterGate tpGate;
	
	public static final String TXN_PROPERTY__TIME_OF_DEATH = "/_FR/TOD";
	public static final String TXN_PROPERTY__IMMUNE = "/_FR/IMMUNE";
	private void setupTimeoutProtectionRule() {
		///////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////
		// Timeout Protection setup 
		///////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////
		long alertDuration;
		// The string check comes first so that an empty value counts as unset. A value of 60 gives
		// 60000 ms, while a configured -1 also yields -1000 and is treated as unset.
		if (!config.getStringValue("crashprotection.request_timeout", "").equals("")) {
			alertDuration = config.getLongValue("crashprotection.request_timeout", -1L) * 1000L;
		} else {
			alertDuration = -1000L; 
		}
		// -1000 is the not-configured marker from either branch.
		if (alertDuration == -1000L) {
			log.log(LogService.LOG_DEBUG, "Protection -> Timeout Protection not configured.");
			return;
		} 

		String strategyValue = config.getStringValue("crashprotection.request_timeout.survival_strategy");
		// the value may be something like STOPSR_notify (strategy and 'notify' email action).
		String strategy = strategyValue.split("_")[0];
		boolean withNotify = false;
		// A bare NOTIFY, or a value whose second underscore part is notify in any case, sets
		// withNotify. Otherwise createEmailInhibitor later gets false and yields period -1.
		if (strategyValue.equalsIgnoreCase("NOTIFY")) {
			// just notification is enabled (strategy is Notify).
			withNotify = true;
		} else if (strategyValue.split("_").length > 1) {
			// i.e. STOPSR_notify:		both a strategy (STOPSR) and the notify email action
			if (strategyValue.split("_")[1].equalsIgnoreCase("notify")) {
				withNotify = true;
			}
		}

		// create a rule with the .create method, so that it is listed in the FR Status
		this.timeoutProtection = GuardRule.create("FusionReactor Protection - Timeout Protection", "Threshold: " + alertDuration + "ms, Strategy: " + strategy);
		// rsh builds segments tied to this rule; each is appended with add in the order shown
		// below.
		RuleSegmentHelper rsh = new RuleSegmentHelper(timeoutProtection);
		String subject = "[Timeout Protection] FusionReactor Protection Alert [" + hostname + "]";

		
		// alertDuration is captured here, which requires it to be assigned exactly once on each
		// path above; any further assignment would stop this class compiling.
		NotificationPayloadPopulator sharedPayloadPopulator = createSharedNotificationPayloadPopulator(new IFRAlertTextProvider() {
			@Override
			public String getAlertText(RuleExecutionContext context, BaseTransaction txn) {
				long actual = txn.getDuration();
				return "Protection - Running Request Run Time Alert: Actual value at detection: " + actual + "ms, threshold value: " + getAlertThreshold(context, txn) + "ms.";
			}
			
			@Override
			public String getAlertValue(RuleExecutionContext context, BaseTransaction txn) {
				return String.valueOf(txn.getDuration());
			}
			
			@Override
			public String getAlertThreshold(RuleExecutionContext context, BaseTransaction txn) {
				// show the timeout period configured for the API if it is configured
				Long apiTimeout = null;
				try {
					apiTimeout = (Long) txn.getProperty("/_Guard/APITimout");
				} catch (BaseTransaction.PathException e) {
				}
				// For example, an API timeout of 30000 shows 30000; otherwise the configured
				// value, such as 60000, is shown. A PathException is swallowed, so it falls back
				// to alertDuration just as a null result does.
				long configured = (apiTimeout != null) ? apiTimeout : alertDuration;
				return String.valueOf(configured);
			}
		});
		
		try {
			// Configured here but run only by RunDumperFromRECSegment in the abort branch.
			// AddDumperToPayloadSegment is added first so that the payload holds the dumper under
			// DUMPER_KEY before that segment reads it.
			final FRRequestDumpAction dumper = new FRRequestDumpAction(config);
			dumper.configure(transit, config.getBooleanValue("fr-guard.jdbc.enable"), config.getIntValue("fr-guard.jdbc.length"));
			// add the dumper to the payload so that later segments can use it
			timeoutProtection.add(new AddDumperToPayloadSegment(dumper));
			/////////////////////////////////////////////////////////////////////////////////
			// subject
			timeoutProtection.add(rsh.subject(
				"Transaction"
			));

			// time filter
			timeoutProtection.add(rsh.time(
				"TransactionTimeFilter", 
				alertDuration
			));

			// action (flavor)
			timeoutProtection.add(rsh.action(
				"TransactionFilter",
				"flavor=" + FUSION_REQUEST_FLAVOR
			));

			// The exception-list selection is added only when enabled, configured with the TIMEOUT
			// key.
			if (config.getBooleanValue("crashprotection.exception.active")) {
				FRSListSelectionAction restrictionList = new FRSListSelectionAction();
				restrictionList.configure(config, "TIMEOUT");
				this.timeoutProtection.add(restrictionList);
			}
			
			ETransactionGuardStatus txnGuardStatus = ETransactionGuardStatus.GD_ACCEPTED_NOTIFY;  // notify only (default)
			// Tested on the full value, so ABORT_notify both aborts and notifies. Any other value
			// leaves the rule notify-only, with no dump, thread action, abort or counter
			// increment.
			if (config.getStringValue("crashprotection.request_timeout.survival_strategy").startsWith("ABORT")) {
				// run: the dumper from the REC in the CrashProtection payload
				this.timeoutProtection.add(new RunDumperFromRECSegment());
				
				// if requested, generate a thread dump.
				timeoutProtection.add(new FRThreadSpawnAction());
				
				// a soft-kill action, applied after the thread dump is generated.
				IAction softKillAction = new FRSoftKillAbortAction(this.log);
				
				// The pre-abort stage receives the threshold as millisecond text, such as 60000.
				ITransactionPreAbortStage tpas = new FRRequestPreAbortStage(""+alertDuration, config);
				timeoutProtection.add(rsh.action(
					"TransactionAbortAction",
					softKillAction,
					tpas
				));
				// Replaces the notify-only default, so the status setter below records an abort.
				txnGuardStatus = ETransactionGuardStatus.GD_TIMEDOUT_ABORTED_RULE;  //abort and notify

				// add a metro incrementer action here.
				timeoutProtection.add(rsh.action(
					"MetroIncrementorAction",
					"/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection"
				));
			}
			
			// now define what the guard status of the request should be set to.
			// first, the guard status setter for the transaction
			final FRGuardStatusSetter statusSetter = new FRGuardStatusSetter(txnGuardStatus);
			// Holds GD_ACCEPTED_NOTIFY unless the abort branch ran.
			timeoutProtection.add(statusSetter);

			// Logs each match with the transaction duration as the actual value, against
			// alertDuration as the threshold.
			final FRProtectionLogger plog = new FRProtectionLogger(this.ifls, 
					config.getLongValue("server.start.time"), 
					FRProtectionLogger.EFRGuardRuleSource.TIMEOUT_PROT, 
					alertDuration,
					new FRProtectionLogger.IActualValueComputer () {
						@Override
						public long getActualValue(BaseTransaction txn) {
							return txn.getDuration();
						}
					},
					config);
			timeoutProtection.add(plog);

			
			/////////////////////////////////////////////////////////////////////////////////
			// now the mail action
			if (!mailSettings.isValid()) {
				// Without valid mail settings the rule still commits; only the mail segment is
				// left out.
				this.log.log(LogService.LOG_DEBUG, "Configuration service values To, From and/or Server were null, or notification is not enabled.");
			} else {
				 // notification
				timeoutProtection.add(
						rsh.action(
							"TransactionListMailAction",
							"subject=" + subject,
							"html=false",
							"text=" + this.textOfMessage,
							"to=" + mailSettings.getToList(),
							"from=" + mailSettings.getFrom(),
							"server=" + mailSettings.getServer(),
							"replacements="  + toColonDelimited(replacements),
							createEmailInhibitor(config, withNotify),
							sharedPayloadPopulator,
							"isUsingFR=" + mailSettings.isUsingFR()
						)
				);
			}

			// The JSON logger needs both the class-level switch and the config flag to be on.
			if (TransactionListJsonLoggerAction.LOGGER_ENABLED && config.getBooleanValue("crashprotection.logger.json.active")) {
				// send it to the logger file
				timeoutProtection.add(
						new TransactionListJsonLoggerAction((String) replacements.get("instance"), sharedPayloadPopulator, config, transit, ProtectionType.RUNTIME, traceAPI)
				);
			}


			/////////////////////////////////////////////////////////////////////////////////
			this.tpGate = new FRTimeoutProtectionStatusSetterGate(
				alertDuration, 
				FRSListSelectionAction.loadProtectionExceptions(config),
				ctxt.getBundleContext(),
				config);

			// Commits the rule with every segment added above. A GuardException thrown earlier in
			// the block is printed and skips the steps after it, including the commit, yet the
			// info log below still runs.
			this.timeoutProtection.commit();
		} catch (GuardException ge) {
			ge.printStackTrace();
		}
		// For example, 60000 ms is logged as 60s.
		this.log.log(LogService.LOG_INFO, "Protection -> Timeout Protection configured with threshold " + (alertDuration/1000) + "s, strategy: " + strategyValue);
	}
	
	private void setupRequestQuantityProtectionGate() {
		
		long maxRequests;
		// An empty property and the -1 default both mean not configured.
		if (config.getStringValue("crashprotection.requests", "").equals("")) {
			maxRequests = -1;
		} else {
			maxRequests = config.getLongValue("crashprotection.requests", -1);
		}
		// Read before the check but used only in the log line.
		String strategy = config.getStringValue("crashprotection.requests.survival_strategy");
		if (maxRequests == -1) {
			log.log(LogService.LOG_DEBUG, "Protection -> Request Quantity Protection not configured.");
			return;
		}

		// The gate gets config and mailSettings but not maxRequests, which here only decides
		// whether the gate is built and what is logged; the int argument is the level.min setting.
		rqGate = new FRRequestQuantityGate(this.requestQueue, 
				config,
				this.transit, 
				ctxt.getBundleContext(), 
				this.metro.service(), 
				this.log,
				this.guard,
				this.textOfMessage,
				this.ifls,
				config.getIntValue("crashprotection.requests.level.min"),
				traceAPI,
				mailSettings);
		
		log.log(LogService.LOG_INFO, "Protection -> Request Quantity Protection configured with threshold " + maxRequests + ", strategy: " + strategy);
	}
	
	private void setupMemoryProtection() {
		// MEMORY PROTECTION
		String memPct = config.getStringValue("crashprotection.freemem", "");
		if (memPct == null || memPct.equals("")) {
			this.log.log(LogService.LOG_DEBUG, "Protection -> Memory Protection not configured.");
			return;
		}
		// Must be plain integer text, such as 10.
		int mem = Integer.parseInt(memPct);
		// Passed to the gate as its condition hold time.
		int conditionHoldTime = config.getIntValue("crashprotection.freemem.level.min");
		
		setupMemoryProtectionGate(mem, conditionHoldTime);
	}
	
	private void setupCPUProtection() {
		// CPU PROTECTION SETUP
		String cpuPercent = config.getStringValue("crashprotection.freeCPU", "");
		if (cpuPercent == null || cpuPercent.equals("")) {
			this.log.log(LogService.LOG_DEBUG, "Protection -> CPU Protection not configured.");
			return;
		}
		// Must be plain integer text, such as 80.
		int cpu = Integer.parseInt(cpuPercent);
		int cpuConditionHoldTime = config.getIntValue("crashprotection.freeCPU.level.min");
		
		setupCPUProtectionGate(cpu, cpuConditionHoldTime);
	}

	private void setupMemoryProtectionGate(int minFreeMemoryPct, int conditionHoldTime) {
		// set up the memory protection gate
		mpGate = new FRMemoryProtectionGate(
				requestQueue, 
				ctxt.getBundleContext(), 
				metro.service(), 
				config, 
				log, 
				minFreeMemoryPct, 
				conditionHoldTime, 
				transit, 
				guard, 
				textOfMessage, 
				ifls,
				traceAPI,
				mailSettings);
	}

	// Unlike the memory gate, this gate is given neither traceAPI nor mailSettings.
	private void setupCPUProtectionGate(int minCPUPct, int conditionHoldTime) {
		// set up the CPU protection gate
		cpGate = new FRCPUProtectionGate(
				requestQueue, 
				ctxt.getBundleContext(), 
				metro.service(), 
				config, 
				log,  
				minCPUPct, 
				conditionHoldTime, 
				transit, 
				guard, 
				textOfMessage, 
				ifls
		);
	}
	
	// Joins entries as key:value pairs with commas between them and trims the trailing comma. For
	// example, hostname=h and instance=i give hostname:h,instance:i in the map's iteration order,
	// and an empty map gives an empty string.
	public static String toColonDelimited(Map<String, Object> map) {
		StringBuffer buffer = new StringBuffer();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			buffer.append(entry.getKey() + ":" + entry.getValue() + ",");
		}
		return (buffer.length() == 0? "" : buffer.toString().substring(0, buffer.length() - 1));
	}
	
	// Reads the resource line by line and ends every line, the last included, with a newline. On
	// any failure, including a null URL, it prints the error and returns the error sentence as its
	// result instead of throwing.
	private String loadFileFromUrl(URL resource) {
		InputStream inputStream = null;
		StringBuffer output = new StringBuffer();
		try {
			// read this file into InputStream
			inputStream = resource.openStream();
			// read it with BufferedReader
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				output.append(inputLine + "\n");
			}
		} catch (Exception e) {
			String err;
			if (resource != null) {
				err = "Could not read template file from " + resource.toString();
			} else {
				err = "The supplied resource URL was null.";
			}
			System.err.println(err);
			e.printStackTrace();
			return err;
		} finally {
			// inputStream stays null when openStream failed, so close is skipped in that case.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return output.toString();
	}
	
	public static final String EMAIL_SUBJECT = "FusionReactor Protection Alert";
	public static final String DUMPER_KEY = "dumper";
	private String hostname;
	private ServiceRegistration eventHandlerSR;
	private boolean currentState;
	/// The following text of message is used for different notification actions.
	private String textOfMessage;
	private ComponentContext ctxt;
	
	// Filled by setupCommon; keys are overwritten on each setup and never removed.
	private Map<String, Object> replacements = new HashMap<String, Object>();
	
	// Synchronized so that overlapping config events cannot interleave a removal with a rebuild.
	@Override
	public synchronized void handleEvent(Event event) {
		log.log(LogService.LOG_DEBUG, "Config change event handler - resetting Protection");

		// when the request quantity value is the only changed property, update the existing gate;
		// otherwise rebuild all protections
		String rqProp = (String) event.getProperty("crashprotection.requests");	// get the property just once
		// Fast path: an event carrying event.topics and crashprotection.requests=50 counts as one
		// property, so the existing gate is resized to 50 without a rebuild. A __DELETE__ value, a
		// missing gate or any other changed property forces a full rebuild.
		if (rqProp != null && !"__DELETE__".equals(rqProp) 
				&& rqGate != null
				&& countEventProperties(event) == 1) {
			if (rqProp != null) {
				// The value must be decimal integer text.
				rqGate.setNewMaxRunningRequests(Integer.parseInt(rqProp));
			}
			rqGate.setUntrackedSkipStatus();
		} else {
			removeProtections();
			setup();
		}
	}
	
	// Counts only String-valued properties other than event.topics whose value is not __DELETE__;
	// properties with other value types are not counted at all.
	private static int countEventProperties(Event event) {
		// don't count the topic property as this is one of the system properties
		int i = 0;
		for (String key : event.getPropertyNames()) {
			if (key.equals("event.topics")) {
				continue;
			} else if (event.getProperty(key) instanceof String) {
				if (((String)event.getProperty(key)).equals("__DELETE__")) {
					continue;
				} else 
					i++;
			} 
		}
		return i;
	}
	
	// Returns true when the transaction was taken off the request queue or when the soft kill
	// succeeds. It returns false when the fallback abort throws or runs without leaving the status
	// KILLED.
	@Override
	public boolean kill(BaseTransaction txn) throws IllegalArgumentException {
		// before aborting, try to remove this from the queue, instead of aborting it.
		if (!this.requestQueue.reject(txn)) { // NOT queued:
			// Reached only when the queue did not hold the transaction; a queued transaction is
			// rejected there and the method returns true at the end.
			FRSoftKillAbortAction sk = new FRSoftKillAbortAction(this.log);
			// Set before the soft kill, so a failed attempt leaves KILL_PENDING and
			// GD_MANUAL_KILL_ATTEMPTED in place.
			txn._setStatus(ETransactionStatus.KILL_PENDING);
			txn.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_MANUAL_KILL_ATTEMPTED);				
			if (sk.doSoftKill(txn)) {
				txn._setStatus(ETransactionStatus.KILLED);
				txn.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_MANUAL_KILL);
			} else {
				// kill the currently-executing transaction with a rule holding an abort action.
				GuardRule killRule = new GuardRule("Manual Kill", "Manual kill rule for " + txn.getFullTransactionId());
				// Built with new rather than create, and neither committed nor added to guard; it
				// only gives the abort action a rule context.
				RuleSegmentHelper rsh = new RuleSegmentHelper(killRule);

				try {
					IAction action = rsh.action("TransactionAbortAction", new Object[0]);
					List<BaseTransaction> list = new ArrayList<BaseTransaction>();
					list.add(txn);
					// The one-element list is placed under TransactionList in the action's payload
					// before execute runs.
					action.getRuleExecutionContext().getPayload().put("TransactionList", list);

					// execute it
					action.execute();
					// Success is judged by the transaction's final status, not by the value
					// execute returns.
					if (txn.getStatus() == ETransactionStatus.KILLED) {
						txn.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_MANUAL_KILL);
						return true;
					}
					return false;
				} catch (Throwable t) {
					// Any throwable, errors included, becomes a false result.
					t.printStackTrace();
					return false;
				}
			}
		}
		// Reached after a queue rejection or a successful soft kill.
		return true;
	}
	
	// Writes the event and each of its properties to standard error.
	private static void dumpEvent(Event event) {
		StringBuffer ed = new StringBuffer();
		ed.append(event.toString() + "\n");
		for (String key : event.getPropertyNames()) {
			ed.append(String.format("  %s -> %s\n", key, event.getProperty(key).toString()));
		}
		System.err.println(ed.toString());
	}

	// Acts only when the licensed state changes, so repeated callbacks with the same result
	// neither rebuild nor tear down.
	@Override
	public void licenseChanged(License oldLicense, License newLicense) {
		boolean licensed = this.odl.isLicensed();
		if (licensed != this.currentState) {
			if (licensed) {
				setup();
			} else {
				removeProtections();
			}
			this.currentState = licensed;
		}
	}

	// Each bind method below replaces its field, and the matching unbind clears the field only
	// when given the same service, so a late unbind of an old service keeps a newer one bound.
	protected void bindOdl(IODLicenseService odl) {
		this.odl = odl;
	}

	protected void unbindOdl(IODLicenseService service) {
		if (this.odl == service) {
			this.odl = null;
		}
	}

	protected void bindGuard(IGuard guard) {
		this.guard = guard;
	}
	
	protected void unbindGuard(IGuard guard) {
		if (this.guard == guard) {
			this.guard = null;
		}
	}

	protected void bindLog(LogService log) {
		this.log = log;
	}
	
	protected void unbindLog(LogService service) {
		if (this.log == service) {
			this.log = null;
		}
	}

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}
	
	protected void unbindConfig(IConfiguration configuration) {
		if (this.config == configuration) {
			this.config = null;
		}
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}
	
	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindRequestQueue(IFRRequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}
	
	protected void unbindRequestQueue(IFRRequestQueue queue) {
		if (this.requestQueue == queue) {
			this.requestQueue = null;
		}
	}

	protected void bindMetro(IMetroService metro) {
		this.metro = metro;
	}
	
	protected void unbindMetro(IMetroService service) {
		if (this.metro == service) {
			this.metro = null;
		}
	}
	
	protected void bindMetroRSF(IGuardRuleSegmentFactory metroRSF) {
		this.metroRSF = metroRSF;
	}

	protected void unbindMetroRSF(IGuardRuleSegmentFactory factory) {
		if (this.metroRSF == factory) {
			this.metroRSF = null;
		}
	}

	protected void bindTransitRSF(IGuardRuleSegmentFactory transitRSF) {
		this.transitRSF = transitRSF;
	}
	
	protected void unbindTransitRSF(IGuardRuleSegmentFactory factory) {
		if (this.transitRSF == factory) {
			this.transitRSF = null;
		}
	}

	protected void bindIfls(IFusionLoggerService ifls) {
		this.ifls = ifls;
	}
	
	protected void unbindIfls(IFusionLoggerService service) {
		if (this.ifls == service) {
			this.ifls = null;
		}
	}

	protected void bindTraceAPI(InternalTraceAPI traceAPI) {
		this.traceAPI = traceAPI;
	}

	protected void unbindTraceAPI(InternalTraceAPI api) {
		if (this.traceAPI == api) {
			this.traceAPI = null;
		}
	}

	/**
	 * <p>Adds a dumper to the rule payload under {@link #DUMPER_KEY}, so that
	 * segments added after this one can use it.
	 */
	private final static class AddDumperToPayloadSegment implements IGuardRuleSegment {

		/**
		 * Set by setRule; the rule's execution context, and so its payload, is reached through it.
		 */
		private GuardRule rule;
		private final FRRequestDumpAction dumper;

		private AddDumperToPayloadSegment(FRRequestDumpAction dumper) {
			this.dumper = dumper;
		}

		@Override
		public void configure(Object... args)
			throws GuardSegmentConfigurationException {
				
		}

		@Override
		public void setRule(GuardRule rule) {
			this.rule = rule;
		}

		@Override
		public RuleExecutionContext getRuleExecutionContext() {
			return this.rule.getRuleExecutionContext();
		}

		@Override
		public boolean execute() {

			// Stores the dumper in this rule's payload each time the rule runs.
			getRuleExecutionContext().getPayload().put(DUMPER_KEY, this.dumper);
			return true;
		}

		@Override
		public IGuardRuleSegment clone() {
			// Returns the same instance, so every copy shares one rule field and one dumper.
			return this;
		}
	};


	/**
	 * @see AddDumperToPayloadSegment - Runs the dumper from REC in the crash protection payload.
	 */
	private final static class RunDumperFromRECSegment implements IGuardRuleSegment {

		private GuardRule rule;

		@Override
		public void configure(Object... args)
			throws GuardSegmentConfigurationException {
				
		}

		@Override
		public boolean execute() {
			// Needs AddDumperToPayloadSegment to have run earlier in the same rule; otherwise the
			// lookup returns null.
			FRRequestDumpAction dumper = (FRRequestDumpAction) getRuleExecutionContext().getPayload().get(DUMPER_KEY);
			// Hands the dumper this rule so that it works on this rule's execution context.
			dumper.setRule(rule);
			dumper.execute();
			return true;
		}

		@Override
		public void setRule(GuardRule rule) {
			this.rule = rule;
		}

		@Override
		public RuleExecutionContext getRuleExecutionContext() {
			return this.rule.getRuleExecutionContext();
		}

		@Override
		public IGuardRuleSegment clone() {
			// Returns the same instance, so every copy shares one rule field.
			return this;
		}
	};

}
