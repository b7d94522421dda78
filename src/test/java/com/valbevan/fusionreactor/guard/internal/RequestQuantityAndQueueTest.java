/*
 * Drives the request quantity gate and the queue through the host with a small limit, checking
 * queueing, queue timeouts, NOTIFY, live limit changes, kills, the licence callback and release on
 * quit. overTheLimit builds the usual case: one request holding the only slot and a second
 * arriving over it. rqGate reads the private gate field so tests can compare its identity before
 * and after a change.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.host.WebRequest;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestQuantityAndQueueTest extends HostTestSupport {
	private static final String QUANTITY = "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/";

	static Object rqGate(FRGuardComponent component) throws Exception {
		// Read from FRGuardComponent by reflection, so a rebuilt gate shows up as a different
		// object.
		Field field = FRGuardComponent.class.getDeclaredField("rqGate");
		field.setAccessible(true);
		return field.get(component);
	}

	/** With a limit of one and the strategy given, a request runs ms and a second one comes over the limit. */
	private WebRequest overTheLimit(String strategy, long ms, String... settings) throws Exception {
		// The strategy pair goes last and wins over any same key in settings; e.g.
		// ("crashprotection.queue_timeout", "1") grows to four entries.
		String[] all = java.util.Arrays.copyOf(settings, settings.length + 2);
		all[settings.length] = "crashprotection.requests.survival_strategy";
		all[settings.length + 1] = strategy;
		start(all);
		host.set("crashprotection.requests", "1");
		host.request("/a", ms, null);
		// The pause lets /a take the only slot before /b arrives.
		Thread.sleep(200);
		return host.request("/b", 10, null);
	}

	@Test
	public void overTheLimitARequestWaitsInTheQueueUntilOneFinishes() throws Exception {
		start("crashprotection.requests.survival_strategy", "QUEUE_notify");
		host.set("crashprotection.requests", "2");
		WebRequest first = host.request("/a", 1500, null);
		WebRequest second = host.request("/a", 1500, null);
		Thread.sleep(200);
		WebRequest third = host.request("/a", 1500, null);
		Thread.sleep(300);
		host.list();
		// 300 ms after arriving, the third request is listed as QUEUED, and one mail has gone out.
		assertTrue(output().contains("  " + third.getPerFlavorTransactionId() + " /a QUEUED"));
		assertEquals(1, count("Subject: [Request Quantity Protection]"));

		assertTrue(ended(third).startsWith("queued, then released and completed"));
		// The third waits about 1300 ms for a slot, as the first ends 1500 ms after starting and
		// the third came 200 ms later, then runs 1500 ms: about 2800 ms, at least 2500.
		assertTrue(third.getDuration() >= 2500);
		assertTrue(ended(first).startsWith("completed"));
		assertTrue(ended(second).startsWith("completed"));
	}

	@Test
	public void aQueuedRequestTimesOutAfterTheQueueTimeout() throws Exception {
		WebRequest waiting = overTheLimit("QUEUE", 3000, "crashprotection.queue_timeout", "1");
		assertTrue(ended(waiting).matches("queued, then timed out: Transaction timed out in the queue by \\w+ Request Quantity Protection.*"));
		// The timeout of 1 ends the wait while /a is still running its 3000 ms, well under 2500
		// ms.
		assertTrue(waiting.getDuration() < 2500);
		assertEquals(ETransactionGuardStatus.GD_REJECTED_QUEUED, guardStatus(waiting));
		assertEquals(1, posted(QUANTITY + "QueueTimeout"));
	}

	@Test
	public void notifyLetsTheRequestOverTheLimitRunWithAMail() throws Exception {
		WebRequest over = overTheLimit("NOTIFY", 1000);
		assertTrue(ended(over).startsWith("completed"));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(over));
		assertEquals(1, count("RequestProtection NOTIFY"));
		assertEquals(1, count("Subject: [Request Quantity Protection]"));
	}

	@Test
	public void theLimitAloneChangesInPlaceAndAnyOtherSettingRebuilds() throws Exception {
		start("crashprotection.requests.survival_strategy", "ABORT");
		host.set("crashprotection.requests", "1");
		Object gate = rqGate(host.component);
		// Only the limit changes, so the same gate stays, and two 500 ms requests running side by
		// side both complete under the new limit.
		host.set("crashprotection.requests", "5");
		assertSame(gate, rqGate(host.component));
		WebRequest a = host.request("/a", 500, null);
		WebRequest b = host.request("/b", 500, null);
		assertTrue(ended(a).startsWith("completed"));
		assertTrue(ended(b).startsWith("completed"));

		// Any other setting replaces the gate.
		host.set("crashprotection.queue_timeout", "3");
		assertNotSame(gate, rqGate(host.component));
	}

	@Test
	public void killSoftKillsARunningRequestRejectsAQueuedOneAndAbortsAnythingElse() throws Exception {
		start("crashprotection.requests.survival_strategy", "QUEUE");
		host.set("crashprotection.requests", "1");
		WebRequest running = host.request("/run", 10000, null);
		Thread.sleep(200);
		WebRequest queued = host.request("/queued", 10, null);
		Thread.sleep(200);

		// Killing a queued request ends it as a queue timeout; killing a running one soft-kills it
		// with GD_MANUAL_KILL.
		assertTrue(host.kill(queued.getPerFlavorTransactionId()));
		assertTrue(ended(queued).startsWith("queued, then timed out"));
		assertTrue(host.kill(running.getPerFlavorTransactionId()));
		assertTrue(ended(running).startsWith("soft-killed"));
		assertEquals(ETransactionGuardStatus.GD_MANUAL_KILL, guardStatus(running));

		CompletableFuture<BaseTransaction> made = new CompletableFuture<>();
		CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
		Thread worker = new Thread(() -> {
			// The transaction is created on the worker thread, and killing it is expected to
			// interrupt that thread's 10000 ms sleep.
			made.complete(new BaseTransaction("JDBCRequest", "select 1"));
			try {
				Thread.sleep(10000);
				interrupted.complete(false);
			} catch (InterruptedException e) {
				interrupted.complete(true);
			}
		});
		worker.start();
		BaseTransaction other = made.get(5, TimeUnit.SECONDS);
		assertTrue(host.component.kill(other));
		assertEquals(ETransactionStatus.KILLED, other.getStatus());
		assertEquals(ETransactionGuardStatus.GD_MANUAL_KILL, other.getPropertyUnsafe("/_Guard/Status"));
		assertTrue(interrupted.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void aLicenceCallbackWithoutATransitionChangesNothing() throws Exception {
		start("crashprotection.requests.survival_strategy", "ABORT");
		host.set("crashprotection.requests", "1");
		Object gate = rqGate(host.component);
		// The callback prints "licence: refused" and keeps the same gate object.
		host.licence();
		assertTrue(output().contains("licence: refused"));
		assertSame(gate, rqGate(host.component));
	}

	@Test
	public void quitReleasesTheQueuedRequests() throws Exception {
		WebRequest queued = overTheLimit("QUEUE", 3000);
		Thread.sleep(200);
		// host is cleared so stop does not quit it a second time.
		host.quit();
		host = null;
		// Quitting releases the queued request, which then completes.
		assertTrue(ended(queued).startsWith("queued, then released and completed"));
	}
}
