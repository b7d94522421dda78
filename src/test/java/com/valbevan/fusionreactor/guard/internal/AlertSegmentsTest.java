/*
 * Runs single guard rule segments by wrapping them in a GuardRule whose payload holds a
 * "TransactionList" and running it once or twice through host.component.guard.runNow. The tests
 * check that a guard status already on a transaction is kept, that the protection logger prints
 * one line per transaction that has a status and never repeats it on a later run, and that
 * FRThreadSpawnAction hands each transaction to its own clone of the segments after it. They also
 * check how the JSON alert body maps payload keys and what happens when a JSON log is over its
 * size limit.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.internal.gate.ProtectionType;
import com.valbevan.fusionreactor.guard.internal.gate.TransactionListJsonLoggerAction;
import com.valbevan.fusionreactor.guard.internal.gate.TransactionListJsonLoggerAction.CrashProtectionAlertBody;
import com.valbevan.host.Services;
import com.valbevan.host.WebRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The rule segments that the timeout rule and the gates' notification rules rest on. */
public class AlertSegmentsTest extends HostTestSupport {

	/**
	 * With no pairs this loads stubs/guard.properties unchanged and starts capturing System.out,
	 * so every test here has a host and an output() to read.
	 */
	@Before
	public void startHost() throws Exception {
		start();
	}

	/**
	 * Segments run in the order given; the transactions go under "TransactionList", the payload
	 * key the segments read as their input list.
	 */
	private static GuardRule rule(List<BaseTransaction> txns, IGuardRuleSegment... segments) {
		GuardRule rule = new GuardRule("test rule", "for a test");
		for (IGuardRuleSegment segment : segments) {
			rule.add(segment);
		}
		rule.getRuleExecutionContext().getPayload().put("TransactionList", txns);
		return rule;
	}

