/*
 * Base class for host-level tests: start reads stubs/guard.properties, lays the test's pairs over
 * it, resets a static mail recording, redirects System.out into a buffer and builds a Host. stop
 * quits the host and restores System.out after every test. The other helpers read the captured
 * output, wait on a request's end, and fetch guard status and posted counters.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.host.Host;
import com.valbevan.host.Metro;
import com.valbevan.host.WebRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;

/** Starts the host stand-in as its start command does, with stubs/guard.properties changed by the test. */
public abstract class HostTestSupport {
	protected Host host;
	/**
	 * One buffer per test instance, holding everything printed since start.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Captured when the test object is built, before start redirects the stream, so stop can put
	 * it back.
	 */
	private final PrintStream originalOut = System.out;

	/** Starts the host with these key/value pairs over stubs/guard.properties. */
	protected Host start(String... settings) throws Exception {
		Properties properties = new Properties();
		try (FileReader file = new FileReader("stubs/guard.properties")) {
			properties.load(file);
		}
		for (int i = 0; i < settings.length; i += 2) {
			// Later pairs override the file and earlier pairs, since setProperty replaces a key.
			properties.setProperty(settings[i], settings[i + 1]);
		}
		// The value is static, so it is reset to 0 before each host to keep one test's mail sends
		// from carrying into the next.
		MailAction.SHARED_LAST_SEND_RECORDING.set(0);
		// Autoflush makes each println land in the buffer at once.
		System.setOut(new PrintStream(output, true));
		host = new Host(properties);
		return host;
	}

	@After
	public void stop() throws Exception {
		try {
			if (host != null) {
				host.quit();
			}
		} finally {
			// Runs even if quit throws, so a failed test does not leave later tests printing into
			// this buffer.
			System.setOut(originalOut);
		}
	}

	protected String output() {
		return output.toString();
	}

	/** Waits up to ten seconds for the text to be printed. */
	protected void awaitOutput(String text) throws InterruptedException {
		// 100 polls of 100 ms each; on timeout it returns quietly, so the caller must still assert
		// on the output.
		for (int i = 0; i < 100 && !output().contains(text); i++) {
			Thread.sleep(100);
		}
	}

	protected int count(String text) {
		// Pattern.quote treats the text literally, so brackets count as characters; matches are
		// counted without overlap.
		Matcher matcher = Pattern.compile(Pattern.quote(text)).matcher(output());
		int n = 0;
		while (matcher.find()) {
			n++;
		}
		return n;
	}

	protected static String ended(WebRequest request) throws Exception {
		// Waits up to 30 seconds and throws TimeoutException if the request has not ended by then.
		return request.ended.get(30, TimeUnit.SECONDS);
	}

	protected static Object guardStatus(WebRequest request) {
		return request.getPropertyUnsafe("/_Guard/Status");
	}

	protected static long posted(String series) {
		TransactionSeries found = Metro.SERIES.get(series);
		// A series that was never created counts as 0 posts.
		return found == null ? 0 : found.getPosted();
	}
}
