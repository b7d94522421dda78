// Stand-in for the host (the APM agent), which is not available: a mail notification action. No SMTP: a mail is printed to
// standard output.
package com.valbevan.apm.guard.rules.api_internal.segments.std;

import com.samskivert.mustache.Mustache;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.INotificationAction;
import com.valbevan.apm.guard.api.shared.IPayloadPopulator;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MailAction extends StdSegments.Segment implements INotificationAction {
	/** The last send of every mail action given it. */
	public static final AtomicLong SHARED_LAST_SEND_RECORDING = new AtomicLong(0L);

	/** Decides, instead of an inhibitor, whether a mail goes out, and fills its payload. */
	public interface IMailActionCustomizer {
		boolean preSend(RuleExecutionContext context);

		void postSend(RuleExecutionContext context);

		boolean isInhibited();
	}

	protected final Map<String, String> settings = new HashMap<>();
	protected final Map<String, Object> replacements = new HashMap<>();
	protected TimePeriodExecutionInhibitor inhibitor;
	protected IPayloadPopulator populator;
	protected IMailActionCustomizer customizer;

	/** "key=value" strings, the inhibitor, the populator or the customizer, in any order. */
	@Override
	public void configure(Object... args) throws GuardSegmentConfigurationException {
		for (Object arg : args) {
			if (arg instanceof TimePeriodExecutionInhibitor) {
				inhibitor = (TimePeriodExecutionInhibitor) arg;
			} else if (arg instanceof IPayloadPopulator) {
				populator = (IPayloadPopulator) arg;
			} else if (arg instanceof IMailActionCustomizer) {
				customizer = (IMailActionCustomizer) arg;
			} else if (arg instanceof String && ((String) arg).contains("=")) {
				String text = (String) arg;
				settings.put(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
			} else {
				throw new GuardSegmentConfigurationException("Mail action argument not understood: " + arg);
			}
		}
		for (String pair : settings.getOrDefault("replacements", "").split(",")) {
			if (pair.contains(":")) {
				replacements.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
			}
		}
	}

	@Override
	public boolean isInhibited() {
		if (customizer != null) {
			return customizer.isInhibited();
		}
		return inhibitor == null || inhibitor.isInhibited();
	}

	/** Renders the text over the payload and the replacements, and "sends" it. */
	protected void send() {
		Map<String, Object> scope = new HashMap<>(getRuleExecutionContext().getPayload());
		scope.putAll(replacements);
		String body = Mustache.compiler().escapeHTML(Boolean.parseBoolean(settings.get("html")))
				.defaultValue("").emptyStringIsFalse(true).compile(settings.getOrDefault("text", "")).execute(scope);
		System.out.println("---- mail ----\nTo: " + settings.get("to") + "\nFrom: " + settings.get("from") + "\nServer: "
				+ settings.get("server") + "\nSubject: " + settings.get("subject") + "\n\n" + body + "---- end of mail ----");
	}
}
