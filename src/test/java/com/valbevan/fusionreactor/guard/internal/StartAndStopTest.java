/*
 * Drives one start-to-quit run on the host: the startup log line with an ABORT strategy for
 * request counts, a quantity limit of 1 that refuses the second of two overlapping requests with
 * the abort settings, the listing that still shows the first request running, and the queue runner
 * thread being gone after quit.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.host.WebRequest;

import org.junit.Test;

public class StartAndStopTest extends HostTestSupport {

	@Test
	public void startsRefusedThenAQuantityLimitRefusesTheSecondRequestAndQuitStopsEverything() throws Exception {
		start("crashprotection.requests.survival_strategy", "ABORT");
		assertTrue(output().contains("licence refused, so no protection is set up; template found"));
		assertTrue(threadRunning("Request Queue Runner"));

		host.set("crashprotection.requests", "1");
		WebRequest first = host.request("/a", 1500, null);
		// The 200 ms pause lets the first 1500 ms request be running before the second arrives, so
		// with a limit of 1 only the second is refused.
		Thread.sleep(200);
		WebRequest second = host.request("/a", 1500, null);

		assertTrue(ended(second).matches("refused: Transaction rejected by \\w+ Request Quantity Protection.*"));
		assertTrue(ended(second).contains("ABORT_STRATEGY=MESSAGE"));
		assertTrue(ended(second).contains("ABORT_DATA=Service temporarily unavailable"));
		assertTrue(ended(second).contains("ABORT_REDIRECT_WITH_PARAMS=false"));
		assertEquals(ETransactionGuardStatus.GD_REJECTED_BOUNCED, guardStatus(second));
		host.list();
		assertTrue(output().contains("  " + first.getPerFlavorTransactionId() + " /a RUNNING"));
		assertTrue(ended(first).startsWith("completed"));

		host.quit();
		host = null;
		assertFalse(threadRunning("Request Queue Runner"));
	}

	private static boolean threadRunning(String name) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains(name) && t.isAlive());
	}
}
