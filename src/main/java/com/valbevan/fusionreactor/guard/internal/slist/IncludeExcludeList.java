package com.valbevan.fusionreactor.guard.internal.slist;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

/**
 * Ordered include/exclude rule list read from configuration. getDecision reports whether any rule
 * matches, and the list type tells the caller what a match means.
 */
public class IncludeExcludeList {

    public static final int TYPE_INCLUDE = 0;

    public static final int TYPE_EXCLUDE = 1;

    private boolean isConfigured;

    private int type = TYPE_INCLUDE;

    private boolean atLeastOneRuleRequiresParameterMatch = false;

    String listname;

    String keyPrefix;

    IncludeExcludeRule[] rules;

    /**
     * Get type
     *
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     * Marks the list unconfigured, so getDecision answers true without consulting the rules until
     * configure runs again.
     */
    public void zero() {
        isConfigured = false;
        atLeastOneRuleRequiresParameterMatch = false;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public static String decodeType(int type) {
        switch (type) {
            case TYPE_INCLUDE:
                return "include";
            case TYPE_EXCLUDE:
                return "exclude";
            default:
                return "unknown";
        }
    }

    /**
     * Configure the list.
     *
     * @param inConfiguration
     *         The configuration to read.
     * @param keyPrefix
     *         The key prefix for the list.
     * @param listname
     *         A unique name for the list for logging.
     * @param proplist
     *         An optional list of property keys to include as part of the decision for each rule fired.
     * @throws Exception
     *         if it cannot be configured correctly.
     */
    public void configure(IConfiguration inConfiguration, String keyPrefix, String listname, String[] proplist) throws Exception {
        this.keyPrefix = keyPrefix;
        this.listname = listname;

        // Rules are read from keys "<prefix>.<i>.<field>" for i from 0 to count-1. A missing count
        // gives zero rules, and a configured list with no rules never matches.
        int count = inConfiguration.getIntValue(keyPrefix + ".count", 0);
        String decision = inConfiguration.getStringValue(keyPrefix + ".meaning");
        // Any meaning other than INCLUDE, in any letter case, makes this an exclude list.
        if (decision.equalsIgnoreCase("INCLUDE")) {
            type = TYPE_INCLUDE;
        } else {
            type = TYPE_EXCLUDE;
        }

        ArrayList<IncludeExcludeRule> ruleList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            boolean isRegex = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".regex", false);
            String string = inConfiguration.getStringValue(keyPrefix + "." + i + ".string");
            boolean prependHostname = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".prepend_hostname", false);
            boolean appendParams = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".append_parameters", false);
            // Set once for the whole list, so getDecision builds the URL-with-query string only
            // when some rule needs it.
            if (appendParams) {
                atLeastOneRuleRequiresParameterMatch = true;
            }

            // Only properties that have a value are kept, in proplist order.
            Vector properties = new Vector();
            if (proplist != null && proplist.length > 0) {
                for (int j = 0; j < proplist.length; j++) {
                    String name = keyPrefix + "." + i + "." + proplist[j];
                    String value = inConfiguration.getStringValue(name, null);
                    if (value != null) {
                        properties.add(new NVPair(proplist[j], value));
                    }
                }
            }
            // A rule whose regex fails to compile is dropped. The rules array can then be shorter
            // than count, and its indices need not match the configuration indices.
            try {
                ruleList.add(new IncludeExcludeRule(isRegex, string, prependHostname, appendParams,
                        (NVPair[]) properties.toArray(new NVPair[0])));
            } catch (PatternSyntaxException e) {
                // rules with an invalid regex are skipped
            }
        }
        rules = ruleList.toArray(new IncludeExcludeRule[ruleList.size()]);
        isConfigured = true;
    }

    /**
     * Decide on the keepability of an incoming request. It will run through the rules comparing each one.
     *
     * @param requestUri
     *         The request in question.
     * @param host
     *         The hostname/ip-address of the client.
     * @return The decision object containing the result and details of the rule which fired.
     */
    public IncludeExcludeListDecision getDecision(String requestUri, String host, String queryString) {
        if (!isConfigured) { // Then we are open by default;
            return new IncludeExcludeListDecision(true, null, type);
        }
        if (rules == null || rules.length == 0) { // always false.
            return new IncludeExcludeListDecision(false, null, type);
        }
        String urlWithParameters = null;
        // For "/a" and query "b=1" this gives "/a?b=1". A null or empty query gives "/a" with no
        // "?".
        if (atLeastOneRuleRequiresParameterMatch) {
            if (queryString == null) {
                queryString = "";
            }
            if (queryString.length() > 0) {
                urlWithParameters = requestUri + "?" + queryString;
            } else {
                urlWithParameters = requestUri;
            }
        }
        IncludeExcludeRule currentRule;
        // Rules are tried in configuration order, and the first match decides.
        for (int i = 0; i < rules.length; i++) {
            currentRule = rules[i];
            if (currentRule.matches(requestUri, host, urlWithParameters)) { // First match is enough.
                return new IncludeExcludeListDecision(true, currentRule, type);
            }
        }
        return new IncludeExcludeListDecision(false, null, type);
    }
}
