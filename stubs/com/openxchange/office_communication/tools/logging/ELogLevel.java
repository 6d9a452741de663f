// Stand-in for the office_communication library's log levels (written from their callers here).
package com.openxchange.office_communication.tools.logging;

/**
 * The levels a LogContext writes at.
 */
public enum ELogLevel {
    E_TRACE,
    E_DEBUG,
    E_INFO,
    E_WARNING,
    E_ERROR
}
