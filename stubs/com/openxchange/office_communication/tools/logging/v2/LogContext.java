// Stand-in for the office_communication library's log context (written from its callers here).
package com.openxchange.office_communication.tools.logging.v2;

import com.openxchange.office_communication.tools.logging.ELogLevel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable log entry: message, level and variables stay set between log() calls, so one context
 * can write several entries of the same call.
 */
public class LogContext {

    LogContext(final org.slf4j.Logger aLog, final String... lCategories) {
        m_aLog = aLog;
        m_sCategories = Arrays.toString(lCategories);
    }

    public LogContext forLevel(final ELogLevel eLevel) {
        m_eLevel = eLevel;
        return this;
    }

    public LogContext withMessage(final String sMessage) {
        m_sMessage = sMessage;
        return this;
    }

    public LogContext setVar(final String sKey, final Object aValue) {
        m_lVars.put(sKey, aValue);
        return this;
    }

    public LogContext withVars(final LogVars aVars) throws Exception {
        aVars.defineVars(m_lVars);
        return this;
    }

    /**
     * Writes message, categories and variables at the current level and returns that text.
     */
    public String log() throws Exception {
        final String sText = m_sMessage + " " + m_sCategories + " " + m_lVars;

        if (m_eLevel == ELogLevel.E_TRACE)
            m_aLog.trace(sText);
        else if (m_eLevel == ELogLevel.E_DEBUG)
            m_aLog.debug(sText);
        else if (m_eLevel == ELogLevel.E_WARNING)
            m_aLog.warn(sText);
        else if (m_eLevel == ELogLevel.E_ERROR)
            m_aLog.error(sText);
        else
            m_aLog.info(sText);

        return sText;
    }

    private final org.slf4j.Logger m_aLog;

    private final String m_sCategories;

    private final Map<String, Object> m_lVars = new LinkedHashMap<String, Object>();

    private ELogLevel m_eLevel = ELogLevel.E_INFO;

    private String m_sMessage = null;
}
