package com.calralia.office.tools.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Adds the context pairs entered so far (e.g. doc-handle, worker-port) to each log message.
 */
public class ContextAwareLogHelp {

    /**
     * The messages go to aLog through its caller; this only builds their text.
     */
    public ContextAwareLogHelp(final Log aLog) {
    }

    public synchronized ContextAwareLogHelp enterContext(final String sKey, final String sValue) {
        m_lContext.put(sKey, sValue);
        return this;
    }

    public ContextAwareLogHelp forLevel(final ELogLevel eLevel) {
        return this;
    }

    public synchronized String toLog(final String sMessage) {
        final StringBuilder sLog = new StringBuilder(sMessage);
        if (!m_lContext.isEmpty())
            sLog.append(' ').append(m_lContext);
        return sLog.toString();
    }

    private final Map<String, String> m_lContext = new LinkedHashMap<String, String>();
}
