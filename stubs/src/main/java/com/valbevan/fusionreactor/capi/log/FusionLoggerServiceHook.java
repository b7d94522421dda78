// Stand-in for the host (the APM agent), which is not available: the agent's debug switch.
package com.valbevan.fusionreactor.capi.log;

public class FusionLoggerServiceHook {
	public static final boolean FR_DEBUG = Boolean.getBoolean("fr.debug");
}
