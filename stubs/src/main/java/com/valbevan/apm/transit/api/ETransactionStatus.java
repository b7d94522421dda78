// Stand-in for the host (the APM agent), which is not available: the life-cycle status of a transaction.
package com.valbevan.apm.transit.api;

public enum ETransactionStatus {
	NASCENT, RUNNING, KILL_PENDING, SOFT_KILLED, KILLED, FINISHED;

	public boolean isFinished() {
		return this == FINISHED || this == KILLED || this == SOFT_KILLED;
	}
}
