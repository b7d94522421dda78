/*
 * Checks the request timeout protection in three setups. NOTIFY_notify lets slow requests finish
 * but marks and logs each one and mails once. ABORT_notify soft-kills a 20 s request, posts it to
 * the timeout counter series and mails. Page-list exclusions keep a request from being marked at
 * all. Each test sets the timeout to 1, which the assertions read back as a 1000 ms threshold, and
 * then runs requests longer than that.
 */
package com.valbevan.fusionreactor.guard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.host.WebRequest;

import java.util.Arrays;

import org.junit.Test;

public class TimeoutProtectionTest extends HostTestSupport {
	private static final String TIMEOUT_SERIES = "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection";

	@Test
	public void notifyMarksEachSlowRequestAndSendsOneMailAndOneJsonLogWithinTheDelay() throws Exception {
		start("crashprotection.request_timeout.survival_strategy", "NOTIFY_notify");
		host.set("crashprotection.request_timeout", "1");
		WebRequest slow = host.request("/slow", 3000, "id=7");
		// Both 3000 ms requests outlive the 1 s limit, and the mail checked below lists them as 2
		// running.
		Thread.sleep(300);
		WebRequest second = host.request("/slow2", 3000, null);

		assertTrue(ended(slow).startsWith("completed"));
		assertTrue(ended(second).startsWith("completed"));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(slow));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(second));
		assertEquals(2, count("[crashprotection log] "));
		// The log line carries the status, the measured run time, the 1000 ms threshold, the
		// transaction id and the URL with its query.
		assertTrue(output().matches("(?s).*TimeoutProtection NOTIFY - - - - \\d+ 1000 - \"\" " + slow.getPerFlavorTransactionId() + " /slow\\?id=7.*"));

		assertEquals("the second alert falls inside the mail delay", 1, count("---- mail ----"));
		String mail = output().substring(output().indexOf("---- mail ----"), output().indexOf("---- end of mail ----"));
		assertTrue(mail.matches("(?s).*Subject: \\[Timeout Protection\\] \\w+ Protection Alert \\[http://localhost:8088/\\].*"));
		assertTrue(mail.matches("(?s).*Notification Protection - Running Request Run Time Alert: Actual value at detection: \\d+ms, threshold value: 1000ms\\..*"));
		assertTrue(mail.contains("URL: /slow  Query: id=7"));
		assertTrue(mail.contains("Web requests: 2 running"));
		assertTrue(mail.contains(slow.getPerFlavorTransactionId() + " /slow  "));
		assertTrue(mail.contains("\"" + slow.getThreadName() + "\" Id="));
		assertEquals(1, count("[json log] crashprotection-json"));
		assertTrue(output().contains("type=runtime"));
		assertTrue(output().contains("\"query_string\":\"id=7\""));
	}

	@Test
	public void abortSoftKillsTheRequestWithTheAbortSettingsAndCountsIt() throws Exception {
		start("crashprotection.request_timeout.survival_strategy", "ABORT_notify");
		host.set("crashprotection.request_timeout", "1");
		WebRequest slow = host.request("/slow", 20000, null);

		assertTrue(ended(slow).startsWith("soft-killed"));
		// A request planned for 20000 ms has to end within 5000 ms, which shows the abort cut it
		// short instead of letting it run out.
		assertTrue(slow.getDuration() < 5000);
		// Waits for the end of the mail so that the counts below see the whole output.
		awaitOutput("---- end of mail ----");
		assertEquals(ETransactionGuardStatus.GD_TIMEDOUT_ABORTED_RULE, guardStatus(slow));
		// The checked entries are indexes 0, 1, 3, 4 and 5 of the abort response: the protection
		// name, the 1000 ms threshold, and the abort strategy, data and redirect flag; index 2 is
		// not checked.
		assertEquals(Arrays.asList("TimeoutProtection", "1000", "MESSAGE", "Service temporarily unavailable", "false"),
				Arrays.asList(slow.getAbortResponse().get(0), slow.getAbortResponse().get(1), slow.getAbortResponse().get(3),
						slow.getAbortResponse().get(4), slow.getAbortResponse().get(5)));
		assertEquals(1, posted(TIMEOUT_SERIES));
		assertEquals(1, count("TimeoutProtection ABORTED"));
		assertEquals(1, count("---- mail ----"));
		assertTrue(output().contains("GD_TIMEDOUT_ABORTED_RULE The request /slow ran too long and was aborted."));
	}

	@Test
	public void pagesExcludedForTimeoutsOrForAllAreLeftAlone() throws Exception {
		// Rule 0 exempts /health only in the TIMEOUT scope, and rule 1 sets no scope yet is
		// expected to exempt /ping too, so only /other should be marked.
		start("crashprotection.request_timeout.survival_strategy", "NOTIFY", "crashprotection.exception.active", "true",
				"crashprotection.pagelist.count", "2", "crashprotection.pagelist.0.string", "/health", "crashprotection.pagelist.0.scope", "TIMEOUT",
				"crashprotection.pagelist.1.string", "/ping");
		host.set("crashprotection.request_timeout", "1");
		WebRequest health = host.request("/health", 2500, null);
		WebRequest ping = host.request("/ping", 2500, null);
		WebRequest other = host.request("/other", 2500, null);

		ended(health);
		ended(ping);
		ended(other);
		// A null status means the guard never marked the request.
		assertNull(guardStatus(health));
		assertNull(guardStatus(ping));
		assertEquals(ETransactionGuardStatus.GD_ACCEPTED_NOTIFY, guardStatus(other));
		assertEquals(1, count("TimeoutProtection NOTIFY"));
	}
}
