/*
 * Holds the state of one transaction's stay in a request queue. Entry time is taken when the
 * tracker is built, and exit time and timeout are set later. Three flags mark notification,
 * immediate release and immediate rejection; their setters only ever set them to true. The tracker
 * also keeps the listener passed at construction.
 */
package com.valbevan.fusionreactor.guard.api_extra;

public class FRQueueElementTracker {
	/**
	 * Captured in epoch milliseconds when the tracker is constructed.
	 */
	private long queueEntryTime = System.currentTimeMillis();
	private boolean timedOut = false;
	/**
	 * Stays 0 until setQueueExitTime is called.
	 */
	private long queueExitTime;
	private IFRRequestQueue.IQueueStateListener listener;
	private boolean notified = false;
	private boolean immediateRelease = false;
	private boolean immediateReject = false;
	public static final String TXN_PROPERTY__QUEUE_TRACKER = "/FusionReactor/Protection/Queue/Tracker";

	public FRQueueElementTracker(IFRRequestQueue.IQueueStateListener listener) {
		this.listener = listener;
	}

	public void setNotified() {
		notified = true;
	}

	public boolean isNotified() {
		return notified;
	}

	public IFRRequestQueue.IQueueStateListener getQueueListener() {
		return listener;
	}

	public long getQueueEntryTime() {
		return queueEntryTime;
	}

	public void setQueueExitTime(long time) {
		queueExitTime = time;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public long getQueueExitTime() {
		return queueExitTime;
	}

	public void setImmediateReleaseFlag() {
		immediateRelease = true;
	}

	public boolean immediateRelease() {
		return immediateRelease;
	}

	public void setImmediateRejectionFlag() {
		immediateReject = true;
	}

	public boolean immediateRejection() {
		return immediateReject;
	}
}
