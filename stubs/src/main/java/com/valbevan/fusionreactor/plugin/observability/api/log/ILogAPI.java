// Stand-in for the host (the APM agent), which is not available: cloud log shipping.
package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.Map;
import java.util.logging.Level;

public interface ILogAPI {
	boolean shippingEnabledForLogDataType(FrLogDataType type);

	void submitLog(String source, String logger, String message, Level level, Throwable thrown, boolean raw, String threadName,
			Map<String, Object> attributes, Map<String, String> labels);
}
