package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.shared.IPayloadPopulator;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Fills a rule's payload for its current "transaction" once, so the mail action and the JSON
 * logger of one rule share the dump and the alert values.
 */
public class NotificationPayloadPopulator implements IPayloadPopulator {
	private static final String POPULATED_FOR = "NotificationPayloadPopulator__Transaction";

	private final IFRAlertTextProvider alertTextProvider;

	public NotificationPayloadPopulator(IFRAlertTextProvider alertTextProvider) {
		this.alertTextProvider = alertTextProvider;
	}

	@Override
	public void populateIfNotPopulated(RuleExecutionContext context) {
		Map<String, Object> payload = context.getPayload();
		BaseTransaction txn = (BaseTransaction) payload.get("transaction");
		if (txn == null || payload.get(POPULATED_FOR) == txn) {
			return;
		}
		payload.put(POPULATED_FOR, txn);

		FRRequestDumpAction dumper = (FRRequestDumpAction) payload.get(FRGuardComponent.DUMPER_KEY);
		if (dumper != null) {
			dumper.setRule(context.getRule());
			dumper.execute();
		}

		payload.put("current_request_text", "");
		if (txn.getFlavor().equals("WebRequest")) {
			FRMailActionPreprocessor.putAlert(context, txn, alertTextProvider);
		}
	}
}
