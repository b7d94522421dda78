/*
 * Tests the quantity gate's counting, the request queue's release order and how a
 * crashProtectionChangeEvent decides between updating the gate in place and rebuilding it. The
 * queue test registers an exit criterion as an OSGi service and blocks each request on its own
 * thread in enqueue. The event test compares gate identity read by reflection.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.guard.internal.gate.FRRequestQuantityGate;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.host.WebRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

/** What the quantity gate, the request queue and the settings change rest on. */
public class QueueRulesTest extends HostTestSupport {

	@Test
	public void aRequestPassedByTheGateCountsUntilItLeavesNascent() throws Exception {
		start("crashprotection.requests.survival_strategy", "ABORT");
		host.set("crashprotection.requests", "1");
		FRRequestQuantityGate gate = (FRRequestQuantityGate) RequestQuantityAndQueueTest.rqGate(host.component);
		WebRequest inFlight = new WebRequest("/a", "localhost", null);
		assertTrue(gate.canExit(null));
		// test counts the request while it is still NASCENT, before it starts running.
		gate.test(inFlight);
		assertFalse("counted before it runs", gate.canExit(null));
		// Once RUNNING, the request is no longer counted, so the gate opens again.
		inFlight._setStatus(ETransactionStatus.RUNNING);
		assertTrue("not in transit, so no longer counted", gate.canExit(null));
	}

	@Test
	public void theQueueReleasesInOrderAndEachPassStopsAtTheFirstEntryThatStays() throws Exception {
		start();
		Set<String> mayLeave = Collections.synchronizedSet(new HashSet<>());
		// The criterion lets a transaction leave only once its URI is in mayLeave.
		ServiceRegistration<?> criterion = OSGIServiceFinder.context.registerService(IFRRequestQueue.IFRQueueExitCriterion.class.getName(),
				(IFRRequestQueue.IFRQueueExitCriterion) txn -> mayLeave.contains(txn.getDescription()), null);
		List<String> left = Collections.synchronizedList(new ArrayList<>());
		List<Thread> waiting = new ArrayList<>();
		for (String uri : new String[] { "/first", "/second" }) {
			Thread thread = new Thread(() -> {
				BaseTransaction txn = new WebRequest(uri, "localhost", null);
				// enqueue blocks until release, so each request waits on its own thread.
				host.queue.enqueue(txn, new IFRRequestQueue.IQueueStateListener() {
					@Override
					public void hasEnqueued(BaseTransaction t) {
					}

					@Override
					public void willDequeue(BaseTransaction t) {
						left.add(t.getDescription());
					}
				});
			});
			thread.start();
			waiting.add(thread);
			// The pause makes /first enter the queue before /second.
			Thread.sleep(100);
		}
		// /second may leave, but a pass stops at /first, which must stay, so after 400 ms both are
		// still queued.
		mayLeave.add("/second");
		Thread.sleep(400);
		assertEquals(2, host.queue.getSize());
		mayLeave.add("/first");
		for (Thread thread : waiting) {
			thread.join(5000);
		}
		// Once /first may leave, both go, in the order they came.
		assertEquals(List.of("/first", "/second"), left);
		criterion.unregister();
	}

	@Test
	public void onlyTheLimitAsTheOneCountedPropertyUpdatesTheGateInPlace() throws Exception {
		start("crashprotection.requests.survival_strategy", "ABORT");
		host.set("crashprotection.requests", "1");
		Object gate = RequestQuantityAndQueueTest.rqGate(host.component);
		Map<String, Object> deleteAndNonString = new HashMap<>();
		// Beside the limit there is a deletion marker and a non-String value, and with only those
		// the gate is updated in place.
		deleteAndNonString.put("crashprotection.requests", "4");
		deleteAndNonString.put("crashprotection.freemem", "__DELETE__");
		deleteAndNonString.put("some.number", 7);
		host.component.handleEvent(new Event("crashProtectionChangeEvent", deleteAndNonString));
		assertSame(gate, RequestQuantityAndQueueTest.rqGate(host.component));

		Map<String, Object> twoStrings = new HashMap<>(deleteAndNonString);
		// A second String value makes the change more than the limit, so the gate is rebuilt.
		twoStrings.put("crashprotection.freemem", "10");
		host.component.handleEvent(new Event("crashProtectionChangeEvent", twoStrings));
		assertNotSame(gate, RequestQuantityAndQueueTest.rqGate(host.component));
		gate = RequestQuantityAndQueueTest.rqGate(host.component);

		// Deleting the limit also rebuilds the gate.
		host.component.handleEvent(new Event("crashProtectionChangeEvent", Collections.singletonMap("crashprotection.requests", "__DELETE__")));
		assertNotSame(gate, RequestQuantityAndQueueTest.rqGate(host.component));
	}
}
