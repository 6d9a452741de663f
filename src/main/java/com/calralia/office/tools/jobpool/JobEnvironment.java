package com.calralia.office.tools.jobpool;

/**
 * The settings a job is activated with, e.g. env.port.
 */
public class JobEnvironment extends JobValues {

    @SuppressWarnings("unchecked")
    public <T> T get(final String sKey, final T aDefault) {
        final Object aValue = get(sKey);
        return (aValue == null) ? aDefault : (T) aValue;
    }
}
