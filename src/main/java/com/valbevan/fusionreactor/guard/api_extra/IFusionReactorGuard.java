package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Interface for FR Guard service
 *
 */
public interface IFusionReactorGuard {
	/**
	 * Abort the given transaction
	 *
	 * @param t the transaction to abort
	 * @return true if the transaction was killed
	 */
	public boolean kill(BaseTransaction t) throws IllegalArgumentException;
}
