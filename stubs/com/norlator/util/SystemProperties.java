// Stand-in for the utility library's SystemProperties (not available): settings read from system
// properties, each with a default.
package com.norlator.util;

public enum SystemProperties {

    /** Socket read timeout and longest silence allowed on a connection, in ms. */
    ttManServer_connectionTimeout(10000);

    private final int defaultValue;

    SystemProperties(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The system property of this name as an Integer, or the default. */
    public Object get() {
        return Integer.getInteger(name(), defaultValue);
    }
}
