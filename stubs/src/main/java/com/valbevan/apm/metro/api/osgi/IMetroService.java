// Stand-in for the host (the APM agent), which is not available: the metro's OSGi service.
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

public interface IMetroService {
	IMetro service();
}
