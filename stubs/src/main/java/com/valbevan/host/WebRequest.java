// Stand-in for the host (the APM agent), which is not available: its web request transaction,
// with the members the plug-in calls by reflection.
package com.valbevan.host;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class WebRequest extends BaseTransaction {
	/** What the plug-in reads of the servlet request. */
	public static class ServletRequest {
		private final String uri, host, query;

		ServletRequest(String uri, String host, String query) {
			this.uri = uri;
			this.host = host;
			this.query = query;
		}

		public String getRequestURI() {
			return uri;
		}

		public String getHeader(String name) {
			return "host".equalsIgnoreCase(name) ? host : null;
		}

		public String getQueryString() {
			return query;
		}
	}

	/** Completes with how the request ended. */
	public final CompletableFuture<String> ended = new CompletableFuture<>();
	private final ServletRequest servletRequest;
	private volatile boolean stopRequested;
	private volatile List<String> abortResponse;

	/** Made on the thread that runs the request. */
	public WebRequest(String uri, String host, String query) {
		super("WebRequest", uri);
		this.servletRequest = new ServletRequest(uri, host, query);
		if (query != null) {
			setPropertyUnsafe("QueryString", query);
		}
	}

	public ServletRequest getServletRequest() {
		return servletRequest;
	}

	public String toStringLine() {
		return getPerFlavorTransactionId() + " " + getDescription() + (servletRequest.query == null ? "" : "?" + servletRequest.query)
				+ " " + getStatus() + " " + getDuration() + "ms";
	}

	public String toStringBlock() {
		return "  Request " + getPerFlavorTransactionId() + ": " + getDescription() + (servletRequest.query == null ? "" : "?" + servletRequest.query)
				+ "\n  Host: " + servletRequest.host + "\n  Status: " + getStatus() + ", running " + getDuration() + " ms on " + getThreadName() + "\n";
	}

	@Override
	public String toString() {
		return toStringLine();
	}

	/** The request log line. */
	public void lcLog() {
		System.out.println("[request log] " + toStringLine());
	}

	/** Prepares the response that an aborted request sends. */
	public Boolean handleTimeoutAbort(String method, String threshold, String actual, String strategy, String data, String redirectWithParams) {
		abortResponse = Arrays.asList(method, threshold, actual, strategy, data, redirectWithParams);
		return Boolean.TRUE;
	}

	public List<String> getAbortResponse() {
		return abortResponse;
	}

	/** Nothing to mark: no ColdFusion runs here. */
	public void setColdfusionBiscuit() {
	}

	/** Asks the running request to stop; false when it is not running. */
	public Boolean stopSoft() {
		if (isFinished()) {
			return Boolean.FALSE;
		}
		stopRequested = true;
		return Boolean.TRUE;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}
}
