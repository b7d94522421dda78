/*
 * Unit tests of IncludeExcludeList read from Properties through Settings. They cover how the
 * meaning sets the list type, how plain and regex rules match a URL, how the hostname and query
 * join the text that is matched, and how rule order picks the rule a decision reports. The list
 * and rule helpers write each rule's five list.N.* keys, so a test states a rule in one call.
 */
package com.valbevan.fusionreactor.guard.internal.slist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.host.Settings;

import java.util.Properties;

import org.junit.Test;

public class IncludeExcludeListTest {

	/** A list read from "list.*" keys: the meaning, then per rule string, regex, prepend, append, scope. */
	private static IncludeExcludeList list(String meaning, String[]... rules) throws Exception {
		Properties p = new Properties();
		p.setProperty("list.meaning", meaning);
		p.setProperty("list.count", String.valueOf(rules.length));
		for (int i = 0; i < rules.length; i++) {
			p.setProperty("list." + i + ".string", rules[i][0]);
			p.setProperty("list." + i + ".regex", rules[i][1]);
			p.setProperty("list." + i + ".prepend_hostname", rules[i][2]);
			p.setProperty("list." + i + ".append_parameters", rules[i][3]);
			p.setProperty("list." + i + ".scope", rules[i][4]);
		}
		IncludeExcludeList list = new IncludeExcludeList();
		// The test reads scope and track_stats back from a matched rule; the helper writes only
		// scope, so track_stats comes back null.
		list.configure(new Settings(p), "list", "test", new String[] { "scope", "track_stats" });
		return list;
	}

	private static String[] rule(String string, boolean regex, boolean prepend, boolean append, String scope) {
		return new String[] { string, String.valueOf(regex), String.valueOf(prepend), String.valueOf(append), scope };
	}

	@Test
	public void meaningSetsTheListTypeAndAnUnconfiguredListMatchesEverything() throws Exception {
		assertEquals(IncludeExcludeList.TYPE_INCLUDE, list("include").getType());
		assertEquals(IncludeExcludeList.TYPE_EXCLUDE, list("EXCLUDE").getType());
		// Any meaning other than include, in any case, gives an exclude list, so "anything" gives
		// TYPE_EXCLUDE.
		assertEquals(IncludeExcludeList.TYPE_EXCLUDE, list("anything").getType());
		// A list that was never configured matches everything, while a configured include list
		// with no rules gives false.
		assertTrue(new IncludeExcludeList().getDecision("/a", "h", null).getResult());
		assertFalse(list("INCLUDE").getDecision("/a", "h", null).getResult());
	}

	@Test
	public void plainStringsMatchExactlyAndRegexesMatchTheWholeUrl() throws Exception {
		IncludeExcludeList plain = list("EXCLUDE", rule("/health", false, false, false, "ALL"));
		assertTrue(plain.getDecision("/health", "h", null).getResult());
		// Plain matching is exact and case-sensitive, so /Health and the longer /health/x miss.
		assertFalse(plain.getDecision("/Health", "h", null).getResult());
		assertFalse(plain.getDecision("/health/x", "h", null).getResult());

		IncludeExcludeList regex = list("EXCLUDE", rule("/api/.*\\.json", true, false, false, "ALL"));
		assertTrue(regex.getDecision("/api/v1/x.json", "h", null).getResult());
		// The regex has to cover the whole URL, so a match inside /web/api/x.json does not count.
		assertFalse(regex.getDecision("/web/api/x.json", "h", null).getResult());
	}

	@Test
	public void hostnameIsPrependedAndParametersAppendedOnlyWhenAsked() throws Exception {
		IncludeExcludeList host = list("EXCLUDE", rule("web1/a", false, true, false, "ALL"));
		// With prepend on, the hostname is joined to the URL with no separator (web1 + /a =
		// web1/a), and the query is ignored because append is off.
		assertTrue(host.getDecision("/a", "web1", "x=1").getResult());
		assertFalse(host.getDecision("/a", "web2", null).getResult());

		IncludeExcludeList params = list("EXCLUDE", rule("/a?x=1", false, false, true, "ALL"), rule("/b", false, false, true, "ALL"));
		// With append on, "?" and the query follow the URL: /a with x=1 gives /a?x=1.
		assertTrue(params.getDecision("/a", "h", "x=1").getResult());
		assertFalse(params.getDecision("/a", "h", "x=2").getResult());
		assertTrue("no query: the URL alone", params.getDecision("/b", "h", null).getResult());
		assertTrue("empty query: no '?'", params.getDecision("/b", "h", "").getResult());
	}

	@Test
	public void theFirstMatchingRuleWinsAndARuleWithAnInvalidRegexIsSkipped() throws Exception {
		// "([" cannot compile, so BROKEN is skipped; /a matches both FIRST and SECOND, and FIRST
		// is reported because it comes first.
		IncludeExcludeList list = list("INCLUDE", rule("([", true, false, false, "BROKEN"), rule("/a.*", true, false, false, "FIRST"),
				rule("/a", false, false, false, "SECOND"));
		IncludeExcludeListDecision decision = list.getDecision("/a", "h", null);
		assertTrue(decision.getResult());
		assertEquals("FIRST", decision.getRule().getStringProperty("scope"));
		assertNull(decision.getRule().getStringProperty("track_stats"));
	}
}
