// Stand-in for the office_communication library's slf4j logger (written from its callers here).
package com.openxchange.office_communication.tools.logging.v2;

import org.slf4j.LoggerFactory;

/**
 * A Logger whose contexts write to the slf4j logger of one class.
 */
public class Slf4JLogger implements Logger {

    private Slf4JLogger(final org.slf4j.Logger aLog) {
        m_aLog = aLog;
    }

    public static Slf4JLogger create(final Class<?> aClass) {
        return new Slf4JLogger(LoggerFactory.getLogger(aClass));
    }

    @Override
    public LogContext inCategory(final String... lCategories) {
        return new LogContext(m_aLog, lCategories);
    }

    private final org.slf4j.Logger m_aLog;
}
