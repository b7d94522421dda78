// Stand-in for the host (the APM agent), which is not available: transit keeps the active
// transactions and passes each new one through the registered gates.
package com.valbevan.host;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Transit implements ITransit {
	public static Transit instance;

	private final List<BaseTransaction> active = new CopyOnWriteArrayList<>();
	private final ServiceTracker<ITransactionGate, ITransactionGate> gates;
	private final String domainId = UUID.randomUUID().toString();
	private final String sessionId = Long.toString(System.currentTimeMillis(), 36);

	public Transit(BundleContext context) {
		gates = new ServiceTracker<>(context, ITransactionGate.class, null);
		gates.open();
		instance = this;
	}

	/**
	 * Passes a new transaction through the gates in their registration order, stopping after one
	 * that skips further gates. Returns the refusal, or null when the transaction may run.
	 */
	public TransitException admit(BaseTransaction txn) {
		active.add(txn);
		ServiceReference<ITransactionGate>[] refs = gates.getServiceReferences();
		if (refs != null) {
			Arrays.sort(refs, Comparator.comparing(ref -> (Long) ref.getProperty(Constants.SERVICE_ID)));
			for (ServiceReference<ITransactionGate> ref : refs) {
				ITransactionGate gate = gates.getService(ref);
				if (gate == null) {
					continue;
				}
				try {
					gate.test(txn);
				} catch (TransitException refused) {
					end(txn);
					return refused;
				}
				if (gate.skipFurtherGates()) {
					break;
				}
			}
		}
		txn._setStatus(ETransactionStatus.RUNNING);
		return null;
	}

	public void end(BaseTransaction txn) {
		if (!txn.isFinished()) {
			txn._setStatus(ETransactionStatus.FINISHED);
		}
		active.remove(txn);
	}

	@Override
	public List<BaseTransaction> query(String flavor, short mask) {
		List<BaseTransaction> list = new ArrayList<>();
		for (BaseTransaction txn : active) {
			if (flavor == null || flavor.equals(txn.getFlavor())) {
				list.add(txn);
			}
		}
		return list;
	}

	@Override
	public ISystemLoad getSystemLoad(String flavor, short mask) {
		List<BaseTransaction> list = query(flavor, mask);
		double average = list.stream().mapToLong(BaseTransaction::getDuration).average().orElse(Double.NaN);
		return new ISystemLoad() {
			@Override
			public int getNumberTransactions() {
				return list.size();
			}

			@Override
			public double getDurationAverage() {
				return average;
			}
		};
	}

	@Override
	public String getDomainId() {
		return domainId;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void close() {
		gates.close();
	}
}
