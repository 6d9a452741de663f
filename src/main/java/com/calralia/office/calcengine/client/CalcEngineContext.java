/*
 * Process-wide singleton that holds the ServiceLookup set by the host. get creates the instance on
 * first use under the class lock, and the instance methods lock on the instance.
 */
package com.calralia.office.calcengine.client;

import com.calralia.server.ServiceLookup;

/**
 * Holds what the hosting server hands in: its ServiceLookup.
 */
public class CalcEngineContext {

    private CalcEngineContext() {
    }

    public static synchronized CalcEngineContext get() {
        if (m_gSingleton == null)
            m_gSingleton = new CalcEngineContext();
        return m_gSingleton;
    }

    public synchronized void setServiceLookup(final ServiceLookup aServiceLookup) {
        // A later call replaces the lookup set before.
        m_aServiceLookup = aServiceLookup;
    }

    public synchronized ServiceLookup accessServiceLookup() {
        // Returns null until setServiceLookup has been called.
        return m_aServiceLookup;
    }

    private static CalcEngineContext m_gSingleton = null;

    private ServiceLookup m_aServiceLookup = null;
}
