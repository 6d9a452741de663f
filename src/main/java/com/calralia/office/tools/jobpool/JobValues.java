package com.calralia.office.tools.jobpool;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed between a job pool and a job.
 */
abstract class JobValues {

    public synchronized void set(final String sKey, final Object aValue) {
        m_lValues.put(sKey, aValue);
    }

    public synchronized Object get(final String sKey) {
        return m_lValues.get(sKey);
    }

    private final Map<String, Object> m_lValues = new HashMap<String, Object>();
}
