package com.valbevan.fusionreactor.guard.internal.gate;

/**
 * The protection that raised an alert, named in the JSON crash protection log.
 */
public enum ProtectionType {
	RUNTIME, MEMORY, QUANTITY;

	public String getShortName() {
		return name().toLowerCase();
	}
}
