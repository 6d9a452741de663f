// Stand-in for the office_communication library's log context (written from its callers here).
package com.openxchange.office_communication.tools.logging.v2;

import com.openxchange.office_communication.tools.logging.ELogLevel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable log entry: message and variables stay set between log() calls, so one context can
 * write several entries of the same call. The message and each variable keep the level that was in
 * force when they were set: an entry is written at its message's level, and a variable shows only
 * when the logger is enabled for its level.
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
        m_eMessageLevel = m_eLevel;
        return this;
    }

    public LogContext setVar(final String sKey, final Object aValue) {
        m_lVars.put(sKey, aValue);
        m_lVarLevels.put(sKey, m_eLevel);
        return this;
    }

    public LogContext withVars(final LogVars aVars) throws Exception {
        final Map<String, Object> lVars = new LinkedHashMap<String, Object>();
        aVars.defineVars(lVars);
        for (final Map.Entry<String, Object> aVar : lVars.entrySet())
            setVar(aVar.getKey(), aVar.getValue());
        return this;
    }

    /**
     * Writes message, categories and the variables shown at the message's level and returns that
     * text.
     */
    public String log() throws Exception {
        final Map<String, Object> lShown = new LinkedHashMap<String, Object>();
        for (final Map.Entry<String, Object> aVar : m_lVars.entrySet())
            if (impl_isEnabled(m_lVarLevels.get(aVar.getKey())))
                lShown.put(aVar.getKey(), aVar.getValue());
        final String sText = m_sMessage + " " + m_sCategories + " " + lShown;

        if (m_eMessageLevel == ELogLevel.E_TRACE)
            m_aLog.trace(sText);
        else if (m_eMessageLevel == ELogLevel.E_DEBUG)
            m_aLog.debug(sText);
        else if (m_eMessageLevel == ELogLevel.E_WARNING)
            m_aLog.warn(sText);
        else if (m_eMessageLevel == ELogLevel.E_ERROR)
            m_aLog.error(sText);
        else
            m_aLog.info(sText);

        return sText;
    }

    private boolean impl_isEnabled(final ELogLevel eLevel) {
        return switch (eLevel) {
            case E_TRACE -> m_aLog.isTraceEnabled();
            case E_DEBUG -> m_aLog.isDebugEnabled();
            case E_INFO -> m_aLog.isInfoEnabled();
            case E_WARNING -> m_aLog.isWarnEnabled();
            case E_ERROR -> m_aLog.isErrorEnabled();
        };
    }

    private final org.slf4j.Logger m_aLog;

    private final String m_sCategories;

    private final Map<String, Object> m_lVars = new LinkedHashMap<String, Object>();

    private final Map<String, ELogLevel> m_lVarLevels = new LinkedHashMap<String, ELogLevel>();

    private ELogLevel m_eLevel = ELogLevel.E_INFO;

    private ELogLevel m_eMessageLevel = ELogLevel.E_INFO;

    private String m_sMessage = null;
}
