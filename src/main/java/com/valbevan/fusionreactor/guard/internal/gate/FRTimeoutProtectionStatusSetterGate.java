/*
 * Gate that sets no verdict: for web-request transactions, it records a deadline and whether the
 * transaction is exempt from protection, leaving the decision to later gates that read these
 * properties. It registers itself as an ITransactionGate service when constructed and unregisters
 * in shutdown. test never throws and returns early for other transaction types.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FRTimeoutProtectionStatusSetterGate extends FRAbstractGate implements ITransactionGate {

	public static final String NAME = "FusionReactor Timeout Gate";
	
	private final long timeout;
	private IncludeExcludeList exceptionList;
	private BundleContext context;
	private ServiceRegistration sr;
	private IConfiguration configuration;

	public FRTimeoutProtectionStatusSetterGate(long timeout, IncludeExcludeList exceptionList, BundleContext context, IConfiguration configuration) {
		this.timeout = timeout;
		this.exceptionList = exceptionList;
		this.context = context;
		this.configuration = configuration;
		// Registration happens in the constructor, so each instance stays registered until
		// shutdown is called.
		this.sr = this.context.registerService(ITransactionGate.class.getName(), this, null);
	}
	
	public void shutdown() {
		if(null != sr) sr.unregister();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean skipFurtherGates() {
		// Returning false lets the gates after this one still run.
		return false;
	}

	@Override
	public void test(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException {
		if (!transaction.getFlavor().equals("WebRequest")) return;
		
		// The deadline is start plus timeout, and a per-transaction API timeout replaces the
		// default instead of adding to it: with a start of 1000 and a timeout of 60000, the result
		// is 61000, or 6000 if the API timeout is 5000.
		long timeOfDeath = transaction.getStartTime() + timeout;
		Long apiTimeout = (Long) transaction.getPropertyUnsafe("/_Guard/APITimout");
		if (apiTimeout != null) {
			timeOfDeath = transaction.getStartTime() + apiTimeout;
		}
		transaction.setPropertyUnsafe("/_FR/TOD", timeOfDeath);
		
		// IMMUNE is the inverse of isProtected, which may also inhibit extended metrics on the
		// transaction as a side effect.
		if (FusionGateHelper.isProtected(transaction, exceptionList, configuration)) {
			transaction.setPropertyUnsafe("/_FR/IMMUNE", false);
		} else {
			transaction.setPropertyUnsafe("/_FR/IMMUNE", true);
		}
	}

}
