// Stand-in for the host (the APM agent), which is not available: the guard status of a transaction.
package com.valbevan.apm.guard.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public enum ETransactionGuardStatus {
	GD_ACCEPTED("Accepted", "ACCEPTED", "The request %s was accepted."),
	GD_ACCEPTED_NOTIFY("Notification", "NOTIFY", "The request %s was allowed to run and a notification was sent."),
	GD_ENQUEUED("Queued", "QUEUED", "The request %s was queued."),
	GD_REJECTED_BOUNCED("Rejected", "REJECTED", "The request %s was rejected."),
	GD_REJECTED_QUEUED("Queue timeout", "QUEUE_TIMEOUT", "The request %s timed out in the queue and was rejected."),
	GD_TIMEDOUT_ABORTED_RULE("Aborted", "ABORTED", "The request %s ran too long and was aborted."),
	GD_MANUAL_KILL_ATTEMPTED("Kill attempted", "KILL_ATTEMPTED", "A manual kill of the request %s was attempted."),
	GD_MANUAL_KILL("Killed", "KILLED", "The request %s was killed manually.");

	private final String shortText, logShort, longText;

	ETransactionGuardStatus(String shortText, String logShort, String longText) {
		this.shortText = shortText;
		this.logShort = logShort;
		this.longText = longText;
	}

	public String getShortText() {
		return shortText;
	}

	public String asLogShort() {
		return logShort;
	}

	public String getLongTextString(BaseTransaction txn) {
		return String.format(longText, txn.getDescription());
	}

	/** The status on the transaction, GD_ACCEPTED when it has none. */
	public static ETransactionGuardStatus getTransactionStatus(BaseTransaction txn) {
		Object status = txn.getPropertyUnsafe("/_Guard/Status");
		return status instanceof ETransactionGuardStatus ? (ETransactionGuardStatus) status : GD_ACCEPTED;
	}
}
