// Stand-in for the host (the APM agent), which is not available: told when the agent's licence changes.
package com.valbevan.fusionreactor.osgi.fwh;

public interface IFrameworkLicenseCallback {
	void licenseChanged(License oldLicense, License newLicense);
}
