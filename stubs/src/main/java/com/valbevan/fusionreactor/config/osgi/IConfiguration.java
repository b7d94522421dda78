// Stand-in for the host (the APM agent), which is not available: the agent's settings. A missing key gives the default, else
// null, false or 0.
package com.valbevan.fusionreactor.config.osgi;

public interface IConfiguration {
	String getStringValue(String key);

	String getStringValue(String key, String defaultValue);

	int getIntValue(String key);

	int getIntValue(String key, int defaultValue);

	long getLongValue(String key);

	long getLongValue(String key, long defaultValue);

	boolean getBooleanValue(String key);

	boolean getBooleanValue(String key, boolean defaultValue);
}
