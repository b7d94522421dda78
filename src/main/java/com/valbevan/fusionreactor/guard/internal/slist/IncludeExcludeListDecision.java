/*
 * Holds one outcome of an include/exclude list check: the match result, the rule that fired (if
 * any) and the list's meaning code, which toString renders as a readable summary.
 */
package com.valbevan.fusionreactor.guard.internal.slist;

public class IncludeExcludeListDecision {
    private boolean result;

    private IncludeExcludeRule rule;

    private int listMeaning;

    public IncludeExcludeListDecision(boolean result, IncludeExcludeRule rule, int listMeaning) {
        this.result = result;
        this.rule = rule;
        this.listMeaning = listMeaning;
    }

    public boolean getResult() {
        return result;
    }

    public IncludeExcludeRule getRule() {
        return rule;
    }

    /**
     * Rule is null when nothing matched, and also when the list was unconfigured, where the result
     * is still true.
     */
    public boolean ruleFired() {
        return (rule != null);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // A meaning of 0 prints as include, 1 as exclude, and any other value as unknown.
        buf.append("IncludeExcludeDecision { Meaning: " + IncludeExcludeList.decodeType(listMeaning) + ", Result: "
                + getResult() + ", Rule: ");
        if (ruleFired()) {
            buf.append(getRule().toString() + " }");
        } else {
            buf.append("None }");
        }
        return buf.toString();
    }

}
