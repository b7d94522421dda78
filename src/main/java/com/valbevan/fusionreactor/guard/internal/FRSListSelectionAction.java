package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeListDecision;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeRule;

import java.util.Iterator;
import java.util.List;

/**
 * This action removes all transactions in the payload which should not be considered by crash protection
 * based on user defined list rules. Effectively, this is pure scope selection if the list for the rule is
 * the scope, or exception selection if the list is an exception list.
 * <p >
 * Scopes are honoured using the "scope" parameter for rules. "ALL" is a special case - it matches all
 * scopes, including the "unscoped" default case.
 */
public class FRSListSelectionAction implements IAction
{

	public static final String SCOPE_RULE_PROPERTY = "scope";
	public static final String TRACK_STATS_RULE_PROPERTY = "track_stats";
	private IConfiguration config;
	private IncludeExcludeList slist;
	private String scope;
	private GuardRule rule;

	@Override
	public FRSListSelectionAction clone()
	{
		FRSListSelectionAction clone = new FRSListSelectionAction();

		clone.config = config;
		clone.slist= slist;
		clone.scope = scope;

		return clone;
	}

	@Override
	public RuleExecutionContext getRuleExecutionContext()
	{
		return rule.getRuleExecutionContext();
	}

	public void setRule(GuardRule rule)
	{
		this.rule = rule;
	}

	public void configure(Object... args) throws GuardSegmentConfigurationException
	{
		// The first argument is required. A second argument, when given, must be a String scope.
		// Without it the scope stays null.
		if( !( args[0] instanceof IConfiguration ) )
		{
			throw new GuardSegmentConfigurationException("The first argument to this segment must be an IConfiguration object.");
		}

		this.config = (IConfiguration) args[0];

		if( args.length > 1 )
		{
			if( !( args[1] instanceof String ) )
			{
				throw new GuardSegmentConfigurationException("The second argument to this segment must be a String scope, or null for unscoped, or the special ALL.");
			}

			this.scope = (String)args[1];
		}

		this.slist = loadProtectionExceptions(config);
	}

	public static IncludeExcludeList loadProtectionExceptions(IConfiguration config) throws GuardSegmentConfigurationException
	{
		IncludeExcludeList slist = new IncludeExcludeList();

		try
		{
			slist.configure(config, "crashprotection.pagelist", "Protection Semantic List", new String[] { SCOPE_RULE_PROPERTY, TRACK_STATS_RULE_PROPERTY });
		}
		catch( Exception e )
		{
			throw new GuardSegmentConfigurationException(e.getMessage());
		}
		return slist;
	}

	@Override
	public boolean execute()
	{
		@SuppressWarnings("unchecked")
		List<BaseTransaction> txns = (List<BaseTransaction>) this.getRuleExecutionContext().getPayload().get("TransactionList");

		
		Iterator<BaseTransaction> iterator = txns.iterator();
		while( iterator.hasNext() )
		{
			BaseTransaction txn = iterator.next();

			// Only WebRequests are filtered, and other flavors always stay in the list.
			if( !txn.getFlavor().equals("WebRequest") )
			{
				continue;
			}

			// When exception lists are inactive, every transaction stays.
			if( config.getBooleanValue("crashprotection.exception.active") )
			{
				IncludeExcludeListDecision decision =  slist.getDecision(FRGuardUtils.requestToUri(txn), FRGuardUtils.requestToHost(txn), FRGuardUtils.requestToQueryString(txn));

				String ruleScope = null;
				IncludeExcludeRule rule = decision.getRule();
				boolean trackstats = true;

				if( rule != null )
				{
					ruleScope = rule.getStringProperty(SCOPE_RULE_PROPERTY);
					String trackStatsString = rule.getStringProperty(TRACK_STATS_RULE_PROPERTY);
					// A missing track_stats means true. Any other text counts as true only when it
					// equals "true", ignoring case.
					trackstats = trackStatsString == null ? true : Boolean.parseBoolean(trackStatsString);
				}

				boolean matchesRestriction = decision.getResult();

				// A rule's scope replaces the list decision. "ALL" matches every action; any other
				// scope must equal this action's scope, ignoring case. A null action scope never
				// matches.
				if( ruleScope != null )
				{
					matchesRestriction = ruleScope.equalsIgnoreCase("ALL") ? true : ruleScope.equalsIgnoreCase(scope);
				}

				// An include list keeps only matching transactions, and an exclude list removes
				// matching ones. Any other type removes nothing.
				switch(slist.getType()){
					case IncludeExcludeList.TYPE_INCLUDE:
						if(!matchesRestriction){
							iterator.remove();

							// A removed transaction with track_stats false is also kept out of
							// extended metrics.
							if( !trackstats )
							{
								txn._inhibitExtendedMetrics();
							}
						}
						break;
					case IncludeExcludeList.TYPE_EXCLUDE:
						if(matchesRestriction){
							iterator.remove();

							if( !trackstats )
							{
								txn._inhibitExtendedMetrics();
							}
						}
						break;
				}
			}
		}
		return true;
	}
}
