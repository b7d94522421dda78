// Stand-in for the host (the APM agent), which is not available: the agent's JSON writer.
package com.valbevan.fusionreactor.osgi;

public interface IJsonSerializer {
	String serialize(Object value);
}
