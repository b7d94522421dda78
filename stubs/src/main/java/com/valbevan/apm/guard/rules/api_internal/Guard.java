// Stand-in for the host (the APM agent), which is not available: the guard: committed rules run every second on its thread.
package com.valbevan.apm.guard.rules.api_internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.log.LogService;

public class Guard implements IGuard {
	public static Guard instance;

	public final LogService log;
	private final Map<GuardRule, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Guard");
		t.setDaemon(true);
		return t;
	});

	public Guard(LogService log) {
		this.log = log;
		instance = this;
	}

	public void commit(GuardRule rule) {
		RuleRunner runner = new RuleRunner(log, "Guard");
		scheduled.computeIfAbsent(rule, r -> thread.scheduleWithFixedDelay(() -> runner.execute(r), 1, 1, TimeUnit.SECONDS));
	}

	@Override
	public void runNow(GuardRule rule) {
		new RuleRunner(log, Thread.currentThread().getName()).execute(rule);
	}

	@Override
	public void removeRule(GuardRule rule) {
		ScheduledFuture<?> run = scheduled.remove(rule);
		if (run != null) {
			run.cancel(false);
		}
	}

	public void stop() {
		thread.shutdownNow();
	}
}
