// Stand-in for the office_communication library's JMS error codes (written from their callers here).
package com.openxchange.office_communication.jms.core.plain;

/**
 * How a JMS request ended: OK, timed out, a custom result in the body, or a general failure.
 */
public enum EErrorCode {
    E_OK,
    E_TIMEOUT,
    E_CUSTOM,
    E_GENERAL_ERROR
}
