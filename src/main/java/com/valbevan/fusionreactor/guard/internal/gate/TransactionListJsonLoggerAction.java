/*
 * Turns each transaction in a guard rule's "TransactionList" payload into a JSON crash-protection
 * alert, ships it through the logs API with labels and a linked span, and then marks the
 * transaction as processed. execute reads and writes the shared payload map of the rule execution
 * context, so setRule must be called before it. CrashProtectionAlertBody.fromPayload then copies
 * flat payload keys and nested lists into Request, Thread and StackFrame objects for Jackson to
 * serialize. A time-period inhibitor limits how often alerts are sent, and when configured it
 * shares one static last-send timestamp across instances. Alert ids join a domain/session prefix
 * to a process-wide counter.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.INotificationAction;
import com.valbevan.apm.guard.api.shared.IPayloadPopulator;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.internal.FRGuardComponent;
import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalSpan;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalTraceAPI;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.osgi.service.log.LogService;

public class TransactionListJsonLoggerAction implements INotificationAction {
	/**
	 * Read once at class load. It defaults to true when the property is absent, and any value
	 * other than "true" (case-insensitive) disables it. Only isInhibited consults it; execute does
	 * not.
	 */
	public static final boolean LOGGER_ENABLED = Boolean.parseBoolean(System.getProperty("fr.crashprotection.logger.json.active", Boolean.TRUE.toString()));

	/**
	 * Last-send record handed to the inhibitor only when
	 * "crashprotection.logger.json.delay.shared" is true. Every action built that way then
	 * throttles against the same timestamp rather than its own.
	 */
	private static final AtomicLong SHARED_LAST_SEND_RECORDING = new AtomicLong(0L);
	/**
	 * Static, so ids stay unique across all instances in the process. It is advanced before the
	 * size check, so a body that is too large still uses up a number.
	 */
	private static final AtomicLong ID_COUNTER = new AtomicLong(0L);

	/**
	 * Holds "domainId/sessionId/". With domain "d1", session "s9" and counter value 5, the alert
	 * id becomes "d1/s9/5".
	 */
	private final String idPrefix;
	private final String protectionTypeShort;
	private final InternalTraceAPI traceAPI;

	private final String instanceName;
	private final IPayloadPopulator payloadPopulator;
	private final TimePeriodExecutionInhibitor timePeriodExecutionInhibitor;
	/**
	 * Limit in bytes, derived from a configured value in KiB: 64 gives 65536.
	 */
	private final long maxLogSizeBytes;
	/**
	 * Not final, because setRule assigns it and clone copies it. getRuleExecutionContext
	 * dereferences it, so using execute before setRule throws a NullPointerException.
	 */
	private GuardRule rule;

	/**
	 * Derives the throttle, size limit and id prefix from configuration and the transit, so these
	 * values are fixed for the life of the instance.
	 */
	public TransactionListJsonLoggerAction(String instanceName, IPayloadPopulator payloadPopulator, IConfiguration config, ITransit transit,
			ProtectionType protectionType, InternalTraceAPI traceAPI) {

		this.instanceName = instanceName;
		this.payloadPopulator = payloadPopulator;
		this.protectionTypeShort = protectionType.getShortName();
		this.idPrefix = transit.getDomainId() + "/" + transit.getSessionId() + "/";
		this.traceAPI = traceAPI;

		final boolean active = config.getBooleanValue("crashprotection.logger.json.active");
		// Converts minutes to milliseconds: 5 becomes 5 * 1000 * 60 = 300000. When the logger is
		// not active in config, -1 is passed instead.
		final int inhibitPeriod = active ? config.getIntValue("crashprotection.logger.json.delay") * 1000 * 60 : -1; // config in minutes;
		// Chooses between a shared timestamp (SHARED_LAST_SEND_RECORDING) and one private to this
		// inhibitor.
		this.timePeriodExecutionInhibitor = config.getBooleanValue("crashprotection.logger.json.delay.shared") ? new TimePeriodExecutionInhibitor(inhibitPeriod, SHARED_LAST_SEND_RECORDING) :
				new TimePeriodExecutionInhibitor(inhibitPeriod);
		this.maxLogSizeBytes = config.getLongValue("crashprotection.logger.json.size.max") * 1024;
	}

	/**
	 * Used only by clone. It takes already-built values, so the copy holds the same inhibitor
	 * instance and shares its throttle state with the original.
	 */
	private TransactionListJsonLoggerAction(String instanceName, IPayloadPopulator payloadPopulator, TimePeriodExecutionInhibitor timePeriodExecutionInhibitor, long maxLogSizeBytes,
			String idPrefix, String protectionTypeShort, InternalTraceAPI traceAPI) {

		this.instanceName = instanceName;
		this.payloadPopulator = payloadPopulator;
		this.timePeriodExecutionInhibitor = timePeriodExecutionInhibitor;
		this.maxLogSizeBytes = maxLogSizeBytes;
		this.idPrefix = idPrefix;
		this.protectionTypeShort = protectionTypeShort;
		this.traceAPI = traceAPI;
	}

	/**
	 * Returns true on every path, including when it skips, is inhibited or catches errors.
	 * Failures are reported only through the OSGi logger.
	 */
	public boolean execute() {
		// When shipping is off it returns before touching the payload or marking any transaction.
		if (cloudShippingDisabled()) {
			return true;
		}
		// Unchecked cast. A value under this key that is not a List fails here with
		// ClassCastException, outside the per-transaction try.
		List<BaseTransaction> txns = (List<BaseTransaction>) getRuleExecutionContext().getPayload().get("TransactionList");
		if (txns == null) {
			((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_WARNING,
					"TransactionListJsonLoggerAction -> couldn't locate a list object in the rule context under the name 'TransactionList'; ensure there is a TransactionSubject in the preceding segments.");
			return true;
		}

		// Set once per call before the loop, so all transactions in one run share the same alert
		// date.
		getRuleExecutionContext().getPayload().put("alert_date", new Date());
		for (BaseTransaction txn : txns) {
			((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListJsonLoggerAction -> Processing transaction " + txn.toString());
			if (timePeriodExecutionInhibitor != null) {
				// A failed acquire ends the whole run at once. This transaction and any after it
				// stay unmarked, so a later run can pick them up.
				if (!timePeriodExecutionInhibitor.tryAcquire()) {
					((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListJsonLoggerAction -> Log action inhibited by JSON logger action gate.");
					return true; // don't mark as processed
				}

				// Stores the formatted next allowed time; fromPayload later copies "nextAt" into
				// the body.
				final Date nextAlertTime = timePeriodExecutionInhibitor.inhibitUntil();
				getRuleExecutionContext().getPayload().put("nextAt", Formatter.getFullDateTimeFormat().format(nextAlertTime));
			}

			// Put into the payload before the populator runs, because the populator receives the
			// whole context and can then see the current transaction.
			getRuleExecutionContext().getPayload().put("transaction", txn);
			if (payloadPopulator != null) {
				payloadPopulator.populateIfNotPopulated(getRuleExecutionContext());
			}
			// Written after the populator, so this value replaces any "instance" entry the
			// populator may have set.
			getRuleExecutionContext().getPayload().put("instance", instanceName);

			// this only gets incremented if there is a payload to log, so can be used as identifier
			try {
				// Catching Throwable here keeps one failed build, serialization or submit from
				// stopping the loop, and the transaction is still marked processed below.
				CrashProtectionAlertBody body = CrashProtectionAlertBody.fromPayload(getRuleExecutionContext().getPayload(), idPrefix + ID_COUNTER.incrementAndGet(), protectionTypeShort);
				String serialize = FRGuardComponent.jsonSerializer.serialize(body);
				// getBytes() uses the platform default charset, so the measured size of non-ASCII
				// text depends on that charset.
				int logSize = serialize.getBytes().length;
				// An oversized log is dropped without retry. The transaction is still marked
				// processed afterwards and its id has already been used.
				if (logSize > maxLogSizeBytes) {
					((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListJsonLoggerAction -> Log size (" + logSize + "B) exceeds the configured " +
							"maximum (" + maxLogSizeBytes + "B)");
				}
				else {
					String shortGuardStatus = getShortGuardStatus(txn);
					// Records the alert id on the transaction, tying it to the shipped log and the
					// span created below.
					txn.setInternalProperty("CrashProtection.id", body.id);

					// Labels sent with the log. Optional entries are added only when their values
					// are non-null.
					Map<String, String> labels = new HashMap<>(8);
					labels.put("id", body.id);
					labels.put("value", body.actualValue);
					labels.put("threshold", body.threshold);
					labels.put("type", protectionTypeShort);
					labels.put("txnId", txn.getFullTransactionId());
					if (txn.getTraceID() != null) labels.put("txnTraceID", txn.getTraceID());

					if (shortGuardStatus != null) labels.put("action", shortGuardStatus);

					final LogService logger = (LogService) getRuleExecutionContext().getOsgiLogger();

					// Threshold and value are parsed from the body's strings; either becomes -1
					// when parsing fails. try-with-resources closes the span after the log is
					// submitted, including when submitLog throws.
					try (InternalSpan span = traceAPI
							.createCrashProtectionSpan(body.id, protectionTypeShort, getAlertThreshold(body, logger), txn.getFullTransactionId(), getAlertValue(body, logger),
									getFullUrl(body), txn.getTraceID(), shortGuardStatus)) {
						// Added before submitLog so the shipped log carries the span's trace id
						// next to the transaction's own trace id.
						if (span.getTraceId() != null) labels.put("trace_id", span.getTraceId());
						span.addInternalLinkToTxn(txn);
						FRGuardComponent.logsAPI.submitLog("", "crashprotection-json", serialize, Level.SEVERE, null, false, null, null, labels);
					}

					((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListJsonLoggerAction -> Submitted log for export (" + logSize + "B)");

				}
			}
			catch (Throwable t) {
				((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_ERROR, "TransactionListJsonLoggerAction -> Error occurred while converting and submitting " +
						"JSON log.", t);
			}
			// Runs whether or not the log was sent, so every transaction reached in the loop is
			// marked, and only the inhibitor return above leaves any unmarked.
			try {
				txn.setProperty("/_Guard/AlreadyProcessed", "true");
			}
			catch (BaseTransaction.PathException e) {
				((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_ERROR, "TransactionListJsonLoggerAction -> Error occurred while marking processed " +
						"transaction.", e);
			}
			((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_DEBUG, "TransactionListJsonLoggerAction -> Done processing long transaction " + txn
					.toString());

		}
		return true;
	}

	/**
	 * True when the logs API does not ship the CRASH_PROTECTION data type. Both execute and
	 * isInhibited check this.
	 */
	private boolean cloudShippingDisabled() {
		return !FRGuardComponent.logsAPI.shippingEnabledForLogDataType(FrLogDataType.CRASH_PROTECTION);
	}

	/**
	 * Answers without taking a permit: it checks the system property, then the inhibitor's current
	 * state, then shipping. The first condition that holds makes it return true.
	 */
	public boolean isInhibited() {
		if (!LOGGER_ENABLED) return true;
		if (timePeriodExecutionInhibitor != null && timePeriodExecutionInhibitor.isInhibited()) {
			return true;
		}
		if (cloudShippingDisabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing; all settings come from the public constructor.
	 */
	public void configure(Object... args) throws GuardSegmentConfigurationException {
	}

	/**
	 * The copy shares the populator, inhibitor and trace API references, and uses the same rule,
	 * so it reads the same execution context.
	 */
	@Override
	public IGuardRuleSegment clone() {
		TransactionListJsonLoggerAction action = new TransactionListJsonLoggerAction(instanceName, payloadPopulator, timePeriodExecutionInhibitor, maxLogSizeBytes, idPrefix,
				protectionTypeShort, traceAPI);
		action.rule = this.rule;
		return action;
	}

	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return rule.getRuleExecutionContext();
	}

	/**
	 * Long.valueOf accepts only integer text: "90" gives 90, while "90.5" or null throws and
	 * yields -1 after logging.
	 */
	private static long getAlertThreshold(CrashProtectionAlertBody body, LogService logger) {
		try {
			return Long.valueOf(body.threshold);
		}
		catch (Throwable t) {
			if (logger != null) logger.log(LogService.LOG_ERROR, "failed to parse CrashProtection alert threshold - threshold=" + body.threshold);
			return -1L;
		}
	}

	/**
	 * "12.5" gives 12.5. A null value makes Double.valueOf throw, which is caught here and
	 * returned as -1.
	 */
	private static double getAlertValue(CrashProtectionAlertBody body, LogService logger) {
		try {
			return Double.valueOf(body.actualValue);
		}
		catch (Throwable t) {
			if (logger != null) logger.log(LogService.LOG_ERROR, "failed to parse CrashProtection alert value - value=" + body.actualValue);
			return -1d;
		}
	}

	/**
	 * url "/a" with query "x=1" gives "/a?x=1", and an empty or null query gives "/a".
	 * Request.fromPayload always returns an object, so for bodies built by fromPayload the first
	 * check does not return.
	 */
	private static String getFullUrl(CrashProtectionAlertBody body) {
		if (body.triggeringRequest == null) return null;
		return (body.triggeringRequest.query != null && !body.triggeringRequest.query.isEmpty()) ? (body.triggeringRequest.url + "?" + body.triggeringRequest.query) : body.triggeringRequest.url;
	}

	/**
	 * Reads the raw status property and casts it. Returns null when no status is stored, which
	 * leaves the "action" label and the span argument unset.
	 */
	private static String getShortGuardStatus(BaseTransaction txn) {
		ETransactionGuardStatus guardStatus = (ETransactionGuardStatus) txn.getPropertyUnsafe("/_Guard/Status");
		return guardStatus == null ? null : guardStatus.asLogShort();
	}

	/**
	 * Serialization target for the shipped log. All scalar values are copied as-is from payload
	 * strings, and ignoreUnknown only affects reading JSON back.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CrashProtectionAlertBody {

		@JsonProperty("instance_name")
		public String instanceName;
		@JsonProperty("fusionreactor_version")
		public String version;

		@JsonProperty("id")
		public String id;
		@JsonProperty("alert_info")
		public String alertText;
		@JsonProperty("alert_action")
		public String actionInfo;

		@JsonProperty("protection_type")
		public String protectionType;
		@JsonProperty("protection_type_short")
		public String protectionTypeShort;

		@JsonProperty("trigger_time")
		public String triggeredAt;
		@JsonProperty("trigger_value")
		public String actualValue;
		@JsonProperty("next_possible_trigger")
		public String nextAt;
		@JsonProperty("trigger_threshold")
		public String threshold;

		@JsonProperty("active_web_requests")
		public String requests;
		@JsonProperty("active_web_requests_avg_duration_ms")
		public String reqAvg;

		@JsonProperty("used_mem_mb")
		public String usedMem;
		@JsonProperty("max_mem_mb")
		public String maxMem;
		@JsonProperty("used_mem_pct")
		public String memPercentage;

		@JsonProperty("active_jdbc_transactions")
		public String jdbc;
		@JsonProperty("active_jdbc_avg_duration_ms")
		public String jdbcAvg;

		@JsonProperty("instance_cpu_usage")
		public String instanceCpu;
		@JsonProperty("system_cpu_usage")
		public String systemCpu;

		@JsonProperty("triggering_request")
		public Request triggeringRequest;

		@JsonProperty("running_requests")
		public List<Request> runningRequests;

		@JsonProperty("threads")
		public List<Thread> threads;

		/**
		 * Each payload read is a cast. A value of an unexpected type throws ClassCastException,
		 * which execute catches, logs, and then moves on past that transaction's log.
		 */
		public static CrashProtectionAlertBody fromPayload(Map<String, Object> payload, String id, String protectionTypeShort) {
			CrashProtectionAlertBody body = new CrashProtectionAlertBody();

			body.id = id;
			body.protectionTypeShort = protectionTypeShort;

			body.instanceName = (String) payload.get("instance");
			body.version = (String) payload.get("version");
			body.alertText = (String) payload.get("alerttext");
			body.actionInfo = (String) payload.get("notification_or_abort_text");
			body.protectionType = (String) payload.get("protectionType");
			body.triggeredAt = (String) payload.get("triggeredAt");
			body.actualValue = (String) payload.get("actualValue");
			body.nextAt = (String) payload.get("nextAt");
			body.threshold = (String) payload.get("threshold");
			body.requests = (String) payload.get("requests");
			body.reqAvg = (String) payload.get("reqAvg");
			body.usedMem = (String) payload.get("usedMem");
			body.maxMem = (String) payload.get("maxMem");
			body.memPercentage = (String) payload.get("memPercentage");
			body.jdbc = (String) payload.get("jdbc");
			body.jdbcAvg = (String) payload.get("jdbcAvg");
			body.instanceCpu = (String) payload.get("instanceCpu");
			body.systemCpu = (String) payload.get("systemCpu");

			// The triggering request comes from the same flat payload, using keys prefixed "tr_",
			// for example "tr_url".
			body.triggeringRequest = Request.fromPayload(payload, "tr_");

			// The running-request list is type-checked before the cast. If it is missing, not a
			// list, or empty, runningRequests stays null.
			Object runningReq = payload.get("runningReq");
			if (runningReq instanceof List && !((List) runningReq).isEmpty()) {
				List<Map<String, Object>> typedReq = (List) runningReq;
				body.runningRequests = new ArrayList<>(typedReq.size());
				for (Map<String, Object> map : typedReq) {
					body.runningRequests.add(Request.fromPayload(map, ""));
				}
			}

			// Unlike "runningReq", this cast is not checked first. A null or empty list leaves
			// threads null.
			List<Map<String, Object>> threads = (List<Map<String, Object>>) payload.get("threads");
			if (threads != null && !threads.isEmpty()) {
				body.threads = new ArrayList<>(threads.size());
				for (Map<String, Object> map : threads) {
					body.threads.add(Thread.fromMap(map));
				}
			}

			return body;
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Request {

			@JsonProperty("start_time")
			public String time;
			@JsonProperty("start_date")
			public String date;
			@JsonProperty("status_code")
			public String status;
			@JsonProperty("client_ip")
			public String clientIp;
			@JsonProperty("sub_flavor")
			public String subFlavor;

			@JsonProperty("id")
			public Long id;
			@JsonProperty("thread_name")
			public String thread;

			@JsonProperty("url")
			public String url;
			@JsonProperty("query_string")
			public String query;
			@JsonProperty("user_agent")
			public String userAgent;

			@JsonProperty("duration_ms")
			public String duration;
			@JsonProperty("cpu_duration_ms")
			public Long cpuDuration;
			@JsonProperty("database_time_ms")
			public String databaseTime;
			@JsonProperty("api_time_ms")
			public String apiTime;

			@JsonProperty("allocated_memory_mib")
			public Long allocMem;
			@JsonProperty("content_length")
			public String contentLength;

			/**
			 * NON_NULL drops stream, jdbc and active_sql_txn from the JSON when their flag was
			 * false or missing.
			 */
			@JsonProperty("stream")
			@JsonInclude(JsonInclude.Include.NON_NULL)
			public Stream stream;
			@JsonProperty("jdbc")
			@JsonInclude(JsonInclude.Include.NON_NULL)
			public Jdbc jdbc;
			@JsonProperty("active_sql_txn")
			@JsonInclude(JsonInclude.Include.NON_NULL)
			public Sql sqlTxn;

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class Stream {
				@JsonProperty("first_byte_read")
				public String first;
				@JsonProperty("bytes_transferred")
				public String sent;
				@JsonProperty("transfer_speed")
				public String speed;
			}

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class Jdbc {
				@JsonProperty("queries_run")
				public Long run;
				@JsonProperty("total_time")
				public String time;
				@JsonProperty("exec_time")
				public String execTime;
				@JsonProperty("row_count")
				public String rowCount;
			}

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class Sql {

				@JsonProperty("start_time")
				public String time;
				@JsonProperty("start_date")
				public String date;
				@JsonProperty("flavor")
				public String flavor;
				@JsonProperty("sub_flavor")
				public String subFlavor;

				@JsonProperty("thread_name")
				public String thread;
				@JsonProperty("id")
				public Long id;

				@JsonProperty("duration_ms")
				public String duration;

				@JsonProperty("query")
				public String query;
			}

			/**
			 * The prefix selects the key family. "tr_" reads the triggering request from the main
			 * payload, and "" reads plain keys from each running-request map.
			 */
			private static Request fromPayload(Map<String, Object> payload, String prefix) {
				Request request = new Request();

				request.time = (String) payload.get(prefix + "time");
				request.date = (String) payload.get(prefix + "date");
				request.status = (String) payload.get(prefix + "status");
				request.clientIp = (String) payload.get(prefix + "clientIp");
				request.subFlavor = (String) payload.get(prefix + "subFlavor");

				request.id = (Long) payload.get(prefix + "id");
				request.thread = (String) payload.get(prefix + "thread");

				request.url = (String) payload.get(prefix + "url");
				request.query = (String) payload.get(prefix + "query");
				request.userAgent = (String) payload.get(prefix + "userAgent");

				request.duration = (String) payload.get(prefix + "duration");
				request.cpuDuration = (Long) payload.get(prefix + "cpuDuration");
				request.databaseTime = (String) payload.get(prefix + "databaseTime");
				request.apiTime = (String) payload.get(prefix + "apiTime");

				request.allocMem = (Long) payload.get(prefix + "allocMem");
				request.contentLength = (String) payload.get(prefix + "contentLength");

				Boolean isStreaming = (Boolean) payload.get(prefix + "streaming");
				// The nested block is built only when the flag is exactly Boolean.TRUE. Null or
				// false leaves stream null.
				if (isStreaming != null && isStreaming) {
					Stream streamInfo = new Stream();
					streamInfo.first = (String) payload.get(prefix + "stream_first");
					streamInfo.sent = (String) payload.get(prefix + "stream_sent");
					streamInfo.speed = (String) payload.get(prefix + "stream_speed");
					request.stream = streamInfo;
				}

				Boolean hasJdbcSummary = (Boolean) payload.get(prefix + "hasJdbcSummary");
				if (hasJdbcSummary != null && hasJdbcSummary) {
					Jdbc jdbcInfo = new Jdbc();
					jdbcInfo.run = (Long) payload.get(prefix + "jdbcRun");
					jdbcInfo.time = (String) payload.get(prefix + "jdbcTime");
					jdbcInfo.execTime = (String) payload.get(prefix + "jdbcExecTime");
					jdbcInfo.rowCount = (String) payload.get(prefix + "jdbcRowCount");
					request.jdbc = jdbcInfo;
				}

				// The flag for an active SQL child transaction is stored under the bare key "sql".
				// Its details use keys starting with "sql_".
				Boolean hasActiveSqlChildTxn = (Boolean) payload.get(prefix + "sql");
				if (hasActiveSqlChildTxn != null && hasActiveSqlChildTxn) {
					Sql sqlInfo = new Sql();
					sqlInfo.time = (String) payload.get(prefix + "sql_time");
					sqlInfo.date = (String) payload.get(prefix + "sql_date");
					sqlInfo.id = (Long) payload.get(prefix + "sql_id");
					sqlInfo.thread = (String) payload.get(prefix + "sql_thread");

					sqlInfo.query = (String) payload.get(prefix + "sql_query");
					sqlInfo.duration = (String) payload.get(prefix + "sql_duration");

					sqlInfo.flavor = (String) payload.get(prefix + "sql_flavor");
					sqlInfo.subFlavor = (String) payload.get(prefix + "sql_subFlavor");

					request.sqlTxn = sqlInfo;
				}

				return request;
			}
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Thread {
			@JsonProperty("name")
			public String name;
			@JsonProperty("id")
			public Long id;

			@JsonProperty("state_info")
			public String stateInfo;

			@JsonProperty("is_in_native")
			public String nativeFlag;
			@JsonProperty("allocated_memory_b")
			public String allocMem;

			@JsonProperty("user_time")
			public String userTime;
			@JsonProperty("cpu_time")
			public String cpuTime;
			@JsonProperty("wait_time")
			public String waitTime;
			@JsonProperty("wait_count")
			public String waitCount;
			@JsonProperty("blocked_time")
			public String blockedTime;
			@JsonProperty("blocked_count")
			public String blockedCount;
			@JsonProperty("is_daemon")
			public String daemon;
			@JsonProperty("state")
			public String state;

			/**
			 * NON_EMPTY leaves out stack_frames and locks_info when they are null or empty.
			 */
			@JsonProperty("stack_frames")
			@JsonInclude(JsonInclude.Include.NON_EMPTY)
			public List<StackFrame> trace;
			@JsonProperty("locks_info")
			@JsonInclude(JsonInclude.Include.NON_EMPTY)
			public String locks;

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class StackFrame {

				@JsonProperty("line_number")
				public Integer line;
				@JsonProperty("file_name")
				public String file;
				@JsonProperty("method_name")
				public String method;
				@JsonProperty("class_name")
				public String className;
				@JsonProperty("extra_info")
				@JsonInclude(JsonInclude.Include.NON_EMPTY)
				public String extra;

				/**
				 * Line numbers must be stored as Integer; a Long there would fail the cast.
				 */
				public static StackFrame fromMap(Map<String, Object> map) {
					StackFrame stackFrame = new StackFrame();
					stackFrame.line = (Integer) map.get("line");
					stackFrame.file = (String) map.get("file");
					stackFrame.method = (String) map.get("method");
					stackFrame.className = (String) map.get("class");
					stackFrame.extra = (String) map.get("extra");
					return stackFrame;
				}
			}

			/**
			 * Converts one thread map. Its stack frames come from a nested "trace" list of maps.
			 */
			public static Thread fromMap(Map<String, Object> map) {
				Thread thread = new Thread();
				thread.name = (String) map.get("name");
				thread.id = (Long) map.get("id");

				thread.stateInfo = (String) map.get("stateInfo");
				thread.nativeFlag = (String) map.get("nativeFlag");
				thread.allocMem = (String) map.get("allocMem");

				thread.userTime = (String) map.get("userTime");
				thread.cpuTime = (String) map.get("cpuTime");
				thread.waitTime = (String) map.get("waitTime");
				thread.waitCount = (String) map.get("waitCount");
				thread.blockedTime = (String) map.get("blockedTime");
				thread.blockedCount = (String) map.get("blockedCount");
				thread.daemon = (String) map.get("deamon");
				thread.state = (String) map.get("state");

				List<Map<String, Object>> trace = (List<Map<String, Object>>) map.get("trace");
				// A missing or empty trace leaves the field null, which NON_EMPTY then omits.
				if (trace != null && !trace.isEmpty()) {
					thread.trace = new ArrayList<>(trace.size());
					for (Map<String, Object> frame : trace) {
						thread.trace.add(StackFrame.fromMap(frame));
					}
				}

				// Locks text is copied only when "showLocks" is true; otherwise locks stays null
				// even if a "locks" entry exists.
				Boolean showLocks = (Boolean) map.get("showLocks");
				if (showLocks != null && showLocks) {
					thread.locks = (String) map.get("locks");
				}


				return thread;
			}
		}
	}
}
