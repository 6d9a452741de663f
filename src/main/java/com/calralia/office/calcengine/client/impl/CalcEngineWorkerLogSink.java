/*
 * Consumer that logs each line a worker process prints, prefixed with "[worker] ", at a level
 * fixed when the sink is created.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.function.Consumer;

import org.apache.commons.logging.Log;

/**
 * Logs each line a worker process prints, at one level.
 */
public class CalcEngineWorkerLogSink implements Consumer<String> {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineWorkerLogSink.class);

    private CalcEngineWorkerLogSink(final ELogLevel eLevel) {
        m_eLevel = eLevel;
    }

    public static CalcEngineWorkerLogSink create(final ELogLevel eLevel) {
        return new CalcEngineWorkerLogSink(eLevel);
    }

    @Override
    public void accept(final String sLine) {
        // Example: the line "ready" is logged as "[worker] ready".
        final String sLog = "[worker] " + sLine;
        // A null level makes this switch throw NullPointerException.
        switch (m_eLevel) {
            case E_DEBUG:
                LOG.debug(sLog);
                break;
            case E_INFO:
                LOG.info(sLog);
                break;
            case E_WARNING:
                LOG.warn(sLog);
                break;
            // Every level except debug, info and warning, for example an error level, is logged as
            // an error.
            default:
                LOG.error(sLog);
        }
    }

    private final ELogLevel m_eLevel;
}
