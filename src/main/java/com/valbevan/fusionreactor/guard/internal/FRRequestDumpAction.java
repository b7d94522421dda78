/*
 * Builds the data for a guard notification email by filling the rule's execution payload with
 * running web requests, system load, version, instance link text and thread stack traces. execute
 * first looks for a MailAction among the rule's segments and returns early if it is inhibited.
 * Otherwise it queries the transit for web request transactions and reads several configuration
 * values. It then merges in the maps built by generateSystemLoad and generateStackTrace. configure
 * and setRule must both run before execute, because execute reads the transit, text settings and
 * rule they set.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FRRequestDumpAction implements IAction {
	private ITransit transit;
	private GuardRule rule;
	/**
	 * textEnable and textLength are passed unchanged to FRGuardUtils.requestToEmailMap for every
	 * request row added to the payload.
	 */
	private boolean textEnable;
	private int textLength;
	private IConfiguration configuration;

	public FRRequestDumpAction(final IConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public FRRequestDumpAction clone() {
		// The copy is shallow: the clone shares the same transit, rule and configuration objects
		// with this instance.
		final FRRequestDumpAction clone = new FRRequestDumpAction(this.configuration);
		clone.transit = this.transit;
		clone.rule = this.rule;
		clone.textEnable = this.textEnable;
		clone.textLength = this.textLength;
		return clone;
	}

	@Override
	public RuleExecutionContext getRuleExecutionContext() {
		// setRule must be called first; with a null rule this throws NullPointerException.
		return this.rule.getRuleExecutionContext();
	}

	public void setRule(final GuardRule rule) {
		this.rule = rule;
	}

	public void configure(final Object... args) throws GuardSegmentConfigurationException {
		// Arguments are positional: an ITransit, then a Boolean, then an Integer. Wrong types
		// throw ClassCastException, fewer than three throw ArrayIndexOutOfBoundsException, and a
		// null Boolean or Integer throws NullPointerException on unboxing.
		this.transit = (ITransit)args[0];
		this.textEnable = (Boolean)args[1];
		this.textLength = (Integer)args[2];
	}

	/**
	 * Read once when the class loads, via Boolean.getBoolean, so it is true only if the system
	 * property equals "true", ignoring case.
	 */
	private static boolean DEBUG_DUMPER = Boolean.getBoolean("frguard.dumper.debug");

	@Override
	public boolean execute() {
		// we need to check the mail inhibit state
		if (this.mailIsInhibited()) {
			// mailIsInhibited also returns true when the rule has no MailAction, so in that case
			// no payload is built either.
			return true;
		}

		// One timestamp serves both as the payload's raised time and as the start of the debug
		// timing.
		long startTime = System.currentTimeMillis();
		if (DEBUG_DUMPER) {
			System.err.println(String.format("** Crash Protection FRRequestDumpAction: (%s) %s", new Date().toString(), "Start dump"));
		}
		// This result is filtered again in the loop below by flavor and status, so not every
		// returned transaction becomes a row.
		final List<BaseTransaction> requests = this.transit.query("WebRequest", (short) 5);
		final String hostname = this.configuration.getStringValue("email.hostname");
		final String instanceName = this.configuration.getStringValue("name");
		Boolean userAgentEnabled = this.configuration.getBooleanValue("request.logfile.useragent.mail");

		Map<String, Object> payload = this.getRuleExecutionContext().getPayload();
		Date dateRaised = new Date(startTime);
		payload.put("datetime", dateRaised);
		payload.put("triggeredAt", Formatter.getFullDateTimeFormat()
				.format(dateRaised));
		payload.put("link", this.configuration.getStringValue("email.instance.url"));
		payload.put("linktext", hostname + " (" + instanceName + ')');

		// Only an explicit FALSE disables the user agent; a null setting counts as enabled.
		payload.put("userAgentDisabled", Boolean.FALSE.equals(userAgentEnabled));

		// version
		payload.put("version", "");
		// The empty string set above stays as the version when no IVersion service is found.
		IVersion iVersion = (IVersion) OSGIServiceFinder.findService(IVersion.class);
		if (iVersion != null) {
			payload.put("version", iVersion.getVersion());
		}

		// putAll replaces any existing payload entries that use the same keys as the load map.
		payload.putAll(this.generateSystemLoad());

		// generate the requests table
		if (requests.isEmpty()) {
			// noRunning false can still come with an empty runningReq list when every queried
			// transaction is filtered out below.
			payload.put("noRunning", true);
		} else {
			payload.put("noRunning", false);
			final ArrayList<Map<String, Object>> runningRequests = new ArrayList<>();
			for (final BaseTransaction request : requests) {
				// NASCENT transactions are skipped, as are any with a flavor other than
				// WebRequest.
				if (request.getFlavor().equals("WebRequest") && request.getStatus() != ETransactionStatus.NASCENT) {
					runningRequests.add(FRGuardUtils.requestToEmailMap(request, this.textEnable, this.textLength));
				}
			}
			payload.put("runningReq", runningRequests);
		}
		// Adds showEmpty and threads in every case, plus emptyMessage when no traces are shown.
		payload.putAll(this.generateStackTrace());
		if (DEBUG_DUMPER) {
			System.err.println(String.format("** Crash Protection FRRequestDumpAction: (%s) %s (%sms)", new Date().toString(), "Dump complete", System.currentTimeMillis() - startTime));
		}
		// all done.
		return true;
	}

	/**
	 * Build up the link to the FR instance to use as part of a linked template. The link is built from the given host and the j2ee path
	 * from the configuration.
	 *
	 * @param hostname the hostname of the instance to build
	 * @return the actual link to the instance.
	 */
	protected String buildLink(final String hostname) {
		String path = this.configuration.getStringValue("j2ee.path");
		if (!path.endsWith("/")) {
			path = path + '/';
		}
		return "http://" + hostname + path + "findex.html?p=login";
	}

	/**
	 * Generates a map of collected system load information. The following keys are generated.
	 *
	 * <ul>
	 * <li><b>requests</b> total number of current running requests</li>
	 * <li><b>reqAvg</b> average time of requests taken so far</li>
	 * <li><b>jdbc</b> total number of current JDBC calls</li>
	 * <li><b>jdbcAvg</b> average time of JDBC taken so far</li>
	 * <li><b>instanceCpu</b> current CPU usage of the FR instance</li>
	 * <li><b>systemCpu</b> current CPU usage of the system</li>
	 * <li><b>memPercentage</b> used heap percentage</li>
	 * <li><b>maxMem</b> maximum heap in megabytes</li>
	 * <li><b>usedMem</b> used heap in megabytes</li>
	 * </ul>
	 *
	 * @return the load map.
	 */
	public Map<String, String> generateSystemLoad() {
		// A transaction count of -1 becomes "0" and a NaN average becomes 0.0 before rounding, so
		// the template never receives those raw values.
		HashMap<String, String> m = new HashMap<>();
		final ISystemLoad reqLoad = this.transit.getSystemLoad("WebRequest", (short) 5);
		final ISystemLoad jdbcLoad = this.transit.getSystemLoad("JDBCRequest", (short) 13);

		m.put("jdbc", String.valueOf(jdbcLoad.getNumberTransactions() == -1 ? 0 : jdbcLoad.getNumberTransactions()));
		m.put("jdbcAvg", Formatter.round(String.valueOf(Double.isNaN(jdbcLoad.getDurationAverage()) ? 0.0 : jdbcLoad.getDurationAverage())));
		m.put("requests", String.valueOf(reqLoad.getNumberTransactions() == -1 ? 0 : reqLoad.getNumberTransactions()));
		m.put("reqAvg", Formatter.round(String.valueOf(Double.isNaN(reqLoad.getDurationAverage()) ? 0.0 : reqLoad.getDurationAverage())));

		// The collector is built from the metro service found through OSGi on each call, so CPU
		// figures reflect the moment of the dump.
		final CPUCollector cpuCollector = new CPUCollector(this.getMetro().service());
		m.put("instanceCpu", Formatter.formatAsPercentage(cpuCollector.getInstance()));
		m.put("systemCpu", Formatter.formatAsPercentage(cpuCollector.getSystem()));

		final HeapCollector heapCollector = new HeapCollector();
		m.put("memPercentage", Formatter.formatAsPercentage(heapCollector.getUsedPercentageDisplay()));
		m.put("maxMem", Formatter.round(String.valueOf(heapCollector.getMax(HeapCollector.Unit.megaBytes))));
		m.put("usedMem", Formatter.round(String.valueOf(heapCollector.getUsed(HeapCollector.Unit.megaBytes))));

		return m;
	}

	private IMetroService getMetro() {
		return (IMetroService) OSGIServiceFinder.findService(IMetroService.class);
	}

	/**
	 * Look through the segments and find the mail action, gate the logic behind the mail action.
	 *
	 * @return do we want to block mail sending
	 */
	private boolean mailIsInhibited() {
		// Only the first MailAction found decides the result; any later MailAction segments are
		// not checked.
		GuardRule rule = this.getRuleExecutionContext().getRule();
		List<IGuardRuleSegment> ruleSegments = rule.getRuleSegments();
		for (IGuardRuleSegment segment : ruleSegments) {
			if (segment instanceof MailAction) {
				final MailAction ma = (MailAction)segment;
				return ma.isInhibited();
			}
		}
		// With no MailAction in the rule, the dump counts as inhibited.
		return true;
	}

	private Map<String, Object> generateStackTrace() {
		HashMap<String, Object> m = new HashMap<>();

		// Three cases: "ALL" traces every thread, "TXNS" traces only threads running live
		// transactions, and any other value turns traces off. The comparison is case-sensitive.
		final String configuredTraces = this.configuration.getStringValue("guard.threadtrace");
		Collection<ExtendedThreadInfo> stack = null;

		if (configuredTraces.equals("ALL")) {
			m.put("showEmpty", false);
			stack = ThreadUtils.getAllThreads();
		} else if (configuredTraces.equals("TXNS")) {
			m.put("showEmpty", false);
			// Queried with a null flavor, unlike the WebRequest-only query in execute.
			final List<BaseTransaction> query = this.transit.query(null, (short) 5);
			final List<Long> ids = new ArrayList<>(query.size());
			for (final BaseTransaction requestTransaction : query) {
				final Thread t = requestTransaction._getThread();
				// A thread id is collected only when its transaction is unfinished and the thread
				// is still alive.
				if (!requestTransaction.isFinished() && t.isAlive()) {
					ids.add(t.getId());
				}
			}
			stack = ThreadUtils.getThreadsById(ThreadUtils.toArray(ids));
		} else {
			m.put("showEmpty", true);
			m.put("emptyMessage", "Stack trace disabled (see Protection > Settings > Email Settings to change.)");
			m.put("threads", new ArrayList<>());
			return m;
		}

		Set<Long> deadlocks = null;
		// deadlocks stays null when highlighting is off, and that null is passed on to
		// FRGuardUtils.trace for each thread.
		if (this.configuration.getBooleanValue("threads.deadlock.highlighting")) {
			deadlocks = ThreadUtils.getDeadlockThreadIds();
		}

		if (stack != null) {
			ArrayList<Map<String, Object>> maps = new ArrayList<>();
			for (final ExtendedThreadInfo extendedThreadInfo : stack) {
				maps.add(FRGuardUtils.trace(extendedThreadInfo, deadlocks));
			}
			m.put("threads", maps);
		} else {
			// A null thread collection gets the same empty-list output as the disabled case, but
			// with a different message.
			m.put("showEmpty", true);
			m.put("emptyMessage", "We were unable to gather a stack trace.");
			m.put("threads", new ArrayList<>());
		}
		return m;
	}

}
