// Stand-in for the host (the APM agent), which is not available: the plain host services that
// the plug-in is handed.
package com.valbevan.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalSpan;
import com.valbevan.fusionreactor.plugin.observability.api.trace.InternalTraceAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public final class Services {
	private Services() {
	}

	/** Prints level and message to standard error. */
	public static class StderrLog implements LogService {
		private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

		@Override
		public void log(int level, String message) {
			log(null, level, message, null);
		}

		@Override
		public void log(int level, String message, Throwable exception) {
			log(null, level, message, exception);
		}

		@Override
		public void log(ServiceReference sr, int level, String message) {
			log(sr, level, message, null);
		}

		@Override
		public void log(ServiceReference sr, int level, String message, Throwable exception) {
			System.err.println("[" + (level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level)) + "] " + message
					+ (exception == null ? "" : " (" + exception + ")"));
		}
	}

	/** The licence server: it always refuses. */
	public static class RefusingLicence implements IODLicenseService {
		@Override
		public boolean isLicensed() {
			return false;
		}
	}

	/** Appends each line to a file named after its prefix in the log folder, and echoes it. */
	public static class FusionLogger implements IFusionLoggerService {
		private final Path folder;

		public FusionLogger(Path folder) {
			this.folder = folder;
		}

		@Override
		public synchronized void log(String prefix, String line) {
			try {
				Files.createDirectories(folder);
				Files.write(folder.resolve(prefix + ".log"), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.out.println("[" + prefix + " log] " + line);
		}

		@Override
		public String toLogString(Object value) {
			return value == null ? "-" : value.toString().replace(' ', '_');
		}

		@Override
		public String toLogQuotedString(String value) {
			return "\"" + (value == null ? "" : value.replace("\"", "\\\"")) + "\"";
		}
	}

	/** Masks every value when enabled. */
	public static class Obfuscator implements IObfuscator {
		private final boolean enabled;

		public Obfuscator(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public boolean isIPObfuscationEnabled() {
			return false;
		}

		@Override
		public boolean isCardObfuscationEnabled() {
			return false;
		}

		@Override
		public String obfuscate(String name, String value) {
			return "*".repeat(value.length());
		}
	}

	public static class JsonSerializer implements IJsonSerializer {
		private final ObjectMapper mapper = new ObjectMapper();

		@Override
		public String serialize(Object value) {
			try {
				return mapper.writeValueAsString(value);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Cloud log and trace shipping: shipping is on, and what is shipped is printed. */
	public static class Observability implements ILogAPI, InternalTraceAPI {
		@Override
		public boolean shippingEnabledForLogDataType(FrLogDataType type) {
			return true;
		}

		@Override
		public void submitLog(String source, String logger, String message, Level level, Throwable thrown, boolean raw, String threadName,
				Map<String, Object> attributes, Map<String, String> labels) {
			System.out.println("[json log] " + logger + " " + level + " labels " + labels + "\n" + message);
		}

		@Override
		public InternalSpan createCrashProtectionSpan(String id, String type, long threshold, String txnId, double value, String url,
				String txnTraceId, String action) {
			String traceId = UUID.randomUUID().toString().replace("-", "");
			return new InternalSpan() {
				@Override
				public String getTraceId() {
					return traceId;
				}

				@Override
				public void addInternalLinkToTxn(BaseTransaction txn) {
					txn.setInternalProperty("CrashProtection.traceId", traceId);
				}

				@Override
				public void close() {
					System.out.println("[span] crash protection " + type + " " + id + " trace " + traceId + " for " + txnId + " (" + url + "): value "
							+ value + ", threshold " + threshold + ", action " + action);
				}
			};
		}
	}
}
