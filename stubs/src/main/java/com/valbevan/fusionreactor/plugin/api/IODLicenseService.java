// Stand-in for the host (the APM agent), which is not available: the licence service.
package com.valbevan.fusionreactor.plugin.api;

public interface IODLicenseService {
	boolean isLicensed();
}
