// Stand-in for the host (the APM agent), which is not available: its settings, read from a
// properties file and changed by the "set" command.
package com.valbevan.host;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Settings implements IConfiguration {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public Settings(Properties properties) {
		properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key).trim()));
	}

	public void set(String key, String value) {
		if ("__DELETE__".equals(value)) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public String getStringValue(String key) {
		return getStringValue(key, null);
	}

	@Override
	public String getStringValue(String key, String defaultValue) {
		return values.getOrDefault(key, defaultValue);
	}

	@Override
	public int getIntValue(String key) {
		return getIntValue(key, 0);
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		return (int) getLongValue(key, defaultValue);
	}

	@Override
	public long getLongValue(String key) {
		return getLongValue(key, 0);
	}

	@Override
	public long getLongValue(String key, long defaultValue) {
		try {
			return Long.parseLong(values.get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
