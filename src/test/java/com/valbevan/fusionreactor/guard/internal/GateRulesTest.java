/*
 * Tests what the gates depend on without sending traffic: FusionGateHelper.isProtected under
 * different exception lists, the memory gate's hold time driven by hand, and how an unknown
 * survival strategy behaves. The first test builds Settings in memory; the other two start a host.
 * The hold-time test pulls the gate and its updater rule out by reflection and runs the updater's
 * sampling segment itself.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.internal.gate.FRMemoryProtectionGate;
import com.valbevan.fusionreactor.guard.internal.gate.FusionGateHelper;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;
import com.valbevan.host.Settings;
import com.valbevan.host.WebRequest;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** What the memory, CPU and quantity gates rest on: which requests are protected, the hold time, the strategies. */
public class GateRulesTest extends HostTestSupport {

	/**
	 * Takes key/value pairs in turn, so the count must be even; an odd count fails on pairs[i +
	 * 1].
	 */
	private static Settings settings(String... pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return new Settings(p);
	}

	/**
	 * The list is reloaded on each call, so settings changed by the test after a first check take
	 * effect on the next one.
	 */
	private static boolean isProtected(String uri, Settings settings) throws Exception {
		IncludeExcludeList list = FRSListSelectionAction.loadProtectionExceptions(settings);
		return FusionGateHelper.isProtected(new WebRequest(uri, "localhost", null), list, settings);
	}

	@Test
	public void exceptionListsDecideWhichWebRequestsAreProtected() throws Exception {
		// With exceptions inactive a web request is protected even with no list, while a
		// JDBCRequest is not protected under empty settings.
		assertTrue(FusionGateHelper.isProtected(new WebRequest("/a", "localhost", null), null, settings("crashprotection.exception.active", "false")));
		assertFalse(FusionGateHelper.isProtected(new BaseTransaction("JDBCRequest", "select"), null, settings()));

		Settings exclude = settings("crashprotection.exception.active", "true", "crashprotection.pagelist.meaning", "EXCLUDE",
				"crashprotection.pagelist.count", "1", "crashprotection.pagelist.0.string", "/a", "crashprotection.pagelist.0.track_stats", "false");
		WebRequest excluded = new WebRequest("/a", "localhost", null);
		// Under EXCLUDE the listed page /a is left unprotected.
		assertFalse(FusionGateHelper.isProtected(excluded, FRSListSelectionAction.loadProtectionExceptions(exclude), exclude));
		// track_stats false on the matching entry sets the request's inhibit flag for extended
		// metrics.
		assertTrue("track_stats=false keeps it out of the metrics", excluded._getInhibitExtendedMetrics());
		assertTrue(isProtected("/b", exclude));

		Settings include = settings("crashprotection.exception.active", "true", "crashprotection.pagelist.meaning", "INCLUDE",
				"crashprotection.pagelist.count", "1", "crashprotection.pagelist.0.string", "/a");
		assertTrue(isProtected("/a", include));
		assertFalse(isProtected("/b", include));

		// A scope of ALL still applies the entry to the gates, but TIMEOUT confines it to another
		// protection, so /a no longer counts as included.
		include.set("crashprotection.pagelist.0.scope", "ALL");
		assertTrue(isProtected("/a", include));
		include.set("crashprotection.pagelist.0.scope", "TIMEOUT");
		assertFalse("a rule scoped to another protection leaves the gates out", isProtected("/a", include));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// NoSuchFieldException if the name is absent.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	@Test
	public void theConditionIsSetOnlyAfterTheHoldTimeAndAnyRecoveryRestartsIt() throws Exception {
		// A hold of 1 with a 1100 ms sleep below lets one reading start the clock and a later one
		// pass the hold.
		start("crashprotection.freemem.level.min", "1", "crashprotection.freemem.survival_strategy", "QUEUE");
		host.set("crashprotection.freemem", "50");
		FRMemoryProtectionGate gate = field(host.component, "mpGate");
		GuardRule updater = field(gate, "gateUpdater");
		// The updater is taken out of the guard so it cannot run on its own and overwrite the
		// readings put in the payload by hand.
		host.component.guard.removeRule(updater);
		// Segment 1 is the one that reads "MetroSeriesSamplerAction__Value" and moves the gate's
		// condition.
		IGuardRuleSegment segment = updater.getRuleSegments().get(1);
		Map<String, Object> payload = updater.getRuleExecutionContext().getPayload();
		// Long division first, so a heap of, say, 512.5 MB gives 512.0; 90 percent of it counts as
		// low against crashprotection.freemem 50, while 0.0 counts as a recovery.
		double maxMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;

		payload.put("MetroSeriesSamplerAction__Value", maxMb * 0.9);
		segment.execute();
		// canExit(null) returns true while the condition is off.
		assertTrue("the first low reading only starts the clock", gate.canExit(null));
		Thread.sleep(1100);
		segment.execute();
		assertFalse(gate.canExit(null));

		// One recovered reading clears the condition at once, and the next low reading has to wait
		// the whole hold again.
		payload.put("MetroSeriesSamplerAction__Value", 0.0);
		segment.execute();
		assertTrue(gate.canExit(null));
		payload.put("MetroSeriesSamplerAction__Value", maxMb * 0.9);
		segment.execute();
		assertTrue("the clock starts again", gate.canExit(null));
	}

	@Test
	public void anUnknownStrategyQueuesInTheQuantityGateButPassesTheMemoryGate() throws Exception {
		// Both strategies are unknown names; memory is held low with a hold of 0, yet the first
		// request still completes, while the quantity limit of 1 queues the second until the first
		// ends.
		start("crashprotection.freemem.level.min", "0", "crashprotection.freemem.survival_strategy", "BOGUS", "crashprotection.freemem", "100",
				"crashprotection.requests.survival_strategy", "BOGUS");
		host.set("crashprotection.requests", "1");
		WebRequest first = host.request("/a", 1000, null);
		Thread.sleep(200);
		WebRequest second = host.request("/b", 10, null);
		assertTrue(ended(first).startsWith("completed"));
		assertTrue(ended(second).startsWith("queued, then released and completed"));
	}
}
