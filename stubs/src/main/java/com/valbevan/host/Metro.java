// Stand-in for the host (the APM agent), which is not available: the metro keeps named series,
// and its sampler posts the JVM's CPU and heap readings to them every second.
package com.valbevan.host;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Metro implements IMetroService, IMetro {
	private static final String PROCESS_CPU = "/com/valbevan/fusionreactor/apm/cpu/all/instance";
	private static final String SYSTEM_CPU = "/com/valbevan/fusionreactor/apm/cpu/all/total";
	private static final String HEAP_USED = "/com/valbevan/fusionreactor/apm/memory/heap/used";
	/** Every series made, by name. */
	public static final Map<String, TransactionSeries> SERIES = new ConcurrentHashMap<>();
	public static Metro instance;

	private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Metro sampler");
		t.setDaemon(true);
		return t;
	});

	public Metro() {
		instance = this;
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		sampler.scheduleAtFixedRate(() -> {
			post(PROCESS_CPU, new Metric<>(Math.max(0, os.getProcessCpuLoad()) * 100));
			post(SYSTEM_CPU, new Metric<>(Math.max(0, os.getCpuLoad()) * 100));
			post(HEAP_USED, new Metric<>(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024.0 / 1024.0));
		}, 0, 1, TimeUnit.SECONDS);
	}

	@Override
	public IMetro service() {
		return this;
	}

	@Override
	public void post(String series, Metric<?> metric) {
		getSeries(series).add(metric);
	}

	@Override
	public TransactionSeries getSeries(String series) {
		TransactionSeries found = SERIES.get(series);
		return found != null ? found : new TransactionSeries(series, series, "", "", "");
	}

	public void stop() {
		sampler.shutdownNow();
	}
}
