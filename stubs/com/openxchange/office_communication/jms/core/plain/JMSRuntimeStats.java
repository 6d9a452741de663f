// Stand-in for the office_communication library's JMS runtime statistics (written from their
// callers here).
package com.openxchange.office_communication.jms.core.plain;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the time of each answered JMS request while enabled, and logs count, average and maximum
 * of every interval that saw requests.
 */
public class JMSRuntimeStats {

    private static final Logger LOG = LoggerFactory.getLogger(JMSRuntimeStats.class);

    private JMSRuntimeStats() {
    }

    public static synchronized void setEnabled(final boolean bEnabled) {
        m_bEnabled = bEnabled;
        impl_schedule();
    }

    public static synchronized void setAutoDumpIntervalInMS(final long nIntervalInMS) {
        m_nIntervalInMS = nIntervalInMS;
        impl_schedule();
    }

    public static synchronized void recordRequest(final long nTimeInMS) {
        if (!m_bEnabled)
            return;
        ++m_nCount;
        m_nSumInMS += nTimeInMS;
        m_nMaxInMS = Math.max(m_nMaxInMS, nTimeInMS);
    }

    private static synchronized void impl_dump() {
        if (m_nCount == 0)
            return;
        LOG.info("JMS requests : count=" + m_nCount + ", average-ms=" + (m_nSumInMS / m_nCount) + ", max-ms=" + m_nMaxInMS);
        m_nCount = 0;
        m_nSumInMS = 0;
        m_nMaxInMS = 0;
    }

    private static void impl_schedule() {
        if (m_aTimer != null)
            m_aTimer.cancel();
        m_aTimer = null;

        if (!m_bEnabled || m_nIntervalInMS <= 0)
            return;

        m_aTimer = new Timer("JMSRuntimeStats", true);
        m_aTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                impl_dump();
            }
        }, m_nIntervalInMS, m_nIntervalInMS);
    }

    private static boolean m_bEnabled = false;

    private static long m_nIntervalInMS = 0;

    private static Timer m_aTimer = null;

    private static long m_nCount = 0;

    private static long m_nSumInMS = 0;

    private static long m_nMaxInMS = 0;
}