	@Test
	public void theFirstGuardStatusSetWins() {
		// queued already carries GD_ENQUEUED and keeps it through both setters; fresh takes
		// GD_ACCEPTED_NOTIFY from the first setter, and the second setter's
		// GD_TIMEDOUT_ABORTED_RULE does not replace it.
		WebRequest queued = new WebRequest("/q", "localhost", null);
		queued.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_ENQUEUED);
		WebRequest fresh = new WebRequest("/f", "localhost", null);
		host.component.guard.runNow(rule(Arrays.asList(queued, fresh), new FRGuardStatusSetter(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY),
				new FRGuardStatusSetter(ETransactionGuardStatus.GD_TIMEDOUT_ABORTED_RULE)));
		assertEquals(ETransactionGuardStatus.GD_ENQUEUED, guardStatus(queued));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(fresh));
	}

	@Test
	public void theProtectionLogWritesOneLinePerTransactionInItsColumnsAndSkipsOnesWithoutStatus() {
		WebRequest notified = new WebRequest("/n", "localhost", "a=1");
		notified.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_ACCEPTED_NOTIFY);
		WebRequest unmarked = new WebRequest("/u", "localhost", null);
		// The lambda supplies 2500 as every transaction's value and 2000 is the threshold; both
		// turn up in the expected line, value first.
		FRProtectionLogger logger = new FRProtectionLogger(new Services.FusionLogger(java.nio.file.Paths.get("target/log")), 42L,
				FRProtectionLogger.EFRGuardRuleSource.TIMEOUT_PROT, 2000, txn -> 2500L, host.settings);
		GuardRule rule = rule(Arrays.asList(notified, unmarked), logger);
		// Running the same rule twice and still counting one line shows a logged transaction is
		// not logged again, while unmarked, which has no guard status, is never logged.
		host.component.guard.runNow(rule);
		host.component.guard.runNow(rule);
		assertEquals(1, count("[crashprotection log] "));
		// Columns with nothing to show print as "-", the alert text prints as "", and the URL is
		// joined with its query as /n?a=1.
		assertTrue(output().matches("(?s).*\\[crashprotection log\\] \\d+ 4 42 TimeoutProtection NOTIFY - - - - 2500 2000 - \"\" "
				+ notified.getPerFlavorTransactionId() + " /n\\?a=1 NASCENT \\d+ms\n.*"));
	}

	@Test
	public void eachSpawnedRunSeesOnlyItsOwnTransactionAndTheSpawnStopsTheRule() {
		List<Object> seen = Collections.synchronizedList(new ArrayList<>());
		Recorder recorder = new Recorder(seen, "original");
		WebRequest a = new WebRequest("/a", "localhost", null);
		WebRequest b = new WebRequest("/b", "localhost", null);
		List<BaseTransaction> both = new ArrayList<>(Arrays.asList(a, b));
		// The spawn action comes first, so the recorder only runs as clones, one per transaction.
		GuardRule rule = rule(both, new FRThreadSpawnAction(), recorder);
		host.component.guard.runNow(rule);
		// Two entries, both tagged "clone", mean the original recorder never ran and each clone's
		// list held exactly one transaction.
		assertEquals(2, seen.size());
		assertTrue(seen.contains(Arrays.asList("clone", a)));
		assertTrue(seen.contains(Arrays.asList("clone", b)));
		// The spawn leaves the rule's own list as it was, with both transactions in order.
		assertEquals(Arrays.asList(a, b), rule.getRuleExecutionContext().getPayload().get("TransactionList"));
	}

	/** Records which copy ran and the transactions it saw. */
	private static class Recorder extends FRGuardStatusSetter {
		/**
		 * Shared with every clone, so the test sees what all copies recorded.
		 */
		private final List<Object> seen;
		/**
		 * Set to "original" for the instance placed in the rule and "clone" for copies, so the
		 * test can tell which one ran.
		 */
		private final String tag;

		Recorder(List<Object> seen, String tag) {
			// Extends FRGuardStatusSetter only to get a segment that can be cloned; the status
			// passed here is never set because execute is replaced.
			super(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY);
			this.seen = seen;
			this.tag = tag;
		}

		@Override
		public Recorder clone() {
			// Returns a fresh Recorder tagged "clone" but sharing the same seen list.
			return new Recorder(seen, "clone");
		}

		@Override
		public boolean execute() {
			List<Object> run = new ArrayList<>();
			run.add(tag);
			// Copies the list into a new one at run time, so later changes to the payload cannot
			// alter what was recorded.
			run.addAll((List<?>) getRuleExecutionContext().getPayload().get("TransactionList"));
			seen.add(run);
			return true;
		}
	}

	@Test
	public void theJsonBodyIsBuiltFromThePayloadKeys() {
		Map<String, Object> payload = new HashMap<>();
		payload.put("alerttext", "alert");
		payload.put("threshold", "2000");
		payload.put("actualValue", "2500");
		payload.put("requests", "3");
		payload.put("tr_url", "/slow");
		payload.put("tr_query", "id=7");
		payload.put("tr_id", 7L);
		payload.put("tr_hasJdbcSummary", true);
		payload.put("tr_jdbcRun", 4L);
		Map<String, Object> running = new HashMap<>();
		running.put("url", "/other");
		payload.put("runningReq", Collections.singletonList(running));
		Map<String, Object> thread = new HashMap<>();
		thread.put("name", "worker");
		thread.put("id", 9L);
		// showLocks false makes the body drop the locks text, so locks comes out null even though
		// "hidden" is set.
		thread.put("showLocks", false);
		thread.put("locks", "hidden");
		thread.put("trace", Collections.singletonList(Collections.singletonMap("line", 12)));
		payload.put("threads", Collections.singletonList(thread));

		// Each body field comes from a payload key: "tr_" keys fill triggeringRequest,
		// "runningReq" fills runningRequests, "threads" fills threads.
		CrashProtectionAlertBody body = CrashProtectionAlertBody.fromPayload(payload, "d/s/1", "runtime");
		assertEquals("alert", body.alertText);
		assertEquals("2500", body.actualValue);
		assertEquals("3", body.requests);
		assertEquals("/slow", body.triggeringRequest.url);
		assertEquals(Long.valueOf(7), body.triggeringRequest.id);
		assertEquals(Long.valueOf(4), body.triggeringRequest.jdbc.run);
		// No "tr_" key for a stream is put, so stream stays null.
		assertNull(body.triggeringRequest.stream);
		assertEquals("/other", body.runningRequests.get(0).url);
		assertEquals(Integer.valueOf(12), body.threads.get(0).trace.get(0).line);
		assertNull(body.threads.get(0).locks);
		// In the serialized JSON, actualValue is written under the name trigger_value.
		assertTrue(FRGuardComponent.jsonSerializer.serialize(body).contains("\"trigger_value\":\"2500\""));
	}

	@Test
	public void aJsonLogOverTheSizeLimitIsDroppedButItsTransactionIsMarkedProcessed() throws Exception {
		// A size limit of 0 makes any JSON log too big.
		host.settings.set("crashprotection.logger.json.size.max", "0");
		WebRequest txn = new WebRequest("/big", "localhost", null);
		// The provider returns fixed strings, so the payload populator has alert values to fill in
		// for the transaction.
		GuardRule rule = rule(new ArrayList<>(Collections.singletonList(txn)), new TransactionListJsonLoggerAction("demo",
				FRGuardComponent.createSharedNotificationPayloadPopulator(new IFRAlertTextProvider() {
					@Override
					public String getAlertText(RuleExecutionContext context, BaseTransaction t) {
						return "text";
					}

					@Override
					public String getAlertThreshold(RuleExecutionContext context, BaseTransaction t) {
						return "1";
					}

					@Override
					public String getAlertValue(RuleExecutionContext context, BaseTransaction t) {
						return "2";
					}
				}), host.settings, host.transit, ProtectionType.RUNTIME, new Services.Observability()));
		host.component.guard.runNow(rule);
		// The oversized log is never printed.
		assertFalse(output().contains("[json log]"));
		// Even so, the transaction is marked "/_Guard/AlreadyProcessed" with the string "true".
		assertEquals("true", txn.getPropertyUnsafe("/_Guard/AlreadyProcessed"));
		// "transaction" is the key NotificationPayloadPopulator reads, so it must hold the very
		// transaction that was logged.
		assertSame(txn, rule.getRuleExecutionContext().getPayload().get("transaction"));
	}
}
