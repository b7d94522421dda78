/*
 * Calls the queue's run on a background thread in a loop with a sleep between passes, until halt
 * sets a flag, interrupts the thread and waits up to two seconds for it to finish.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;

public class FRRequestQueueRunner extends Thread {
	private static final String THREAD_NAME = "FusionReactor - Crash Protection - Request Queue Runner";

	private volatile Thread us;

	private volatile boolean halt = false;
	private IFRRequestQueue queue;

	private long delay;

	public FRRequestQueueRunner(long delay, IFRRequestQueue queue) {
		this.queue = queue;
		// The RQRINTERVAL system property, if set, overrides the given delay.
		this.delay = Long.getLong("RQRINTERVAL", delay);
	}

	public synchronized void run() {
		us = Thread.currentThread();
		us.setName(THREAD_NAME);

		// An interrupt only cuts the sleep short; the loop ends because it checks the volatile
		// halt flag.
		while (!halt) {
			queue.run();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
	}

	public void halt() {
		halt = true;
		if (us != null) {
			us.interrupt();
			try {
				us.join(2000);
			} catch (InterruptedException e1) {
			}
		}
	}
}
