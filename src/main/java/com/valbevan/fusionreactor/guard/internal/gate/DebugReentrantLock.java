package com.valbevan.fusionreactor.guard.internal.gate;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Prints the average time between lock and unlock to stderr every "mod" unlocks, then resets the
 * counters.
 */
public class DebugReentrantLock extends ReentrantLock{
	long s, n;
	float sum, ave;
	public DebugReentrantLock()
	{
		super();
	}
	public DebugReentrantLock(boolean fair)
	{
		super(fair);
	}
	
	long mod = Long.getLong("FR_STARTERLOCK_MOD", 100);
	
	public void lockInterruptibly() throws InterruptedException {
		// Only lockInterruptibly records the start time, once the lock is held; a plain lock()
		// leaves the previous value in place.
		super.lockInterruptibly();
		this.s = System.currentTimeMillis();
	}
	
	public synchronized void unlock()
	{
		n++;
		long t = System.currentTimeMillis() - s;
		sum += t;
		ave = sum / (float)n;
		// With the default of 100, the 100th unlock prints its time and the average, then n and
		// sum restart from zero.
		if(n % mod == 0)
		{
			System.err.println("DRL " + Integer.toHexString(this.hashCode()) + ": unlock (" + t + "ms) n: " + n + ", ave:" + ave);
			System.err.flush();
			sum = 0; n = 0;
		}
		super.unlock();
	}

}
