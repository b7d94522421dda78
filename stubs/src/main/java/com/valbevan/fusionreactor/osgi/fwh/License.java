// Stand-in for the host (the APM agent), which is not available: a licence as the agent hands it to licence callbacks.
package com.valbevan.fusionreactor.osgi.fwh;

public class License {
}
