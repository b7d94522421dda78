// Stand-in for the host (the APM agent), which is not available: the agent's version.
package com.valbevan.fusionreactor.api;

public interface IVersion {
	String getVersion();
}
