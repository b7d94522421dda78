// Stand-in for the host (the APM agent), which is not available: looks services up in the framework.
package com.valbevan.fusionreactor.plugin.toolkit.services;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OSGIServiceFinder {
	/** Set by the host when the framework starts. */
	public static volatile BundleContext context;

	public static Object findService(Class<?> type) {
		BundleContext ctx = context;
		ServiceReference<?> ref = ctx == null ? null : ctx.getServiceReference(type.getName());
		return ref == null ? null : ctx.getService(ref);
	}
}
