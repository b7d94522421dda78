// Stand-in for the host (the APM agent), which is not available: masks sensitive values.
package com.valbevan.fusionreactor.osgi.obfuscator;

public interface IObfuscator {
	boolean isEnabled();

	boolean isIPObfuscationEnabled();

	boolean isCardObfuscationEnabled();

	String obfuscate(String name, String value);
}
