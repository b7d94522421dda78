/*
 * Runs just before a transaction is aborted. It hands web requests to the transaction's own
 * handleTimeoutAbort method, found by reflection, and passes six strings: the label
 * "TimeoutProtection", the threshold, the current duration and three crash-protection config
 * values. Its Boolean result is returned; other flavors and any reflection or invocation failure
 * give false.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.lang.reflect.Method;

public class FRRequestPreAbortStage implements ITransactionPreAbortStage
{
	private final String method = "TimeoutProtection";
	final private IConfiguration config;
	private final String threshold;

	public FRRequestPreAbortStage(String threshold, IConfiguration config)
	{
		this.config = config;
		this.threshold = threshold;
	}

	public boolean preAbort(BaseTransaction txn)
	{
		if( !txn.getFlavor().equals("WebRequest") ){
			return false;
		}

		try
		{
			Method handleTimeoutAbort = txn.getClass().getMethod("handleTimeoutAbort", String.class, String.class, String.class, String.class, String.class, String.class);
			return (Boolean) handleTimeoutAbort.invoke(txn,
					method,
					threshold,
					String.valueOf(txn.getDuration()),
					config.getStringValue("crashprotection.abort_strategy"),
					config.getStringValue("crashprotection.abort_data"),
					config.getStringValue("crashprotection.redirect_with_params"));
		}
		catch( Exception e )
		{
			System.err.println("preAbort exception");
			e.printStackTrace();
		}

		// Reached only after an exception has been printed.
		return false;
	}
}
