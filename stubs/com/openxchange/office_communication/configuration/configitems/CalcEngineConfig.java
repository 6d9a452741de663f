// Stand-in for the office_communication library's worker-side configuration (written from its
// callers here): read from a system property, else from the environment.
package com.openxchange.office_communication.configuration.configitems;

import org.apache.commons.lang3.StringUtils;

public class CalcEngineConfig {

    public static final String PROP_WORKER_MAXMEM = "calcengine.worker.memory.max-mb";

    private CalcEngineConfig() {
    }

    public static synchronized CalcEngineConfig access() {
        if (m_gSingleton == null)
            m_gSingleton = new CalcEngineConfig();
        return m_gSingleton;
    }

    /**
     * 0, no limit, when nothing is set.
     */
    public Long getWorkerMaxMemInMB() {
        String sMemInMB = System.getProperty(PROP_WORKER_MAXMEM);
        if (StringUtils.isEmpty(sMemInMB))
            sMemInMB = System.getenv(PROP_WORKER_MAXMEM);
        if (StringUtils.isEmpty(sMemInMB))
            return 0L;
        return Long.parseLong(sMemInMB.trim());
    }

    public Long getWorkerMaxMemInB() {
        return getWorkerMaxMemInMB() * 1024 * 1024;
    }

    private static CalcEngineConfig m_gSingleton = null;
}
