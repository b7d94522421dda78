/*
 * Drives memory and CPU protection end to end through the host: each test sets a hold time and a
 * survival strategy, pushes the threshold so the condition holds, sends requests and checks how
 * each one ended. Alongside that it checks the guard status, the posted rejection or queue-timeout
 * counter, the protection log line and the mail subject.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.host.WebRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MemoryAndCpuProtectionTest extends HostTestSupport {
	private static final String MEMORY = "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/";

	@Test
	public void lowMemoryRefusesAProtectedRequestAndAlerts() throws Exception {
		// A hold of 0 with freemem 100 sets the condition at once, so the first protected request
		// is refused.
		start("crashprotection.freemem.level.min", "0", "crashprotection.freemem.survival_strategy", "ABORT_notify");
		host.set("crashprotection.freemem", "100");
		WebRequest request = host.request("/a", 100, null);

		assertTrue(ended(request).matches("refused: Transaction rejected by \\w+ Memory Protection \\{.*"));
		assertEquals(ETransactionGuardStatus.GD_REJECTED_BOUNCED, guardStatus(request));
		assertEquals(1, posted(MEMORY + "Rejection"));
		assertEquals(1, count("MemoryProtection REJECTED"));
		assertEquals(1, count("Subject: [Memory Protection] "));
		assertTrue(output().contains("Rejected Protection - Memory Alert: Free memory: "));
	}

	@Test
	public void notifyLetsTheRequestRunAndQueueTimesItOutWhileMemoryStaysLow() throws Exception {
		// A one-unit queue timeout makes the queued request below end by timeout after at least
		// 1000 ms.
		start("crashprotection.freemem.level.min", "0", "crashprotection.freemem.survival_strategy", "NOTIFY", "crashprotection.queue_timeout", "1");
		host.set("crashprotection.freemem", "100");
		WebRequest notified = host.request("/n", 100, null);
		assertTrue(ended(notified).startsWith("completed"));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(notified));
		// No mail setting is given, so the single mail comes from the NOTIFY strategy alone.
		assertEquals("NOTIFY alone turns the mail on", 1, count("Subject: [Memory Protection]"));

		// The strategy is switched on the running host, with no restart.
		host.set("crashprotection.freemem.survival_strategy", "QUEUE");
		WebRequest queued = host.request("/q", 100, null);
		assertTrue(ended(queued).matches("queued, then timed out: Transaction timed out in the queue by \\w+ Memory Protection.*"));
		assertTrue(queued.getDuration() >= 1000);
		assertEquals(ETransactionGuardStatus.GD_REJECTED_QUEUED, guardStatus(queued));
		assertEquals(1, posted(MEMORY + "QueueTimeout"));
	}

	@Test
	public void withAHoldTimeTheConditionComesOnlyAfterReadingsStayLowThatLong() throws Exception {
		// With a hold of 2, a request sent straight away still completes; after sleeping 4000 ms
		// the condition has held long enough and the next one is refused.
		start("crashprotection.freemem.level.min", "2", "crashprotection.freemem.survival_strategy", "ABORT");
		host.set("crashprotection.freemem", "100");
		assertTrue(ended(host.request("/early", 10, null)).startsWith("completed"));
		Thread.sleep(4000);
		assertTrue(ended(host.request("/late", 10, null)).startsWith("refused"));
	}

	@Test
	public void highCpuRefusesWithAMailThroughThePreprocessorAndLogsTheReading() throws Exception {
		start("crashprotection.freeCPU.level.min", "0", "crashprotection.freeCPU.survival_strategy", "ABORT_notify");
		// The threshold -1 is echoed in the log lines checked below.
		host.set("crashprotection.freeCPU", "-1");
		// Before the updater rule's first run, the gate samples the CPU itself.
		WebRequest request = host.request("/a", 100, null);

		assertTrue(ended(request).matches("refused: Transaction rejected by \\w+ CPU Protection.*"));
		assertEquals(1, posted("/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection"));
		assertTrue(output().matches("(?s).*CPUProtection REJECTED \\d+ -1 .*"));
		assertEquals(1, count("Subject: [CPU Protection] "));
		Matcher alert = Pattern.compile("Rejected Protection - CPU Alert: Free CPU: ([-\\d.]+)%, used CPU: ([-\\d.]+)%").matcher(output());
		assertTrue(alert.find());
		// The free and used CPU figures in the alert text add up to 100 within 0.01.
		assertEquals(100, Double.parseDouble(alert.group(1)) + Double.parseDouble(alert.group(2)), 0.01);
		// The NOTIFY line comes later from the updater rule, so the test waits for it before
		// matching.
		awaitOutput("CPUProtection NOTIFY ");
		assertTrue(output().matches("(?s).*CPUProtection NOTIFY \\d+ -1 .*"));
		// The output must not contain Integer.MAX_VALUE.
		assertFalse(output().contains(String.valueOf(Integer.MAX_VALUE)));
	}

	@Test
	public void anExcludedPagePassesUntouched() throws Exception {
		// No pagelist meaning is set, and the test shows the listed page is left out of
		// protection.
		start("crashprotection.freemem.level.min", "0", "crashprotection.freemem.survival_strategy", "ABORT", "crashprotection.exception.active", "true",
				"crashprotection.pagelist.count", "1", "crashprotection.pagelist.0.string", "/health");
		host.set("crashprotection.freemem", "100");
		WebRequest health = host.request("/health", 10, null);
		assertTrue(ended(health).startsWith("completed"));
		// The excluded request gets no guard status at all, while /a is still refused.
		assertNull(guardStatus(health));
		assertTrue(ended(host.request("/a", 10, null)).startsWith("refused"));
	}
}
