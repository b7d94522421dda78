/*
 * Gates alert mails to at most one per inhibit period and fills the payload fields that the mail
 * reads. When preSend allows a send, it records the time and triggers a request dump if none is in
 * the payload yet. For web requests it also copies the triggering request and its alert text into
 * the payload through putAlert. lastSend is static, so every instance shares one send clock, and
 * each new instance resets it to zero.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.Date;

public class FRMailActionPreprocessor implements MailAction.IMailActionCustomizer
{
	private IFRAlertTextProvider alertTextProvider;
	private long inhibitPeriod;
	private static long lastSend;

	public FRMailActionPreprocessor(long inhibitPeriod,IFRAlertTextProvider provider)
	{
		this.inhibitPeriod = inhibitPeriod;

		// Resetting the shared clock lets the next preSend through at once, for this instance and
		// any other.
		FRMailActionPreprocessor.lastSend = 0;

		this.alertTextProvider = provider;
	}

	public boolean isInhibited()
	{
		// An inhibit period of -1 always reports inhibited, matching preSend, which never sends in
		// that case.
		if( inhibitPeriod == -1 )
		{
			return true;
		}
		// With lastSend 1000 and inhibitPeriod 60000, this returns true while the clock is below
		// 61000.
		if( ( System.currentTimeMillis() ) < inhibitUntil().getTime() )
		{
			return true;
		}
		return false;
	}

	public boolean preSend(RuleExecutionContext context)
	{
		// Locking on the class guards the static lastSend across all instances.
		synchronized (FRMailActionPreprocessor.class)
		{
			// Cleared first so that a blocked send carries no triggering-request heading; putAlert
			// overwrites it when it runs.
			context.getPayload().put("current_request_text", "");

			// An inhibit period of -1 disables sending
			if( inhibitPeriod != -1 && System.currentTimeMillis() > ( lastSend + inhibitPeriod ) )
			{
				// Dump the running requests if no earlier action has done so
				if (!context.getPayload().containsKey("running_requests_list"))
				{
					FRRequestDumpAction dumper = (FRRequestDumpAction) context.getPayload().get("dumper");
					if (dumper != null)
					{
						dumper.setRule(context.getRule());
						dumper.execute();
					}
				}

				// Stamped before the payload is filled, so the next allowed send is after lastSend
				// plus inhibitPeriod.
				lastSend = System.currentTimeMillis();

				Date nextAlertTime = new Date(lastSend + inhibitPeriod);

				BaseTransaction txn = (BaseTransaction) context.getPayload().get("transaction");
				// Only web requests get the triggering-request fields and the next-alert time;
				// other flavors still return true.
				if(txn.getFlavor().equals("WebRequest")){

					putAlert(context, txn, alertTextProvider);

					context.getPayload().put("IMailActionGate_InhibitedUntil", nextAlertTime);
					context.getPayload().put("nextAt", Formatter.getFullDateTimeFormat().format(nextAlertTime));
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * The triggering web request and its alert, as the mail text and the JSON log read them.
	 */
	static void putAlert(RuleExecutionContext context, BaseTransaction txn, IFRAlertTextProvider alertTextProvider)
	{
		ETransactionGuardStatus status = null;
		try {
			// If the status path fails, status stays null and the notification text below is
			// empty.
			status = (ETransactionGuardStatus) txn.getProperty("/_Guard/Status");
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
		}

		context.getPayload().put("notification_or_abort_text", (status != null ? status.toString()+" "+status.getLongTextString(txn) : ""));

		context.getPayload().put("current_request_text", "Current (Triggering) Request:");

		context.getPayload().put("current_request", FRGuardUtils.requestToStringBlock(txn));

		context.getPayload().putAll(FRGuardUtils.requestToEmailMap(txn, "tr_", true, 100));

		context.getPayload().put("protectionType", context.getRule().getName());
		context.getPayload().put("ServiceName", "Crash Protection");

		context.getPayload().put("alerttext",generateAlertText(context,txn,alertTextProvider));
		context.getPayload().put("threshold",alertTextProvider.getAlertThreshold(context,txn));
		context.getPayload().put("actualValue",alertTextProvider.getAlertValue(context,txn));
	}

	private static String generateAlertText(RuleExecutionContext context, BaseTransaction txn, IFRAlertTextProvider alertTextProvider)
	{
		return ETransactionGuardStatus.getTransactionStatus(txn).getShortText()+" "+alertTextProvider.getAlertText(context,txn);
	}

	public void postSend(RuleExecutionContext context)
	{

	}

	public Date inhibitUntil()
	{
		return new Date(lastSend + inhibitPeriod);
	}

}
