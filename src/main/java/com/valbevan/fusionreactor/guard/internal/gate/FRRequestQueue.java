/*
 * OSGi component that holds transactions in a FIFO and blocks each caller of enqueue until a sweep
 * lets it out. Each waiter is paired with an FRQueueElementTracker stored as a transaction
 * property, and it waits on that tracker's monitor. run, flush and wakeup remove entries and
 * notify their trackers, while release and reject only set flags that the next sweep acts on. All
 * changes to the list happen under the queue monitor, with the tracker monitor nested inside it.
 * activate must run before any other call, because it creates the queue.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

@Component( policy = ConfigurationPolicy.IGNORE, immediate = true )
@Service
public class FRRequestQueue implements IFRRequestQueue {
	
	public final static String LOGPREFIX = "FR Request Queue";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	public IConfiguration configuration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	public LogService log;

	private ComponentContext context;
	private long queueSize;	
	/**
	 * Created in setup; the head is the oldest entry, and the sweep works from the head.
	 */
	private LinkedList<BaseTransaction> queue;
	private ServiceTracker queueExitCriteriaTracker;
	private FRRequestQueueRunner queueRunner = null;

	public static final String TXN_PROPERTY__QUEUE_ENTRY_TIME = "/FusionReactor/Protection/Queue/EntryTime";
	public static final String TXN_PROPERTY__QUEUE_EXIT_TIME = "/FusionReactor/Protection/Queue/ExitTime";
	public static final String TXN_PROPERTY__QUEUE_EXIT_REASON = "/FusionReactor/Protection/Queue/ExitReason";

	public FRRequestQueue() {
	}
	
	/**
	 * The ServiceTracker gathers every registered IFRQueueExitCriterion, and checkExitCriteria
	 * consults them on each sweep.
	 */
	private void setup() {
		queue = new LinkedList<BaseTransaction>();
		queueExitCriteriaTracker = new ServiceTracker(context.getBundleContext(), IFRQueueExitCriterion.class.getName(), null);
		queueExitCriteriaTracker.open();
	}

	/**
	 * Only flags the tracker; the waiter leaves on a later sweep, where the flag counts as an
	 * exit, so enqueue returns true. The result is false when the transaction is not queued.
	 */
	public boolean release(BaseTransaction txn) {
		synchronized (queue) {
			for(BaseTransaction qtxn : queue)
			{
				if(qtxn.equals(txn))
				{
					try {
						FRQueueElementTracker tracker = (FRQueueElementTracker)txn.getProperty("/FusionReactor/Protection/Queue/Tracker");
						tracker.setImmediateReleaseFlag();
						return true;
					} catch (BaseTransaction.PathException e) {
						e.printStackTrace();						
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Only flags the tracker; a later sweep marks it timed out and removes it, so enqueue returns
	 * false.
	 */
	public boolean reject(BaseTransaction txn) {
		synchronized (queue) {
			for(BaseTransaction qtxn : queue)
			{
				if(qtxn.equals(txn))
				{
					try {
						FRQueueElementTracker tracker = (FRQueueElementTracker)txn.getProperty("/FusionReactor/Protection/Queue/Tracker");
						tracker.setImmediateRejectionFlag();
						return true;
					} catch (BaseTransaction.PathException e) {
						e.printStackTrace();						
					}
				}
			}
			return false;
		}
	}

	@Override
	public boolean enqueue(BaseTransaction txn, IQueueStateListener listener) {
		FRQueueElementTracker tracker = new FRQueueElementTracker(listener);
		// If the status is already GD_ENQUEUED, the tracker starts notified, so the caller skips
		// the wait, but the transaction is still added below and stays queued until a sweep or
		// flush removes it.
		if (txn.getPropertyUnsafe("/_Guard/Status") != null && txn.getPropertyUnsafe("/_Guard/Status") == ETransactionGuardStatus.GD_ENQUEUED) {
			tracker.setNotified();
		}
		txn.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_ENQUEUED);
		
		try {
			// The tracker is attached before the transaction joins the queue, because run, flush,
			// release and reject look it up through this property.
			txn.setProperty("/FusionReactor/Protection/Queue/Tracker", tracker);
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
		}
		
		synchronized (queue) {
			// put something on the queue.
			queue.addLast(txn);
			// hasEnqueued runs while both monitors are held, so a listener that blocks stalls
			// every other queue operation.
			synchronized (tracker) {
				if(null != tracker.getQueueListener())
					tracker.getQueueListener().hasEnqueued(txn);
			}
		}

		// The thread blocks here until wakeup() sets notified and calls notify on the same
		// tracker; notified is checked again under the tracker lock, so a wake-up between the two
		// checks is not lost. An interrupt also ends the wait and counts as an admit unless timed
		// out.
		if(!tracker.isNotified()) {
			synchronized( tracker ) {
				try {
					debug("QUEUE IN -> " + txn.hashCode());
					while(!tracker.isNotified())
						tracker.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else
			debug("QUEUE BYPASS (ALREADY NOTIFIED) <- " + txn.hashCode());
		

		// The exit time is recorded on every path. A false result comes only from the timed-out
		// flag, which run sets on expiry or rejection and flush clears.
		tracker.setQueueExitTime(System.currentTimeMillis());
		if (tracker.isTimedOut()) {	
			debug("QUEUE TIMEOUT <- " + txn.hashCode());
			return false;
		}
		
		debug("QUEUE OUT <- " + txn.hashCode());
		return true;
	}
	
	/**
	 * One sweep from the head. It stops at the first entry that can neither exit nor has expired,
	 * so a release or reject flag on a later entry takes effect only after every entry ahead of it
	 * has left.
	 */
	@Override
	public void run() {
		synchronized( queue ) {
			// the timeout element is implemented as the number of seconds a
			// particular request can sit in the queue.
			long timeoutVal = configuration.getIntValue("crashprotection.queue_timeout") * 1000;
			for(Iterator<BaseTransaction> iterator = queue.iterator(); iterator.hasNext(); ) {
				BaseTransaction txn = iterator.next();
				
				// get the tracker for this transaction.
				FRQueueElementTracker tracker = null;
				try {
					tracker = (FRQueueElementTracker)txn.getProperty("/FusionReactor/Protection/Queue/Tracker");
				} catch (BaseTransaction.PathException e1) {
					e1.printStackTrace();
				}
				
				// determine if this transaction is of an exit criteria PROPER.....
				if (tracker.immediateRelease() || checkExitCriteria(txn)) {
					iterator.remove();
					wakeup(txn, tracker);
					continue;
				}
				
				// For an entry time of 10000 and a timeout of 30000 ms, the entry expires once the
				// clock passes 40000.
				if(System.currentTimeMillis() > tracker.getQueueEntryTime() + timeoutVal || tracker.immediateRejection()) {	
					tracker.setTimedOut(true);									
					iterator.remove();
					wakeup(txn, tracker);
				} else
					break;
			}
		}
	}
	

	/**
	 * Each tracker has a single waiter, so notify is enough. The status becomes GD_ACCEPTED even
	 * for entries that are leaving as timed out.
	 */
	private void wakeup(BaseTransaction txn, FRQueueElementTracker tracker) {
		synchronized( tracker ) {
			if(null != tracker.getQueueListener())
				tracker.getQueueListener().willDequeue(txn);
			tracker.setNotified();
			tracker.notify();
			txn.setPropertyUnsafe("/_Guard/Status", ETransactionGuardStatus.GD_ACCEPTED);
		}
	}

	/**
	 * Every registered criterion must agree before a transaction can exit; one refusal keeps it
	 * queued.
	 */
	private boolean checkExitCriteria(BaseTransaction transaction) {
		Object[] criteriaObject = queueExitCriteriaTracker.getServices();
		if(null != criteriaObject && criteriaObject.length > 0) {
			for (int i = 0; i <criteriaObject.length; i++) {
				if(!((IFRQueueExitCriterion)criteriaObject[i]).canExit(transaction)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Empties the queue and clears the timed-out flag first, so every waiter returns true from
	 * enqueue.
	 */
	@Override
	public void flush() {
		debug("Flusing queue");
		synchronized( queue ) {
			for(Iterator<BaseTransaction> i = queue.iterator(); i.hasNext(); ) {
				FRQueueElementTracker tracker = null;
				BaseTransaction txn = i.next();

				try {
					tracker = (FRQueueElementTracker)txn.getProperty("/FusionReactor/Protection/Queue/Tracker");
				} catch (BaseTransaction.PathException e1) {
					e1.printStackTrace();
				}


				synchronized( tracker ) {
					tracker.setTimedOut(false);

					// remove item from queue
					i.remove();

					// wake it up.
					wakeup(txn, tracker);
				}				
			}			
		}
	}
	

	/**
	 * Halts any existing runner before replacing it, so repeated calls leave one runner; its delay
	 * comes from "fr-guard.requestqueue.delay".
	 */
	public void startQueueRunner() {
		debug("Starting queue runner.");
		if (queueRunner != null) {
			queueRunner.halt();
		}
		queueRunner = new FRRequestQueueRunner(configuration.getLongValue("fr-guard.requestqueue.delay"), this);
		queueRunner.start();
	}

	public void stopQueueRunner() {
		debug("Stopping queue runner.");
		if (queueRunner != null)
			queueRunner.halt();
	}
	
	/**
	 * Reads the size without taking the queue monitor.
	 */
	@Override
	public int getSize() {
		return this.queue.size();
	}
	
	/**
	 * Returns a snapshot copy, so later queue changes are not reflected in it.
	 */
	@Override
	public List<BaseTransaction> entries() {
		List<BaseTransaction> list;
		synchronized( queue )
		{
			// we return an immutable copy of the queue.
			list = Collections.unmodifiableList(new LinkedList<BaseTransaction>(queue));
		}
		
		return list;
	}	

	/**
	 * setup must precede startQueueRunner, since the runner works on the queue and exit-criteria
	 * tracker that setup creates.
	 */
	public void activate(ComponentContext context) {
		this.context = context;
		setup();
		startQueueRunner();
		debug("activated.");
	}

	/**
	 * Stops the runner, then flushes so that no caller stays blocked, then closes the criteria
	 * tracker.
	 */
	protected void deactivate(ComponentContext context) {
		debug("deactivated.");
		stopQueueRunner();
		flush();
		if(null != queueExitCriteriaTracker)
			queueExitCriteriaTracker.close();
	}

	private void debug(String message) {
		log.log(LogService.LOG_DEBUG, "FR Request Queue -> " + message);
	}

	@Override
	public boolean hasEntries() {
		return queue.size() > 0;
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Clears the field only for the instance that is bound now, so a late unbind of a replaced
	 * service leaves its successor in place.
	 */
	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration)
			this.configuration = null;
	}

	protected void bindLog(LogService log) {
		this.log = log;
	}

	protected void unbindLog(LogService service) {
		if (log == service)
			log = null;
	}
}
