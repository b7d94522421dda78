package com.valbevan.fusionreactor.guard.internal.slist;

/**
 * A property of an include/exclude rule: its name and value.
 */
public class NVPair {
    private final String name;

    private final Object value;

    public NVPair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
