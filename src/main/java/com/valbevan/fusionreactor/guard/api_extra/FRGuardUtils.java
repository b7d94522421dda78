package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.internal.FRGuardComponent;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FRGuardUtils {
	/**
	 * Returned by the reflective helpers below when the lookup or call throws, so callers get text
	 * instead of an exception.
	 */
	public static final String NOT_A_FUSION_REQUEST = "(not a FusionRequest)";

	public static String generateURL(IConfiguration config) {
		return config.getStringValue("email.instance.url");
	}

	/**
	 * Calls toStringBlock by reflection; a null transaction or a missing method also ends in the
	 * catch and returns NOT_A_FUSION_REQUEST.
	 */
	public static String requestToStringBlock(BaseTransaction txn) {
		try {
			return (String) txn.getClass().getMethod("toStringBlock")
					.invoke(txn, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	public static String requestToString(BaseTransaction txn) {

		// A null transaction gives an empty string here, while the sibling helpers would throw
		// inside their try and return NOT_A_FUSION_REQUEST.
		if (txn == null) {
			return "";
		}

		try {
			return (String) txn.getClass().getMethod("toString")
					.invoke(txn, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	public static String requestToStringShort(BaseTransaction txn) {
		try {
			return (String) txn.getClass().getMethod("toStringLine")
					.invoke(txn, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	/**
	 * Makes two reflective hops: getServletRequest on the transaction, then getRequestURI on the
	 * returned object. Throwable is caught, so a null servlet request or a linkage error also ends
	 * in NOT_A_FUSION_REQUEST.
	 */
	public static String requestToUri(BaseTransaction txn) {
		try {
			Object servletRequest = requestToServletRequest(txn);
			return (String) servletRequest.getClass().getMethod("getRequestURI")
					.invoke(servletRequest, (Object[]) null);
		} catch (Throwable e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	public static String requestToHost(BaseTransaction txn) {
		try {
			Object servletRequest = requestToServletRequest(txn);
			return (String) servletRequest.getClass().getMethod("getHeader", String.class)
					.invoke(servletRequest, "host");
		} catch (Throwable e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	public static String requestToQueryString(BaseTransaction txn) {
		try {
			Object servletRequest = requestToServletRequest(txn);
			return (String) servletRequest.getClass().getMethod("getQueryString")
					.invoke(servletRequest, (Object[]) null);
		} catch (Throwable e) {
			e.printStackTrace();
			return NOT_A_FUSION_REQUEST;
		}
	}

	/**
	 * Shared first hop for the URI, host and query helpers; exceptions are left for those callers
	 * to catch.
	 */
	private static Object requestToServletRequest(BaseTransaction txn) throws Exception {
		return txn.getClass().getMethod("getServletRequest")
				.invoke(txn, (Object[]) null);
	}

	static long lastGc = System.currentTimeMillis();
	static long interval = Integer.getInteger("frguard.autogc.interval", 5000);

	/**
	 * Runs System.gc at most once per guard.autogc.interval seconds across all threads, and only
	 * while guard.autogc.enabled is true. Failures are swallowed and printed only in debug mode.
	 */
	public static void doPeriodicGc(IConfiguration configuration) {
		try {
			// The unsynchronized check lets most calls return without taking the class lock. For
			// example, with an interval of 30, a call collects only when more than 30,000 ms have
			// passed since lastGc.
			if (configuration.getBooleanValue("guard.autogc.enabled")
					&& System.currentTimeMillis() > lastGc + configuration.getIntValue("guard.autogc.interval") * 1000 ) {
				synchronized (FRGuardUtils.class) {
					// The check is repeated under the lock so threads that passed the first test
					// together trigger only one collection. lastGc starts at class load, so the
					// first collection waits a full interval.
					if (System.currentTimeMillis() > lastGc + configuration.getIntValue("guard.autogc.interval") * 1000) {
						System.gc();
						lastGc = System.currentTimeMillis();
					}
				}
			}
		} catch (Throwable e) {
			if(FusionLoggerServiceHook.FR_DEBUG) e.printStackTrace();
		}
	}

	/**
	 * Invokes lcLog by reflection; failures are printed and otherwise ignored.
	 */
	public static void requestLog(BaseTransaction txn) {
		try {
			txn.getClass().getMethod("lcLog")
					.invoke(txn, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same map with no key prefix.
	 */
	public static Map<String, Object> requestToEmailMap(BaseTransaction txn, boolean showSql, final int textLength) {
		return requestToEmailMap(txn, "", showSql, textLength);
	}

	/**
	 * Every key is usePrefix plus a fixed name, so prefix p gives ptime and pstatus. Missing
	 * properties read through getPropertyFromTransaction come back as the text Unknown. The has*
	 * keys default to false and become true only when their property exists.
	 */
	public static Map<String, Object> requestToEmailMap(BaseTransaction txn, String usePrefix, boolean showSql, final int textLength) {
		Map<String, Object> map = new HashMap<String, Object>();
		Date startTime = new Date(txn.getStartTime());
		map.put(usePrefix + "time", Formatter.getTimeFormat().format(startTime));
		map.put(usePrefix + "status", getPropertyFromTransaction(txn, "StatusCode"));
		map.put(usePrefix + "id", txn.getPerFlavorTransactionId());
		map.put(usePrefix + "url", txn.getDescription());
		map.put(usePrefix + "duration", Formatter.addCommas(String.valueOf(txn.getDuration())));
		map.put(usePrefix + "databaseTime", Formatter.addCommas(String.valueOf(txn.getDatabaseTime())));
		map.put(usePrefix + "apiTime", Formatter.addCommas(String.valueOf(txn.getApiTime())));
		map.put(usePrefix + "date", Formatter.getDateFormat().format(startTime));
		map.put(usePrefix + "clientIp", getPropertyFromTransaction(txn, "ClientAddress"));
		map.put(usePrefix + "flavor", txn.getFlavor());
		map.put(usePrefix + "subFlavor", txn.getSubFlavour());
		map.put(usePrefix + "thread", txn.getThreadName());
		map.put(usePrefix + "query", queryObfuscation(FRGuardComponent.obfuscator, getPropertyFromTransaction(txn, "QueryString")));
		long cpuDuration = txn.getTransactionCPUTime();
		// Negative CPU time is stored as 0.
		map.put(usePrefix + "cpuDuration", cpuDuration < 0 ? 0 : cpuDuration);
		ThreadMemorySnapshot threadMemorySnapshotDelta = txn.getThreadMemorySnapshotDelta();
		if (threadMemorySnapshotDelta == null) {
			map.put(usePrefix + "allocMem", 0);
		} else {
			// Integer division into whole megabytes, e.g. 3,670,016 bytes gives 3.
			map.put(usePrefix + "allocMem", threadMemorySnapshotDelta.getAllocatedBytes() / (1024 * 1024));
		}
		long jdbcQueriesRun = txn.getPropertyUnsafe("JdbcQueriesRun") != null ? (Long) txn.getPropertyUnsafe("JdbcQueriesRun") : 0;
		// hasJdbcSummary is put only when at least one query ran; otherwise the key is absent
		// rather than false.
		if (jdbcQueriesRun != 0) {
			map.put(usePrefix + "hasJdbcSummary", true);
		}
		map.put(usePrefix + "jdbcRun", jdbcQueriesRun);
		map.put(usePrefix + "jdbcTime", getPropertyFromTransaction(txn, "JdbcTotalTime"));
		map.put(usePrefix + "jdbcExecTime", getPropertyFromTransaction(txn, "JdbcTotalExecutionTime"));
		map.put(usePrefix + "jdbcRowCount", getPropertyFromTransaction(txn, "JdbcTotalRowCount"));
		int len = txn.getPropertyUnsafe("Request/ContentLength") != null ? (Integer) txn.getPropertyUnsafe("Request/ContentLength") : 0;
		// A length of zero or less becomes an empty string.
		map.put(usePrefix + "contentLength", len > 0 ? String.valueOf(len) : "");
		map.put(usePrefix + "amf", getPropertyFromTransaction(txn, "AMFMethodsAsString"));
		map.put(usePrefix + "hasProtectionStatus", false);
		Object protectionStatus = txn.getPropertyUnsafe("/_Guard/RuleStatus");
		if (protectionStatus != null) {
			map.put(usePrefix + "protectionStatus", protectionStatus.toString());
			map.put(usePrefix + "hasProtectionStatus", true);
		}
		map.put(usePrefix + "hasUserAgent", false);
		String userAgent = (String) txn.getPropertyUnsafe("UserAgent");
		if (userAgent != null) {
			map.put(usePrefix + "userAgent", userAgent);
			map.put(usePrefix + "hasUserAgent", true);
		}
		map.put(usePrefix + "sql", false);
		// SQL details come from the deepest active child only when it is a JDBCRequest, and they
		// are added only when showSql is also set.
		BaseTransaction sql = hasSql(txn);
		if (showSql && sql != null) {
			map.put(usePrefix + "sql", true);
			String statement = getPropertyFromTransaction(sql, "PrintableStatement");
			String processedStatement;
			// Long statements are cut to textLength characters and the cut is marked. For example,
			// textLength 10 and a 25-character statement give a quote, the first 10 characters,
			// three dots and a closing quote. Shorter statements are simply quoted.
			if (statement.length() > textLength) {
				processedStatement = '"' + statement.substring(0, textLength) + "...\"";
			} else {
				processedStatement = '"' + statement + '"';
			}
			Date sqlStartTime = new Date(sql.getStartTime());
			map.put(usePrefix + "sql_time", Formatter.getTimeFormat().format(sqlStartTime));
			map.put(usePrefix + "sql_date", Formatter.getDateFormat().format(sqlStartTime));
			map.put(usePrefix + "sql_id", sql.getPerFlavorTransactionId());
			map.put(usePrefix + "sql_thread", sql.getThreadName());
			map.put(usePrefix + "sql_query", processedStatement);
			map.put(usePrefix + "sql_duration", Formatter.addCommas(String.valueOf(sql.getDuration())));
			map.put(usePrefix + "sql_flavor", sql.getFlavor());
			map.put(usePrefix + "sql_subFlavor", sql.getSubFlavour());
		}
		map.put(usePrefix + "stream_sent", getPropertyFromTransaction(txn, "BytesTransffered"));
		Double rate = (Double) txn.getPropertyUnsafe("BytesPerMillisecond");
		if (rate != null) {
			map.put(usePrefix + "stream_speed", Formatter.formatAsRoundedString(rate));
		}
		Long dtsOpen = (Long) txn.getPropertyUnsafe("DtsOpenTime");
		if (dtsOpen != null) {
			map.put(usePrefix + "stream_start", Formatter.getTimeFormat().format(dtsOpen));
		}
		Long dtsFirstByte = (Long) txn.getPropertyUnsafe("DtsFirstByte");
		if (dtsFirstByte != null) {
			// A first-byte time of 0 or less is shown as blank.
			map.put(usePrefix + "stream_first", dtsFirstByte > 0 ? Formatter.getTimeFormat().format(dtsFirstByte) : "");
		}
		// streaming is true only when the close time is -1 and both the open and first-byte times
		// differ from -1.
		if (dtsFirstByte != null && dtsOpen != null) {
			map.put(usePrefix + "streaming", (Long)txn.getPropertyUnsafe("DtsCloseTime") == -1 && dtsOpen != -1 && dtsFirstByte != -1);
		}
		return map;
	}

	/**
	 * Returns the deepest active child if its flavor is JDBCRequest, else null.
	 */
	private static BaseTransaction hasSql(BaseTransaction txn) {
		BaseTransaction ret = txn.getDeepestActiveChild();
		if (ret != null && ret.getFlavor().equals("JDBCRequest")) {
			return ret;
		}
		return null;
	}

	/**
	 * Null values, path errors and any other Throwable all collapse into the literal Unknown, so
	 * callers get text instead of an exception.
	 */
	public static String getPropertyFromTransaction(BaseTransaction transaction, String path) {
		try {
			Object property = transaction.getProperty(path);
			if (property == null) {
				return "Unknown";
			}
			return property.toString();
		} catch (BaseTransaction.PathException e) {
			return "Unknown";
		} catch (Throwable t) {
			return "Unknown";
		}
	}

	/**
	 * Builds one thread's view for a template. Times are formatted, and trace holds one map per
	 * stack frame.
	 */
	public static Map<String, Object> trace(ExtendedThreadInfo threadInfo, Set<Long> deadlocks) {
		Map<String, Object> map = new HashMap<String, Object>();
		Thread.State threadState = threadInfo.threadInfo().getThreadState();
		String threadStateInformation = threadState.toString();
		// Lock details are added only to waiting or blocked states. For example, a BLOCKED thread
		// on lock L owned by worker-1 with id 12 reads: BLOCKED on L owned by "worker-1" Id=12.
		if ((threadState == Thread.State.BLOCKED || threadState == Thread.State.TIMED_WAITING || threadState == Thread.State.WAITING) && threadInfo.threadInfo().getLockName() != null) {
			threadStateInformation = threadStateInformation + " on " + threadInfo.threadInfo().getLockName();
			if (threadInfo.threadInfo().getLockOwnerName() != null) {
				threadStateInformation = threadStateInformation + " owned by " + '"' + threadInfo.threadInfo().getLockOwnerName() + '"' +
						" Id=" + threadInfo.threadInfo().getLockOwnerId();
			}
		}

		map.put("name", threadInfo.threadInfo().getThreadName());
		map.put("id", threadInfo.threadInfo().getThreadId());
		map.put("stateInfo", threadStateInformation);
		map.put("nativeFlag", threadInfo.threadInfo().isInNative() ? "(in native)" : "");
		// ThreadUtils gives -1 when allocation is unknown; that is kept as the literal -1 instead
		// of being formatted.
		long bytes = ThreadUtils.getThreadAllocatedBytes(threadInfo.threadInfo().getThreadId());
		map.put("allocMem", bytes == -1 ? "-1" : Formatter.formatBytes(bytes));
		// Divides by one million before formatting as milliseconds, e.g. 2,500,000 becomes 2.
		map.put("userTime", Formatter.formatDurationInMs(threadInfo.getUserTime() / (1000 * 1000)));
		map.put("cpuTime", Formatter.formatDurationInMs(threadInfo.getCpuTime() / (1000 * 1000)));
		map.put("waitTime", Formatter.formatDurationInMs(threadInfo.threadInfo().getWaitedTime()));
		map.put("waitCount", String.valueOf(threadInfo.threadInfo().getWaitedCount()));
		map.put("blockedTime", Formatter.formatDurationInMs(threadInfo.threadInfo().getBlockedTime()));
		map.put("blockedCount", String.valueOf(threadInfo.threadInfo().getBlockedCount()));
		map.put("deamon", String.valueOf(threadInfo.isDaemon()));
		map.put("state", getStateString(deadlocks, threadInfo));
		map.put("trace", generateEmailTrace(threadInfo));
		StringBuilder locks = new StringBuilder();
		LockInfo[] lockedSynchronizers = threadInfo.threadInfo().getLockedSynchronizers();
		// Only ownable synchronizers go into locks, because monitors are shown per frame by
		// generateEmailTrace. showLocks stays false when the thread holds none.
		if (lockedSynchronizers.length > 0) {
			locks.append("Locked ownable synchronizers: <br/>");
			for (LockInfo lock : lockedSynchronizers) {
				locks.append("    - ").append(lock.toString()).append("<br/>");
			}
		}
		if (locks.length() == 0) {
			map.put("showLocks", false);
		} else {
			map.put("showLocks", true);
			map.put("locks", locks.toString());
		}
		return map;
	}

	/**
	 * Produces one map per stack frame, in stack order; extra carries the HTML text printed under
	 * that frame.
	 */
	private static List<Map<String, Object>> generateEmailTrace(ExtendedThreadInfo threadInfo) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		StackTraceElement el[] = threadInfo.getStackTrace();

		for (int level = 0; level < el.length; level++) {
			Map<String, Object> map = new HashMap<String, Object>();
			StackTraceElement element = el[level];
			map.put("line", element.getLineNumber());
			// sLine tells the template that a real line number exists; native frames and numbers
			// of 0 or less are excluded.
			map.put("sLine", !element.isNativeMethod() && element.getLineNumber() > 0);
			map.put("file", element.isNativeMethod() ? "Native Method" : (element.getFileName() != null ? element.getFileName() : "Unknown Source"));
			map.put("method", Formatter.htmlEscape(element.getMethodName()));
			map.put("class", element.getClassName());
			StringBuilder extras = new StringBuilder();
			// Only the top frame gets the waiting-on line. The lock name is split at @ into class
			// name and hash, and the owner is added when getLockOwnerId is not -1.
			if (level == 0) {
				if (threadInfo.threadInfo().getLockName() != null) {
					String[] components = threadInfo.threadInfo().getLockName().split("@");
					extras.append("- waiting on <0x").append(components[1]).append("> (a ").append(components[0]);
					long lockOwnerId = threadInfo.threadInfo().getLockOwnerId();
					if (lockOwnerId > -1) {
						extras.append(" held by thread ").append(lockOwnerId)
								.append(", ").append(Formatter.htmlEscape(threadInfo.threadInfo().getLockOwnerName()));
					}
					extras.append(")<br/>");
				}
			}

			MonitorInfo[] monitors = threadInfo.threadInfo().getLockedMonitors();
			for (MonitorInfo monitor : monitors) {
				// A held monitor is listed under the frame whose index equals its locked stack
				// depth.
				if (monitor.getLockedStackDepth() == level) {
					extras.append(" - locked <0x").append(Integer.toHexString(monitor.getIdentityHashCode())).append("> (a ").append(monitor.getClassName()).append(")<br/>");
				}
			}
			map.put("extra", extras.toString());
			maps.add(map);
		}
		return maps;
	}

	/**
	 * Returns the HTML-escaped state name, with a bold DEADLOCKED marker when the thread id is in
	 * the set; a null set skips the check.
	 */
	private static String getStateString(Set<Long> deadlockThreadIds, ExtendedThreadInfo threadInfo) {

		long id = threadInfo.threadInfo().getThreadId();
		StringBuilder str = new StringBuilder(Formatter.htmlEscape(String.valueOf(threadInfo.threadInfo().getThreadState())));
		if (deadlockThreadIds != null && deadlockThreadIds.contains(id)) {
			str.append(" / <b>DEADLOCKED</b>");
		}
		return str.toString();
	}

	public static String queryObfuscation(IObfuscator obfuscator, String convert) {
		if (!(obfuscator.isEnabled() || obfuscator.isIPObfuscationEnabled() || obfuscator.isCardObfuscationEnabled())) {
			return convert;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		String[] split = convert.split("[&]");
		for (String value : split) {
			if (!first) {
				sb.append("&");
			}
			first = false;
			String[] secondSplit = value.split("=");
			if (secondSplit.length == 1) {
				sb.append(secondSplit[0]);
			} else if (secondSplit.length == 2) {
				sb.append(secondSplit[0]).append("=").append(obfuscator.obfuscate(secondSplit[0], secondSplit[1]));
			}
		}
		return sb.toString();
	}
}
