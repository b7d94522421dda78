package com.valbevan.fusionreactor.guard.internal.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeList;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeListDecision;
import com.valbevan.fusionreactor.guard.internal.slist.IncludeExcludeRule;

public abstract class FusionGateHelper {

	/**
	 * Decides whether a transaction falls under protection. As a side effect, it may inhibit
	 * extended metrics.
	 */
	public static boolean isProtected(BaseTransaction txn, IncludeExcludeList restrictionList, IConfiguration configuration) {
		// only monitor webrequests :-)
		if (!txn.getFlavor().equals("WebRequest"))
			return false;
		
		// no exclude or include means we are all inclusive!
		if (!configuration.getBooleanValue("crashprotection.exception.active"))
			return true; 
	
		// lookup the rule
		IncludeExcludeListDecision decision = restrictionList.getDecision(FRGuardUtils.requestToUri(txn), FRGuardUtils.requestToHost(txn), FRGuardUtils.requestToQueryString(txn));
		
		// do we track stats?
		IncludeExcludeRule rule = decision.getRule();
		// With no matching rule, or no track_stats property, stats are kept.
		boolean trackstats = true;
		if(null != rule)
		{
			// do we apply to all?
			String scopeProperty = rule.getStringProperty("scope");
			
			// kill stats for this if needed.
			String trackStatsString = rule.getStringProperty("track_stats");
			trackstats = trackStatsString == null ? true : Boolean.parseBoolean(trackStatsString);
			
			// have we limited?
			if(scopeProperty != null)
			{
				// Any scope other than "ALL" makes the transaction unprotected before the list
				// type is checked. Stats are not inhibited on this path.
				if(!scopeProperty.equalsIgnoreCase("ALL"))
					return false;
			}	
		}
		
		// route on our include/exclude status.
		boolean matchesRestriction = decision.getResult();
		// In an include list only matches are protected; in an exclude list matches are
		// unprotected. Any other type protects everything.
		switch(restrictionList.getType()) {
			// include list
			case IncludeExcludeList.TYPE_INCLUDE: {
				if (matchesRestriction)
				{
					if(!trackstats)
						txn._inhibitExtendedMetrics();
					
					return true;
				}
				return false;
			}
			// exclude list
			case IncludeExcludeList.TYPE_EXCLUDE: {
				if (matchesRestriction)
				{
					if(!trackstats)
						txn._inhibitExtendedMetrics();
					
					return false;
				}
			break;
			}
		}
		return true;
	}
}
