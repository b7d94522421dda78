package com.valbevan.fusionreactor.guard.internal.slist;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class IncludeExcludeRule {

    final boolean isRegex;

    final boolean prependHostname;

    final boolean appendParameters;

    final String string;

    final Pattern compiledPattern;

    final NVPair[] properties;

    /**
     * An invalid regex is rethrown with a configuration message that keeps the original index and
     * stack trace. IncludeExcludeList skips such rules.
     */
    IncludeExcludeRule(boolean isRegex, String string, boolean prependHostname, boolean appendParameters,
                       NVPair[] properties) throws PatternSyntaxException {
        this.isRegex = isRegex;
        this.string = string;
        this.prependHostname = prependHostname;
        this.appendParameters = appendParameters;
        this.properties = properties;
        if (isRegex) {
            try {
                compiledPattern = Pattern.compile(string);
            } catch (PatternSyntaxException pse) {
                PatternSyntaxException invalid =
                        new PatternSyntaxException("FusionReactor Configuration - Restrictions IncludeExcludeRule Invalid: "
                                + pse.getDescription(), string, pse.getIndex());
                invalid.setStackTrace(pse.getStackTrace());
                throw invalid;
            }
        } else {
            compiledPattern = null;
        }
    }

    /**
     * Test whether or not the rule matches the given URL, hostname, and if the rule requires parameters to be
     * appended to the url, then urlWithParameters will be non-null and populated with the URL and it's parameters.
     *
     * @param url
     *         The URL of the request to test.
     * @param hostname
     *         The hostname/ip-address of the request.
     * @param urlWithParameters
     *         If the rule requires parameters, this will be non-null and point to the URL which
     *         contains the parameters.
     * @return true if the rule matches, false if it does not.
     */
    boolean matches(String url, String hostname, String urlWithParameters) {
        // The hostname is joined to the URL with no separator, so host "h" and URL "/x" give
        // "h/x". When parameters are appended, urlWithParameters is used in place of url.
        StringBuffer completeMatchString = new StringBuffer(255);
        if (prependHostname) {
            completeMatchString.append(hostname);
        }
        if (appendParameters) {
            completeMatchString.append(urlWithParameters);
        } else {
            completeMatchString.append(url);
        }
        // A regex must match the whole string, not just a part of it. A plain string needs exact,
        // case-sensitive equality.
        if (isRegex) {
            return compiledPattern.matcher(completeMatchString.toString()).matches();
        } else {
            return string.equals(completeMatchString.toString());
        }
    }

    public NVPair[] getProperties() {
        return properties;
    }

    /**
     * Returns the value of the first property with this name, or null when none has it.
     */
    public String getStringProperty(String property) {
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].getName().equals(property)) {
                return (String) properties[i].getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuffer props = new StringBuffer();
        for (int i = 0; i < properties.length; i++) {
            props.append("[" + properties[i].getName() + "=" + properties[i].getValue().toString() + "] ");
        }
        return "Matching '" + string + "', " + (isRegex ? "Regex" : "String Comparison") + ", Prepend Hostname: "
                + prependHostname + ", Append Parameters: " + appendParameters + ", Properties: "
                + ((properties != null && properties.length > 0) ? props.toString() : "None");
    }
}
