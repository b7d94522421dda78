/*
 * Declares a queue of BaseTransaction entries with enqueue, release, reject and flush operations.
 * It also defines two callbacks: IQueueStateListener for enqueue and pending-dequeue events, and
 * IFRQueueExitCriterion for a per-transaction exit check.
 */
package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

public interface IFRRequestQueue {
    public void flush();

    public void run();

    public List<BaseTransaction> entries();

    public int getSize();

    public boolean enqueue(BaseTransaction txn, IFRRequestQueue.IQueueStateListener listener);

    public boolean release(BaseTransaction txn);

    public boolean reject(BaseTransaction txn);

    public boolean hasEntries();

    public static interface IQueueStateListener {
        public void hasEnqueued(BaseTransaction txn);

        public void willDequeue(BaseTransaction txn);
    }

    public static interface IFRQueueExitCriterion {
        public boolean canExit(BaseTransaction txn);
    }
}
